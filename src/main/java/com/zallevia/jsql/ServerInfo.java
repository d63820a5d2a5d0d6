/*
 * Plain serializable record of connection settings (server, port, database, login, sizes and
 * session flags) kept as package-private fields with no methods.
 */
package com.zallevia.jsql;

import java.io.Serializable;

public class ServerInfo implements Serializable
{
	String serverVersion;
	String serverName;
	boolean isEncrypted;
	int portNumber;
	String databaseName;
	boolean isSecure;
	int timeout;
	String charset;
	String userName;
	int packetSize;
	int maxRows;
	String password;
	boolean useSsl;
	boolean autoCommit;
	boolean readOnly;
	int fetchSize;
}
