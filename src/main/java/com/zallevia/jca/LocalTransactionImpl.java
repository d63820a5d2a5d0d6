/*
 * Maps the connector's local-transaction calls onto the JDBC connection behind a
 * JdbcManagedConnection. begin turns auto-commit off; commit and rollback end the work and then
 * turn auto-commit back on. Each step that succeeds is reported through the managed connection's
 * sendEvent. SQL errors become an EISSystemException with the original linked.
 */
package com.zallevia.jca;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.LocalTransaction;

/**
 * LocalTransaction is provided for the application server. Used by the 
 * container for connection management purposes. 
 * This specific implementation delegates the begin,
 * commits and rollback work to the JDBC connection. 
 */

public class LocalTransactionImpl implements LocalTransaction {

    private JdbcManagedConnection managedConnection;

    public LocalTransactionImpl(JdbcManagedConnection mc) {
        managedConnection =mc;
    }

    /**
     * Begins a JDBC local transaction.
     */
    public void begin() throws ResourceException {
        try {
            // Turning auto-commit off is what opens the transaction; the started event is sent
            // only after this succeeds.
            managedConnection.getPhysicalConnection().setAutoCommit(false);
            managedConnection.sendEvent(
                ConnectionEvent.LOCAL_TRANSACTION_STARTED,null);
        } catch (SQLException ex) {
            ResourceException re = new EISSystemException(ex.getMessage());
            re.setLinkedException(ex);
            throw re;
        }
    }

    /**
     * Commits a JDBC local transaction.
     */
    public void commit() throws ResourceException {
        Connection conn=null;
        try {
            conn = managedConnection.getPhysicalConnection();
            conn.commit();
            managedConnection.sendEvent(
                ConnectionEvent.LOCAL_TRANSACTION_COMMITTED, null);
        } catch (SQLException ex) {
            ResourceException re = new EISSystemException(ex.getMessage());
            re.setLinkedException(ex);
            throw re;
        } finally {
            try {
                // Runs whether the commit succeeded or not, so the connection always goes back to
                // per-statement commits. Errors here are swallowed so they cannot replace the
                // commit error already being thrown.
                conn.setAutoCommit(true);
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Rollbacks a JDBC local transaction
     */
    public void rollback() throws ResourceException {
        Connection conn=null;
        try {
            conn = managedConnection.getPhysicalConnection();
            conn.rollback();
            managedConnection.sendEvent(
                ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK, null);
        } catch (SQLException ex) {
            ResourceException re = new EISSystemException(ex.getMessage());
            re.setLinkedException(ex);
            throw re;
        } finally {
            try {
                // Restores auto-commit even after a failed rollback, and ignores errors here for
                // the same reason as in commit.
                conn.setAutoCommit(true);
            } catch (Exception ex) {
                // ignored
            }
        }
    }
}
