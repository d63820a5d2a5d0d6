/*
 * Wraps one physical JDBC connection for a JCA container. getConnection hands out proxy handles,
 * kept in handles while open. Each handle forwards calls to the physical connection until it is
 * closed, and its close fires CONNECTION_CLOSED to the listeners through fire. cleanup marks every
 * open handle closed and rolls back uncommitted work. destroy runs cleanup and then closes the
 * physical connection. sendEvent lets other classes of the package fire events. XA and
 * associateConnection are refused, and SQL failures surface as EISSystemException with the
 * SQLException linked.
 */
package com.zallevia.jca;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A physical JDBC connection managed by the application server. The application gets handles
 * from getConnection; closing a handle leaves the physical connection open and tells the
 * listeners with a CONNECTION_CLOSED event.
 */
public class JdbcManagedConnection implements ManagedConnection {

    private JdbcManagedConnectionFactory mcf;
    private String userName;
    private Connection physicalConnection;
    private boolean supportsLocalTransactions;
    /**
     * Both lists are Vectors, and fire and cleanup iterate over array copies, so a listener or
     * handle removed during the loop does not disturb it.
     */
    private Vector listeners = new Vector();
    private Vector handles = new Vector();
    private PrintWriter logWriter;

    /** The factory passes no XA connection and supportsXA false: XA is not supported. */
    public JdbcManagedConnection(JdbcManagedConnectionFactory mcf, String userName,
            XAConnection xaConnection, Connection physicalConnection,
            boolean supportsXA, boolean supportsLocalTransactions) {
        this.mcf = mcf;
        this.userName = userName;
        this.physicalConnection = physicalConnection;
        this.supportsLocalTransactions = supportsLocalTransactions;
    }

    public Connection getPhysicalConnection() {
        return physicalConnection;
    }

    public String getUserName() {
        return userName;
    }

    public ManagedConnectionFactory getManagedConnectionFactory() {
        return mcf;
    }

    /**
     * A handle delegates every call to the physical connection, except close.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo info) throws ResourceException {
        // Each call gets a fresh Handle, so every proxy has its own closed flag, and the proxy
        // implements only Connection.
        Connection handle = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class[] { Connection.class }, new Handle());
        handles.add(handle);
        return handle;
    }

    private class Handle implements InvocationHandler {
        /**
         * Set by the handle's own close or by cleanup of the managed connection; once set it is
         * never cleared.
         */
        private boolean closed;

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("close")) {
                // A second close is a no-op and fires no second event.
                if (!closed) {
                    closed = true;
                    // Vector.remove compares with equals, which on a proxy comes back through this
                    // invoke and is answered by identity below.
                    handles.remove(proxy);
                    ConnectionEvent event = new ConnectionEvent(JdbcManagedConnection.this, ConnectionEvent.CONNECTION_CLOSED);
                    // Listeners learn which handle was closed, not just which managed connection.
                    event.setConnectionHandle(proxy);
                    fire(event);
                }
                return null;
            }
            // Answered from the flag, so a handle made unusable by cleanup reports closed while
            // the physical connection stays open.
            if (name.equals("isClosed")) return Boolean.valueOf(closed);
            // equals and hashCode go by proxy identity and work even after close, so Vector
            // lookups always find exactly this handle.
            if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
            if (name.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
            // Every other method fails once closed, toString included, since it also passes
            // through here.
            if (closed) throw new SQLException("Connection is closed");
            try {
                return method.invoke(physicalConnection, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets the caller see the SQLException the physical connection threw,
                // not the reflection wrapper.
                throw e.getTargetException();
            }
        }
    }

    /**
     * Tells every listener of a local transaction change, a closed handle or an error.
     */
    void sendEvent(int eventType, Exception ex) {
        // A null exception picks the constructor without one, so the event carries no exception.
        ConnectionEvent event = (ex == null) ? new ConnectionEvent(this, eventType) : new ConnectionEvent(this, eventType, ex);
        fire(event);
    }

    private void fire(ConnectionEvent event) {
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++) {
            ConnectionEventListener l = (ConnectionEventListener) copy[i];
            // Event ids not listed here are passed to no listener.
            switch (event.getId()) {
                case ConnectionEvent.CONNECTION_CLOSED: l.connectionClosed(event); break;
                case ConnectionEvent.LOCAL_TRANSACTION_STARTED: l.localTransactionStarted(event); break;
                case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED: l.localTransactionCommitted(event); break;
                case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK: l.localTransactionRolledback(event); break;
                case ConnectionEvent.CONNECTION_ERROR_OCCURRED: l.connectionErrorOccurred(event); break;
            }
        }
    }

    /** Closes the physical connection. */
    public void destroy() throws ResourceException {
        // Handles are made unusable and open work rolled back before the physical connection is
        // closed.
        cleanup();
        try {
            physicalConnection.close();
        } catch (SQLException ex) {
            throw linked(ex);
        }
    }

    /** Makes the open handles unusable, rolls back their open work and resets autocommit, so the
     *  connection can be reused. */
    public void cleanup() throws ResourceException {
        Object[] open = handles.toArray();
        handles.clear();
        for (int i = 0; i < open.length; i++)
            ((Handle) Proxy.getInvocationHandler(open[i])).closed = true;
        try {
            // A closed connection is not touched, and in autocommit mode there is no open work to
            // roll back.
            if (!physicalConnection.isClosed() && !physicalConnection.getAutoCommit()) {
                // work the handles left open is dropped: turning autocommit on would commit it
                physicalConnection.rollback();
                physicalConnection.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            throw linked(ex);
        }
    }

    public void associateConnection(Object connection) throws ResourceException {
        throw new NotSupportedException("Connection handles cannot be moved between managed connections");
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException("XA transactions are not supported by this connection");
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        if (!supportsLocalTransactions)
            throw new NotSupportedException("Local transactions are not supported by this connection");
        // Each call returns a new LocalTransactionImpl bound to this managed connection.
        return new LocalTransactionImpl(this);
    }

    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        try {
            // The values are read once, so the returned metadata is a snapshot; a max of 0 is
            // JDBC's "no limit or unknown".
            final DatabaseMetaData md = physicalConnection.getMetaData();
            final String product = md.getDatabaseProductName();
            final String version = md.getDatabaseProductVersion();
            final String user = md.getUserName();
            final int max = md.getMaxConnections();
            return new ManagedConnectionMetaData() {
                public String getEISProductName() { return product; }
                public String getEISProductVersion() { return version; }
                public int getMaxConnections() { return max; }
                public String getUserName() { return user; }
            };
        } catch (SQLException ex) {
            throw linked(ex);
        }
    }

    public void setLogWriter(PrintWriter out) throws ResourceException {
        logWriter = out;
    }

    public PrintWriter getLogWriter() throws ResourceException {
        return logWriter;
    }

    private static ResourceException linked(SQLException ex) {
        // The message is copied and the SQLException linked, so its SQLState and vendor code stay
        // reachable.
        ResourceException re = new EISSystemException(ex.getMessage());
        re.setLinkedException(ex);
        return re;
    }
}
