package com.zallevia.jca;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Convenience class used to extract a PasswordCredential from a subject
 * or from the connection request info.
 */

public final class CredentialUtils {

    /** 
     * Extract the PasswordCredentials from the subject.
     * @param mcf ManagedConnectionFactory is checked for login
     * @param subject Subject containing the password credentials supplied
     * by the application
     * @param requestInfo Container managed user/password credentials
     * @return the credential, or null if both subject and requestInfo are null
     */
    public static PasswordCredential getCredential(ManagedConnectionFactory mcf, 
        final Subject subject, ConnectionRequestInfo requestInfo) 
        throws ResourceException {
        PasswordCredential cred = null;
        Set credentials;
        Iterator iterator;
        
        // With no subject, the request info is the only source, and it must be a JdbcRequestInfo
        // or the cast fails. The credential is tied to mcf so later lookups by factory find it.
        if (subject == null) {
            if (requestInfo != null) {
                JdbcRequestInfo reqInfo = (JdbcRequestInfo)requestInfo;
                cred = new PasswordCredential(reqInfo.getUser(),
                        reqInfo.getPassword().toCharArray());
                cred.setManagedConnectionFactory(mcf);
                return cred;
            } else {
                return null;
            }
        }
                
        // Reading private credentials can need a permission when a security manager is installed.
        // doPrivileged lets this class's own permissions decide.
        credentials = (Set) AccessController.doPrivileged(
                new PrivilegedAction() {
                        public Object run() {
                            return subject.getPrivateCredentials(
                                PasswordCredential.class);
                                }
                });

        iterator = credentials.iterator();
        // The first credential whose factory equals mcf wins. Factories compare by URL, so a
        // credential set for another factory with the same URL also matches. The cast holds
        // because the set was filtered by class.
        while ((cred == null) && (iterator.hasNext())) {
            PasswordCredential c = (PasswordCredential) iterator.next();
            if (c.getManagedConnectionFactory().equals(mcf)) {
                cred = c;
            }
        }

        // Unlike a null subject, a subject without a matching credential is an error rather than a
        // null result.
        if (cred == null) {
            throw new javax.resource.spi.SecurityException("No PasswordCredential found");
        }
        return cred;
    }

    /**
     * Utility method to see if two strings are equal
     */
    public static boolean sameString(String string1, String string2) {
            // Two nulls count as equal.
            if (string1 == null) return (string2 == null);
            return string1.equals(string2);
    }

}
