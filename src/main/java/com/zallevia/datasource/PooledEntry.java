package com.zallevia.datasource;

/**
 * One physical connection held by a ConnectionPool, with its credentials, state and last use.
 */
class PooledEntry {
    BasePooledConnection connection;
    int state;
    String user;
    String password;
    long lastUsed;

    PooledEntry(BasePooledConnection connection) {
        this.connection = connection;
    }
}
