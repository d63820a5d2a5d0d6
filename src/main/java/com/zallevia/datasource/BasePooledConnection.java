package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection opened through a BaseDatasource. getConnection hands out logical handles;
 * the driver reports their close, and failures of the physical connection, through
 * connectionNotify, which fires the matching event with this object as its source.
 */
public class BasePooledConnection implements PooledConnection {

    private Connection physical;
    private Vector listeners = new Vector();
    private static Method notifyMethod;

    public BasePooledConnection(BaseDatasource ds, String user, String password) throws SQLException {
        physical = ds.getDBConnection(user, password, this);
    }

    public Connection getPhysicalConnection() {
        return physical;
    }

    /**
     * Asks the driver for a logical handle that shares the physical connection.
     */
    public Connection getConnection() throws SQLException {
        try {
            if (notifyMethod == null)
                notifyMethod = BasePooledConnection.class.getMethod("connectionNotify", new Class[] { SQLException.class });
            Method handle = physical.getClass().getMethod("getLogicalConnectionHandle", new Class[] { BasePooledConnection.class, Method.class });
            return (Connection) handle.invoke(physical, new Object[] { this, notifyMethod });
        } catch (InvocationTargetException ie) {
            throw new SQLException(ie.getTargetException().toString());
        } catch (Exception ex) {
            throw new SQLException(ex.toString());
        }
    }

    /**
     * Called by the driver: null when a logical handle is closed, else the failure of the
     * physical connection.
     */
    public void connectionNotify(SQLException e) {
        ConnectionEvent event = (e == null) ? new ConnectionEvent(this) : new ConnectionEvent(this, e);
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++) {
            ConnectionEventListener l = (ConnectionEventListener) copy[i];
            if (e == null) l.connectionClosed(event); else l.connectionErrorOccurred(event);
        }
    }

    public void close() throws SQLException {
        physical.close();
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public void addStatementEventListener(StatementEventListener listener) {
    }

    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
