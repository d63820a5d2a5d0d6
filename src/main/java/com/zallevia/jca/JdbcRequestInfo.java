package com.zallevia.jca;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * JdbcRequestInfo is a convenience class to hold username and password 
 * information passed with a connection request. 
 */

public class JdbcRequestInfo implements ConnectionRequestInfo {

    private String user;
    private String password;

    public JdbcRequestInfo(String user, String password) {
        this.user=user;
        this.password=password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Two request infos are equal when both user and password are equal.
     */
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other instanceof JdbcRequestInfo) {
                JdbcRequestInfo that = (JdbcRequestInfo)other;
                // Both fields are compared null-safely, so two infos with null users are equal.
                return equalObjects(this.user, that.user) && equalObjects(this.password, that.password);
        }
        return false;
    }
    
    public int hashCode() {
        // StringBuffer appends a null field as the text "null". Equal infos always give equal
        // text; for example, user "app" and password "pw" hash as "apppw".
        String concatKey = new StringBuffer("")
                        .append(this.user)
                        .append(this.password)
                        .toString();
        return concatKey.hashCode();
    }

    private boolean equalObjects(Object key1, Object key2) {
        if (key1 == null) return (key2 == null);
        return key1.equals(key2);
    }

}
