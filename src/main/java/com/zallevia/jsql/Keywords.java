/*
 * Holds connection settings as public fields that callers read and write directly, all as text
 * except the boolean failover. Nothing here parses or checks a value, so numeric settings such as
 * the port or timeouts stay strings, and an unset one is an empty string rather than null.
 */
package com.zallevia.jsql;

class Keywords {
    public String serverName;
    public String portNumber;
    public String databaseName;
    public String user;
    public String password;
    public String sqlVersion;
    public String logFile;
    public String codePage;
    public String disableStatementPooling;
    public String lockTimeout;
    public String loginTimeout;
    public String asciiStringParameters;
    public String booleanLiterals;
    public String lastUpdateCount;
    public String applicationName;
    public String instanceName;
    /**
     * These two are set at declaration rather than in the constructor; field initializers run
     * before the constructor body, so the outcome is the same.
     */
    public String trustedAuthentication = "";
    public String xopenStates = "";
    public boolean failover;

    /**
     * Every string field starts as an empty string rather than null, and failover starts false.
     */
    Keywords() {
        instanceName = "";
        applicationName = "";
        lastUpdateCount = "";
        booleanLiterals = "";
        asciiStringParameters = "";
        loginTimeout = "";
        lockTimeout = "";
        disableStatementPooling = "";
        codePage = "";
        logFile = "";
        sqlVersion = "";
        password = "";
        user = "";
        databaseName = "";
        portNumber = "";
        serverName = "";
    }
}
