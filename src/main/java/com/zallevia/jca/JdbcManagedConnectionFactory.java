package com.zallevia.jca;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * JdbcManagedConnectionFactory is used by the connector to create JDBC 
 * connections. Managed connections are objects that are pooled by the
 * container. 
 */
public class JdbcManagedConnectionFactory
    implements ManagedConnectionFactory, Serializable {

    /**
     * JDBC URL for every connection this factory opens. It is also the only field that equals and
     * hashCode compare, so two factories with the same URL count as the same factory.
     */
    private String url;

    /**
     * Creates a connection factory that uses the given Connection Manager
     * for connection management.
     */
    public Object createConnectionFactory(ConnectionManager connectionManager)
            throws ResourceException {
        return new JdbcDataSource(this, connectionManager);
    }

    /**
     * Creates a connection factory with the default connection manager.
     */
    public Object createConnectionFactory() throws ResourceException {
        // With a null manager, JdbcDataSource uses a SimpleConnectionManager instead.
        return new JdbcDataSource(this, null);
    }

    /**
     * Creates connection which can be maintained and recycled by the 
     * application server. This connection will be used by the 
     * application through the connection handles visible in the 
     * DataSource. 
     */
    public ManagedConnection createManagedConnection(Subject subject,
            ConnectionRequestInfo requestInfo)
        throws ResourceException {
        try {
            Connection con; 
            PasswordCredential cred;
            String user = null;
            
            // attempting to get from subject/request info first
            cred = CredentialUtils.getCredential(this, subject, requestInfo);
            
            // A null credential means neither a subject nor request info was given. The connection
            // is then opened from the URL alone and recorded with a null user name.
            if (cred == null) {
                // no credentials: open connection with the URL only
                con = DriverManager.getConnection(url);
            } else {
                user = cred.getUserName();
                // The password char array is turned into a String because DriverManager accepts
                // passwords only as String.
                con =
                    DriverManager.getConnection(url,
                        user, new String(cred.getPassword()));
            }
            return new JdbcManagedConnection(this, user, null, con, false, true);
        } catch (SQLException ex) {
            // The SQL failure is kept as the linked exception, so callers can still reach the
            // driver's own error.
            ResourceException re = new EISSystemException ("SQLException: "+ex.getMessage());
            re.setLinkedException(ex);
            throw re;
        }
    }

    /**
     * Attempts to match up a subject and request info to the 
     * managed connections in the connectionSet collection. If one 
     * is found that matches then it is returned. Otherwise null is 
     * returned.
     */
    public ManagedConnection matchManagedConnections(Set connectionSet,
            Subject subject,
            ConnectionRequestInfo requestInfo)
        throws ResourceException {
        Iterator it;

        String user = null;
        PasswordCredential pwc = CredentialUtils.getCredential(this, subject, requestInfo);
        
        if (pwc != null) {
          user = pwc.getUserName();
        } 
        
        //
        // A connection matches when its user name equals the credential's
        // user name and it was created by this factory.
        //
        it = connectionSet.iterator();
        Object o = null;
        while (it.hasNext()) {
            o = it.next();
            if (o instanceof JdbcManagedConnection) {
                JdbcManagedConnection mc = (JdbcManagedConnection)o;
                ManagedConnectionFactory mcf = mc.getManagedConnectionFactory();
                    // Only the user name and the factory are compared, never the password. A null
                    // user matches only connections that were also opened without credentials.
                    if (CredentialUtils.sameString(mc.getUserName(),user) 
                       && mcf.equals(this)) { 
                        return mc;
                    }
                }
             }
        // null tells the container that no pooled connection fits and a new one has to be created.
        return null;
    }

    /**
     * Sets the PrintWriter used for logging or tracing. 
     */
    public void setLogWriter(PrintWriter out) throws ResourceException {
        // DriverManager's writer is global to the JVM, so this changes logging for every JDBC
        // driver, not just this factory.
        DriverManager.setLogWriter(out);
    }

    /**
     * Gets the PrintWriter 
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return DriverManager.getLogWriter();
    }

    /** 
     * Get the URL used for JDBC driver connections. 
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the URL for JDBC driver connections
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /** 
     * Supports method of comparing two JdbcManagedConnectionFactory objects.
     * The comparison is done on the URL string. 
     *
     */
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other instanceof JdbcManagedConnectionFactory) {
                String thaturl = ((JdbcManagedConnectionFactory)other).url;
                return (thaturl == null ? url == null 
                    : thaturl.equals(url)) ;
        }
        return false;
    }
    
    /**
     * A null URL hashes like an empty one, so equal factories with null URLs share a hash code.
     */
    public int hashCode() {
        if (url == null) {
            return new String("").hashCode();
        }
        else {
            return url.hashCode();
        }
    }

}
