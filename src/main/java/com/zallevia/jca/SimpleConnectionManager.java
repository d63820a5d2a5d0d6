/*
 * Serves each request with a brand-new managed connection created with no Subject, registers
 * itself as that connection's listener, and returns one handle from it. The first close or error
 * event destroys the connection, so nothing is reused. Local transaction events are ignored.
 */
package com.zallevia.jca;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The connection manager used outside an application server: every request opens a managed
 * connection, and closing its handle destroys it.
 */
public class SimpleConnectionManager implements ConnectionManager, ConnectionEventListener {

    public SimpleConnectionManager() {
    }

    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo info)
            throws ResourceException {
        // With a null Subject the factory has only the request info to go on.
        ManagedConnection mc = mcf.createManagedConnection(null, info);
        mc.addConnectionEventListener(this);
        return mc.getConnection(null, info);
    }

    public void connectionClosed(ConnectionEvent event) {
        release(event);
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        release(event);
    }

    private void release(ConnectionEvent event) {
        // The source is the managed connection that fired the event, which this manager registered
        // with in allocateConnection.
        ManagedConnection mc = (ManagedConnection) event.getSource();
        try {
            // A failed destroy is ignored.
            mc.destroy();
        } catch (ResourceException ex) {
            // The connection is gone either way.
        }
    }

    public void localTransactionStarted(ConnectionEvent event) {
    }

    public void localTransactionCommitted(ConnectionEvent event) {
    }

    public void localTransactionRolledback(ConnectionEvent event) {
    }
}
