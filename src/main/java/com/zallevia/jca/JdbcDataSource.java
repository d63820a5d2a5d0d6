package com.zallevia.jca;

import com.zallevia.jsql.JSQLDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * This connection data source object provides for the application server
 * JDBC connection behavior. This provides the connection handles required
 * to allow application servers to deploy the resource adapter and
 * manage these pools as required.
 */
public class JdbcDataSource extends JSQLDataSource  implements Referenceable 
{
    /**
     * Contains the ManagedConnectionFactory object
     */
    ManagedConnectionFactory managedConnectionFactory;

    /**
     * Contains connection manager used to allocate connections
     * visible to the data source
     */
    ConnectionManager connectionManager;
    
    /**
     * Reference set through the Referenceable interface
     */
    private Reference reference;

    /**
     * Constructor for DataSource used by this package.
     */
    public JdbcDataSource(ManagedConnectionFactory mcf, ConnectionManager cm) {
        managedConnectionFactory = mcf;
        // A null manager is replaced by a SimpleConnectionManager, so the data source also works
        // without a container-supplied manager.
        if (cm == null) {
            connectionManager = new SimpleConnectionManager();
        } 
        else {
            connectionManager = cm;
        }
    }

    /** 
     * Gets the connection from the connection manager. 
     * This exposes the connection which is allocated from the set of 
     * managed connections. The request info is set to null.
     */
    public Connection getConnection() throws SQLException {
        try {
            // No request info is passed, so credentials can come only from the container's
            // subject. With JdbcManagedConnectionFactory and no subject, the connection is opened
            // from the URL alone. The handle must be a Connection or the cast fails.
            return (Connection)connectionManager
                .allocateConnection(managedConnectionFactory, null);
        } catch (ResourceException ex) {
            // Only the message is carried over; the ResourceException is not attached as the
            // cause.
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Allocates connection from the data source based on the target user and 
     * password requested.
     */
    public Connection getConnection(
            String user, 
            String password) throws SQLException {
        try {
            JdbcRequestInfo info = new JdbcRequestInfo(user,password);
            return (Connection)connectionManager
                .allocateConnection(managedConnectionFactory, info);
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

}
