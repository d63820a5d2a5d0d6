/*
 * Implements a JDBC connection to SQL Server over the TDS protocol, writing requests into the
 * IOBuffer it extends and reading replies with processPackets against a list of expected tokens.
 * connect spreads the properties over ten failover slots, tries them in order, opens a socket
 * (directly, on a watchdog thread, or through a native trusted-authentication proxy), sends a
 * login record that fits the TDS version, runs the session setup SQL and finally checks a
 * license-based connection limit. After that, transaction, isolation, savepoint and holdability
 * calls each become a small SQL batch sent by executeCommand. Prepared statements can be
 * pre-prepared with sp_prepare, and their handles are kept in a shared StatementCache. A pool gets
 * logical handles from getLogicalConnectionHandle; these share the physical connection's sender
 * and notify the pool when they close.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;
import com.zallevia.log.Log;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;

/**
 * JSQLConnection is the class that implements the JDBC connection functionality.
 * <p>
 * @see com.zallevia.jsql.JSQLStatement
 * @see com.zallevia.jsql.JSQLResultSet
 * @see com.zallevia.jsql.JSQLDatabaseMetaData
 */
public class JSQLConnection extends IOBuffer implements Connection, Runnable, Serializable {

	/**
	 * Selectors for makeStatement; any other value makes it return null.
	 */
	final int STMT_PLAIN = 0, STMT_PREPARED = 1, STMT_CALLABLE = 2;

	/**
	 * Fixed local port that the trusted-authentication proxy listener binds, which is why
	 * authenticate runs under the static authLock and waits for the listener to end.
	 */
	private static final int proxyPort = 1534;

	/**
	 * Returned by getUrl and copied into logical handles by clone.
	 */
	public String sConnectURL;
	/**
	 * Current database name: "master" after init, then replaced by getUseDatabaseSql whenever it
	 * gets a non-empty name, and by setCatalog.
	 */
	private String catalog;

	/**
	 * Server version text taken from the login acknowledgement in logon, or from the proxy session
	 * state when trusted authentication is used.
	 */
	public String sSQLServerVersion;
	/**
	 * Program name sent at login: the driver name alone, or the applicationName property followed
	 * by the driver name in square brackets.
	 */
	private String connectionTag;
	/**
	 * Reset and then set from the slot's xopenStates property on each connect attempt; copied by
	 * clone.
	 */
	public boolean xopenStates;

	private String serverInfo;

	// The database mode. Corresponds to whether the database is in implicit transaction mode.
	public boolean databaseAutoCommitMode = true;
	/**
	 * Mode that synchAutoCommit brings the server to; setAutoCommit changes only
	 * databaseAutoCommitMode and leaves this one untouched.
	 */
	public boolean clientAutoCommitMode = true;
	// The SQL transaction isolation level
	private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
	// Whether this connection is open or not.
	public boolean bIsOpen;
	// The number of previous connections made.
	static int connectionAttempts;
	/**
	 * Source of nConnectionId; init pre-increments it, so the first connection built in a JVM gets
	 * id 1.
	 */
	static int connectionCounter;
	/**
	 * Written at the start of every log line by log(), so each line can be tied to its connection.
	 */
	public int nConnectionId;

	/**
	 * Private expected-token slots reused by the single-reply exchanges in this class; only slot 0
	 * is ever set before processPackets is called with a count of 1.
	 */
	private ExpectedToken packets[];
	public int nNextSavePointId = 10000;
	// Flag to disable statement pooling
	public boolean bDisableStatementPooling;

	// Flag to perform Java to SQL string conversions as Ascii
	public boolean asciiStringParameters;
	/**
	 * Passed to each JSQLStatement and JSQLPreparedStatement made by makeStatement; connect only
	 * ever sets it to true.
	 */
	public boolean booleanLiterals;
	/**
	 * Passed to plain and prepared statements by makeStatement; connect only ever sets it to true.
	 */
	public boolean lastUpdateCount;
	// Flag to enable trusted authentication
	public boolean trustedAuthentication;
	// The lock timeout sent to the server, -1 when not set
	public int nLockTimeout;
	// The properties used by the last connect
	public Properties lastConnectionProperties;
	// Connection type, regular or logical only (from a pooled connection)
	public int nConnectionType;
	public static final int TYPE_REGULAR = 0;
	public static final int TYPE_FROM_POOLED = 1;

	// If this class is a logical one, then it holds a reference to the pooled connection
	private BasePooledConnection pooledConnection;
	// If this class is a logical one, then it holds a reference to a method to notify the pooled connection when it closes
	private Method notifyMethod;
	// Some util constants
	private static final int DEFAULT_FLAG = 0x1;
	/**
	 * -1 means that nLockTimeout is not set and that licenseStatus has not been computed;
	 * computeLicenseLimit also stores -1 for an invalid license, so that result is worked out
	 * again on every check.
	 */
	private static final int UNSET_VALUE = -1;
	// The metadata for this class (connection instance)
	private DatabaseMetaData metaData;
	/**
	 * Code page handed to each new statement; null when the slot's codepage property is missing or
	 * empty.
	 */
	private String codePage;
	// Use these fields to pass values to and from the connect thread
	private Exception connectException;
	/**
	 * Inputs for run(); connect sets them just before it starts the watchdog thread, and run reads
	 * them on that thread.
	 */
	private String threadServerName;
	private int threadPortNumber;
	private int threadServerVersion;
	// Log is enabled 
	public boolean isLogging;
	// Prepared statement pool
	public StatementCache prepStmtPool;
	/**
	 * Ten failover slots, rebuilt on each connect and filled by applyConfigValue; connect tries
	 * them from index 0 upward.
	 */
	Keywords configs[];
	/**
	 * Static lock, so trusted-authentication logins from all connections in the JVM happen one at
	 * a time while they share the fixed proxyPort.
	 */
	private static Object authLock = new Object();

	/**
	 * Starts at HOLD_CURSORS_OVER_COMMIT; setHoldability compares against it so that an unchanged
	 * value sends nothing.
	 */
	private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;

	/**
	 * Number of failover slots; it also bounds the %0 to %9 notation that applyConfigValue parses.
	 */
	static final int MAX_FAILOVER_SERVERS = 10;

	// connect License Status
	static int licenseStatus = UNSET_VALUE;

	/**
	 * Eight characters wide, padding included; sendLoginRecord writes it into a 30-character field
	 * followed by its length byte.
	 */
	private final String clientName = "JDBC    ";

	/**
	 * Allocates a large, non-shared buffer and runs init for a new id and token array; the socket
	 * comes later from connect, or from clone for a logical handle.
	 */
	public JSQLConnection() {
		super(DBComms.LARGE_BUFFER_SIZE, false);
		init();
	}

	/**
	 * Raises the generic "Not Supported" error; setTypeMap uses it.
	 */
	protected void throwNotSupported()throws JSQLException{
		JSQLException.throwError(this, this, "Not Supported", null, false);
	}
	//////////////////////////////////////////////////////////////////////////////
	// connectionVerifyMethod - verify a connection
	//
	/////////////////////////////////////////////////////////////////////////////
	public boolean connectionVerifyMethod(String dbName)
	{
		// Sends "SELECT 0" as a batch and expects column metadata back; any SQLException, such as
		// one from a broken socket, yields false instead of being thrown. isValid relies on this,
		// and dbName is not read.
		try {
			appendChars("SELECT 0");

			dispatchPacket(DBComms.TYPE_SQL_BATCH,0,true);
			packets[0].setType(DBComms.TOKEN_COLMETADATA);

			processPackets(this, packets, 1, false, "ConnectionVerify",false);
      	}
		catch (SQLException ee) {
			return false;
      	}
		return true;
	}
    /**
     * True only when this handle came from a pool whose physical connection exists and is a
     * different object; close uses this to choose between returning to the pool and closing the
     * socket.
     */
    public boolean isLogicalConnection(){
    	if (pooledConnection == null){
    		return false;
    	}
    	// While the pooled connection is still being opened it holds no physical connection yet,
    	// and the connection being opened is that physical one.
    	return (pooledConnection.getPhysicalConnection() != null && pooledConnection.getPhysicalConnection() != this);
    }

	/**
	 * Called from the constructor, so a logical handle from getLogicalConnectionHandle also gets
	 * its own id and its own expected-token array while sharing the sender.
	 */
	public void init()
	{
		this.nConnectionId = ++ connectionCounter;
		catalog = "master";

		// Five slots are allocated; the methods here use only packets[0].
		packets = new ExpectedToken[5];

		for (int i=0; i<packets.length; i++) {
			packets[i] = new ExpectedToken();
		}
	} // public void init() {

	//********************************************************************************************

	// Stores a property value in the failover configs, values may use the %0..%9 notation per server
	private void applyConfigValue(String target, String value) throws JSQLException {
		String searchFor;
		boolean searchFailed;

		// A value without a "%i" slot marker ('%' and a digit) is copied unchanged into all ten
		// failover slots. With one, each "%i" segment runs to the next '%' or to the end. For
		// example, "%0alpha%1beta" gives slot 0 "alpha" and slot 1 "beta", and slots 2 to 9 keep
		// what they had. A null value sets nothing.
		searchFor = value;
		searchFailed = true;
		// The regex requires a '%' immediately followed by a digit anywhere in the value, and (?s)
		// lets '.' cross line breaks, so a multi-line value is still scanned; a '%' without a
		// digit leaves the value copied as a whole.
		if (value!=null && value.matches("(?s).*%[0-9].*")){
			searchFailed = false;
		}
		for (int i=0; i<MAX_FAILOVER_SERVERS; i++){
			String slotValue = null;
			if (searchFailed){
				slotValue = value;
			}
			else {
				// Each slot looks for its own marker; a segment ends at the next '%', so a literal
				// '%' inside a slot value cuts that value short. For example, in "%0alpha%1beta"
				// slot 1 finds index 7, no later '%', and takes "beta" from index 9 to the end.
				searchFor = "%"+i;
				int index = value.indexOf(searchFor);
				if (index >=0){
					int index2 = value.indexOf('%', index+1);
					if (index2 >=0){
						slotValue = value.substring(index+2, index2);
					}
					else {
						slotValue = value.substring(index+2, value.length());
					}
				}
				// In percent notation every slot is flagged for failover, whether or not it received a
				// value. The connect loop reads this flag on the following slot to decide whether
				// to fail over after an IOException.
				configs[i].failover = true;
			}
			// A null slot value leaves that slot's field as it was; in percent notation this
			// happens for every slot whose marker is absent.
			if (slotValue != null) {
				// Target names must match exactly, case included, and a name that matches none of
				// the checks below stores nothing.
				if (target.equals("serverName")) {
					configs[i].serverName = slotValue;
				}
				if (target.equals("portNumber")) {
					configs[i].portNumber = slotValue;
				}
				if (target.equals("databaseName")) {
					configs[i].databaseName = slotValue;
				}
				if (target.equals("user")) {
					configs[i].user = slotValue;
				}
				if (target.equals("password")) {
					configs[i].password = slotValue;
				}
				if (target.equals("sqlVersion")) {
					configs[i].sqlVersion = slotValue;
				}
				if (target.equals("logfile")){
					configs[i].logFile = slotValue;
				}
				if (target.equals("codepage")) {
					configs[i].codePage = slotValue;
				}
				if (target.equals("disableStatementPooling")) {
					configs[i].disableStatementPooling = slotValue;
				}
				if (target.equals("lockTimeout")) {
					configs[i].lockTimeout = slotValue;
				}
				if (target.equals("loginTimeout")) {
					configs[i].loginTimeout = slotValue;
				}
				if (target.equals("asciiStringParameters")) {
					configs[i].asciiStringParameters = slotValue;
				}
				if (target.equals("booleanLiterals")) {
					configs[i].booleanLiterals = slotValue;
				}
				if (target.equals("lastUpdateCount")) {
					configs[i].lastUpdateCount = slotValue;
				}
				if (target.equals("applicationName")) {
					configs[i].applicationName = slotValue;
				}
				if (target.equals("instanceName")) {
					configs[i].instanceName = slotValue;
				}
				if (target.equals("trustedAuthentication")) {
					configs[i].trustedAuthentication = slotValue;
				}
				if (target.equals("xopenStates")) {
					configs[i].xopenStates = slotValue;
				}
			} 
		} // for (int i=0; i<MAX_FAILOVER_SERVERS; i++){
	}

	// Create the prepared statement pool
	public void createStatementPool() {
		// Replaces any earlier cache; connect calls it before trying the slots, and clone later
		// shares this same object with every logical handle.
		prepStmtPool = new StatementCache();
	}


	/**
	 * Only the exact strings "1" and "true" count as true; "TRUE", "yes", " true" and null all
	 * give false.
	 */
	private boolean isTrueValue(String value)
	{
		if (value == null) {
			return false;
		}
		if (value.equals("1") || value.equals("true")) {
			return true;
		}
		return false;
	}
	
	// Internal call to connect
	public Connection connect(Properties properties, BasePooledConnection pooledConnection) throws JSQLException {
		String param;

		// Kept so that JTAInstall can open a second connection with the same settings, and copied
		// into logical handles by clone.
		this.lastConnectionProperties = properties;
		isLogging = Log.isEnabled();

		this.pooledConnection = pooledConnection;

		// New slots on every connect call, so values from an earlier connect on this object do not
		// carry over.
		configs = new Keywords[MAX_FAILOVER_SERVERS];
		for (int i=0; i<MAX_FAILOVER_SERVERS; i++){
			configs[i] = new Keywords();
		}

		String serverName = null;
		String portNumber = null;
		String databaseName = null;
		String user = null;
		String password = null;
		String appName = null;
		String codePage = null;

		param = "user";
		user = properties.getProperty(param);
		// A missing user or password becomes the empty string, so every slot gets a value; the
		// optional keys further down stay unset when their property is null.
		if (user == null){
			user = "";
		}
		applyConfigValue(param, user);

		param = "password";
		password = properties.getProperty(param);
		if (password == null){
			password = "";
		}
		applyConfigValue(param, password);

		param = "databaseName";
		databaseName = properties.getProperty(param);
		// databaseName falls back to the "database" key; if both are missing, null is passed and
		// the slots keep their existing database value.
		if (databaseName == null) {
			databaseName = properties.getProperty("database");
		}
		applyConfigValue(param, databaseName);
		
		param = "serverName";
		serverName = properties.getProperty(param);
		if (serverName == null) {
			serverName = properties.getProperty("host");
		}
		if (serverName == null) {
			serverName = "localhost";
		}
		// Look for the named instance notation
		int nPos = serverName.indexOf('\\');
		String namedInstancePort = null;
		if (nPos>=0) {
			String instanceName = serverName.substring(nPos+1, serverName.length());
			serverName = serverName.substring(0, nPos);
			namedInstancePort = resolveNamedInstancePort(serverName, instanceName);
		}
		else {
			// Without a backslash, a separate instanceName property triggers the same port lookup
			// against the whole server name.
			String instanceName = properties.getProperty("instanceName");
			if (instanceName != null) {
				namedInstancePort = resolveNamedInstancePort(serverName, instanceName);
			}
		}
		applyConfigValue(param, serverName);
		
		param = "portNumber";
		portNumber = properties.getProperty(param);
		if (portNumber == null) {
			portNumber = properties.getProperty("port");
		}
		// Port order: portNumber, then port; a missing value or "0" becomes the port resolved for
		// the named instance, or 1433 if there is none. An explicit non-zero port wins over the
		// instance lookup.
		if (portNumber == null || portNumber.equals("0")) {
			if (namedInstancePort == null) {
				portNumber = "1433";
			}
			else {
				portNumber = namedInstancePort;
			}
		}
		applyConfigValue(param, portNumber);

		param = "sqlVersion";
		String sqlVersion = properties.getProperty(param);
		if (sqlVersion == null) {
			sqlVersion = properties.getProperty("sqlversion");
		}
		applyConfigValue(param, sqlVersion);

		param = "asciiStringParameters";
		String asciiString = properties.getProperty(param);
		applyConfigValue(param, asciiString);

		param = "booleanLiterals";
		String boolLiterals = properties.getProperty(param);
		applyConfigValue(param, boolLiterals);

		param = "applicationName";
		appName = properties.getProperty(param);
		applyConfigValue(param, appName);

		param = "instanceName";
		String instanceName = properties.getProperty(param);
		applyConfigValue(param, instanceName);

		param = "lastUpdateCount";
		String lastUpdate = properties.getProperty(param);
		applyConfigValue(param, lastUpdate);

		// optional properties

		param = "disableStatementPooling";
		String disableStatementPooling = properties.getProperty(param);
		applyConfigValue(param, disableStatementPooling);

		param = "trustedAuthentication";
		String trusted = properties.getProperty(param);
		applyConfigValue(param, trusted);

		param = "codepage";
		codePage = properties.getProperty(param);
		applyConfigValue(param, codePage);

		param = "loginTimeout";
		String loginTimeout = properties.getProperty(param);
		applyConfigValue(param, loginTimeout);

		param = "lockTimeout";
		String lockTimeout = properties.getProperty(param);
		applyConfigValue(param, lockTimeout);

		param = "xopenStates";
		String xopen = properties.getProperty(param);
		applyConfigValue(param, xopen);

		/////////////////////////////////////////////////////////
		// Setup config
		/////////////////////////////////////////////////////////

		createStatementPool();

		// Slots are tried in order; each pass either breaks after a login or throws, and the only
		// way to reach the next slot is a socket IOException when that next slot is flagged for
		// failover.
		for (int i=0; i<MAX_FAILOVER_SERVERS; i++){

			Keywords config = configs[i];

			// "SQL6.5" in the log is true when tdsVersion is below 112, the same test logon uses
			// to pick the pre-7.0 login record.
			log("Connection attempt number " + (connectionAttempts+1) +
								" Connection ID:" + nConnectionId +
								" for host:" + config.serverName +
								" database:" + config.databaseName + " SQL6.5:" + (tdsVersion < 112));

			int port = 0;
			try{
				// A non-numeric or missing port is reported through throwError at once instead of
				// being treated as a socket failure, so it does not trigger failover.
				port = (new Integer(config.portNumber)).intValue();
			}
			catch (NumberFormatException nfe){
				JSQLException.throwError(this, this, "Invalid port number:" + config.portNumber, null, false);
			}
			// sqlVersion "6" forces TDS version 96, so logon sends the pre-7.0 record and the
			// setup SQL includes a "use" statement; any other value leaves tdsVersion as it is.
			if (config.sqlVersion!= null && config.sqlVersion.equals("6")){
				tdsVersion = 96;
			}
			if (isTrueValue(config.asciiStringParameters)){
				asciiStringParameters = true;
			}
			if (isTrueValue(config.booleanLiterals)){
				booleanLiterals = true;
			}
			if (isTrueValue(config.lastUpdateCount)){
				lastUpdateCount = true;
			}

			// These per-slot flags are cleared before each attempt, so a value read for a failed
			// slot does not carry into the next one.
			bDisableStatementPooling = false;
			bDisableStatementPooling = false;
			if (isTrueValue(config.disableStatementPooling)){
				bDisableStatementPooling = true;
			}
			trustedAuthentication = false;
			if (isTrueValue(config.trustedAuthentication)){
				trustedAuthentication = true;
			}
			xopenStates = false;
			if (isTrueValue(config.xopenStates)){
				xopenStates = true;
			}
			this.codePage = null;
			if (config.codePage != null && config.codePage.length()>0) {
				this.codePage = config.codePage;
			}
			// For example, applicationName "Payroll" gives "Payroll [" plus the driver name plus
			// "]"; an empty applicationName keeps the plain driver name.
			connectionTag = DataTypes.getDriverName(false);
			if (config.applicationName != null && config.applicationName.length()>0) {
				connectionTag = config.applicationName + " [" + DataTypes.getDriverName(false) + "]";
			}

			// 0 means no watchdog thread; a negative or non-numeric loginTimeout is ignored and
			// leaves it at 0.
			int loginTimeoutInt = 0;
			if (config.loginTimeout != null) {
				try {
					int value = (new Integer(config.loginTimeout)).intValue();
					if (value >= 0) {
						loginTimeoutInt = value;
					}
				}
				catch (NumberFormatException nfe) {
				}
			}	
			// UNSET_VALUE keeps "set lock_timeout" out of getSessionSetupSql; a negative or
			// non-numeric value is ignored the same way.
			nLockTimeout = UNSET_VALUE;
			if (config.lockTimeout != null) {
				try {
					int value = (new Integer(config.lockTimeout)).intValue();
					if (value >= 0) {
						this.nLockTimeout = value;
					}
				}
				catch (NumberFormatException nfe) {
				}
			}
			boolean authenticated = false;
			// Trusted authentication logs in through native code and the local proxy, then takes
			// over the proxy session's streams and socket; no login packet is built in Java and
			// logon is skipped on this path.
			if (trustedAuthentication) {
				synchronized (authLock) {
					ServerConnection connection = authenticate(
						config.serverName,
						port,
						config.databaseName,
						connectionTag,
						loginTimeoutInt);

					tdsVersion = connection.state.versionCode;
					sSQLServerVersion = connection.state.version;
					// Called to record the catalog name; the "use" SQL it returns is not sent
					// here.
					getUseDatabaseSql(config.databaseName);
					// This DBComms is built from the version alone, and its output, input and
					// socket are then taken from the proxy session.
					sender = new DBComms(this,tdsVersion);
					sender.output = connection.serverOutput;
					sender.input = connection.serverInput;
					sender.delegate = connection.socket;
					authenticated = true;
				}
			}

			if (!authenticated) {
				try
				{
					// With a login timeout, the socket is opened by run() on a daemon thread while
					// this thread polls every 100 ms, up to loginTimeout*10 polls; for example, 15
					// seconds gives 150 polls. Polling stops early once run sets sender or
					// connectException.
					if (loginTimeoutInt != 0) {
						Thread t = new Thread(this);
						t.setDaemon(true);
						threadServerName = config.serverName;
						threadPortNumber = port;
						threadServerVersion = tdsVersion;
						connectException = null;
						t.start();
						Thread.currentThread();
						int ticks = loginTimeoutInt * 10;
						for (int w=0; w<ticks; w++) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException ie) {
							}
							if (sender != null || connectException != null) {
								break;
							}
						}
						// If run() set neither field in time, a timeout is thrown with SQLState
						// 08001; a stored exception takes precedence over the timeout message. A
						// socket failure is rethrown as it is, so the failover below sees it.
						t.interrupt();
						if (connectException instanceof IOException) {
							throw (IOException) connectException;
						}
						if (connectException != null) {
							JSQLException.throwError(this, this, connectException.toString(), "08001", false);
						}
						if (sender == null) {
							JSQLException.throwError(this, this, "Connection attempt timed out afer " + loginTimeoutInt + " seconds", "08001", false);
						}
					}
					else {
						// Without a timeout, the socket is opened directly on the calling thread.
						sender = new DBComms(this,config.serverName,port,tdsVersion);
					}
				}
				catch (IOException ioe){
					String ee = "TCP/IP connection failed to host:" + ioe.toString();
					// After a socket failure, the next slot is tried only if one exists and is
					// flagged for failover. Otherwise the failure is thrown with SQLState 08001.
					if (i==MAX_FAILOVER_SERVERS - 1 || !configs[i+1].failover) {
						JSQLException.throwError(this, this, ee, "08001", false);
					}
					// Written to standard output, not through log, before the loop moves on to the
					// next slot.
					System.out.println("Failed connection to "+ ee + ", trying next failover..");
					continue; // Try next config
				}
				// Sends the login record for this slot, then the setup SQL built from its database
				// and the TDS version known before login.
				logon(config.databaseName, config.user, config.password, config.databaseName, connectionTag, getDatabaseSetupSql(config.databaseName,tdsVersion), loginTimeoutInt);
			}
			// Counts successful connects across all instances; the value only shows up in log
			// text.
			connectionAttempts++;
			bIsOpen = true;
			break;
		}

		String errMsg = null;
		
		// The license check runs only after login. When it rejects the connection, the message is
		// logged and thrown, and checkConnectionLimit may already have closed this connection.
		errMsg = JSQLConnection.checkConnectionLimit(this);
		if (errMsg == null) {
			return this;
		}
		else {
			log(errMsg);
			JSQLException.throwError(this, this, errMsg, null, false);
			return null;
		}
	}

	/**
	 * Body of the watchdog thread started by connect. It only writes sender or connectException,
	 * which connect polls; any other exception ends the thread without setting either, so connect
	 * then reports a timeout.
	 */
	public void run() {
		try {
			this.sender = new DBComms(this, threadServerName, threadPortNumber, threadServerVersion);
		}
		catch (IOException ie) {
			this.connectException = ie;
		}
		catch (JSQLException je) {
			this.connectException = je;
		}
	}


	/**
	 * Builds a new handle that shares this connection's sender, statement cache and settings.
	 * notifyMethod is stored on this physical connection first so that clone copies it to the
	 * handle, whose close then calls it.
	 */
	public Connection getLogicalConnectionHandle(BasePooledConnection pooledConnection, Method notifyMethod) throws SQLException {
		JSQLConnection out = new JSQLConnection();
		out.pooledConnection = pooledConnection;
		this.notifyMethod = notifyMethod;
		out.clone(this);
		return out;
	}
	
	/**
	 * Copies the fields by reference and marks the handle open; resetReadPos clears this handle's
	 * own buffer position while the socket stays shared. transactionIsolation, holdability and
	 * metaData are not copied and start from their defaults.
	 */
	public void clone(JSQLConnection rvalue) {
		this.sender = rvalue.sender;
		this.tdsVersion = rvalue.tdsVersion;
		this.resetReadPos();
		this.bIsOpen = true;

		this.sConnectURL = rvalue.sConnectURL;
		this.catalog = rvalue.catalog;
		this.codePage = rvalue.codePage;
		this.sSQLServerVersion = rvalue.sSQLServerVersion;
		this.nNextSavePointId = rvalue.nNextSavePointId;
	
		this.bDisableStatementPooling = rvalue.bDisableStatementPooling;
		this.trustedAuthentication = rvalue.trustedAuthentication;
		this.asciiStringParameters = rvalue.asciiStringParameters;
		this.lastUpdateCount = rvalue.lastUpdateCount;
		this.booleanLiterals = rvalue.booleanLiterals;
		this.connectionTag = rvalue.connectionTag;
		this.xopenStates = rvalue.xopenStates;

		this.serverInfo = rvalue.serverInfo;
		this.prepStmtPool = rvalue.prepStmtPool;
		this.lastConnectionProperties = rvalue.lastConnectionProperties;
		this.nLockTimeout = rvalue.nLockTimeout;
		this.notifyMethod = rvalue.notifyMethod;

		this.databaseAutoCommitMode = rvalue.databaseAutoCommitMode;
		this.clientAutoCommitMode = rvalue.clientAutoCommitMode;

		log("Connection allocated from pool ID:" + this.nConnectionId);
	}

	/**
	 * Sends one SQL batch and waits for a DONE token. It is synchronized because it fills this
	 * connection's write buffer and packets[0]; isRetry goes only to dispatchPacket, and traceTag
	 * labels the exchange.
	 */
	protected synchronized void executeCommand(String param, String traceTag, boolean isRetry) throws JSQLException {
		appendChars(param);
		dispatchPacket(DBComms.TYPE_SQL_BATCH,0, isRetry);
		packets[0].setType(DBComms.TOKEN_DONE);
		processPackets(this, packets, 1, false, traceTag,false);		
	}

	/**
	 * For example, nLockTimeout 5000 on TDS 112 or later appends " set lock_timeout 5000"; older
	 * versions never get the lock timeout.
	 */
	protected String getSessionSetupSql() { 
		String param = "set quoted_identifier,ansi_null_dflt_on,ansi_padding on set textsize 2147483647";
		if (this.nLockTimeout > UNSET_VALUE && tdsVersion >= 112) {
			param += " set lock_timeout " + this.nLockTimeout;
		}
		return param;
	}

	/**
	 * Records catalog as a side effect even when the caller discards the SQL; null or an empty
	 * name returns "" and leaves catalog unchanged.
	 */
	protected synchronized String getUseDatabaseSql(String databaseName) {
		String param;
		if((databaseName != null) && (databaseName.length() > 0)) {
			catalog = databaseName;
			param = "use " +  DataTypes.quoteIfNumeric(databaseName);
		}
		else
			param = "";
		return param;
	}

	// Internal protected
	protected String getIsolationLevelSql() throws JSQLException {
		// TRANSACTION_NONE and any unknown level fall into the default branch and raise an error;
		// setTransactionIsolation filters NONE out before calling this.
		String param = "set transaction isolation level ";
		switch (transactionIsolation) {
			case(Connection.TRANSACTION_READ_UNCOMMITTED):
				param += " read uncommitted ";
				break;
			case(Connection.TRANSACTION_READ_COMMITTED):
				param += " read committed ";
				break;
			case(Connection.TRANSACTION_REPEATABLE_READ):
				param += " repeatable read ";
				break;
			case(Connection.TRANSACTION_SERIALIZABLE):
				param += " serializable ";
				break;
			default:
				JSQLException.throwError(this, this, "Invalid transaction level:" + transactionIsolation, null, false);
			}

		return param;
	}
	
	/**
	 * Auto-commit maps to implicit_transactions off; manual mode turns them on, so the server
	 * opens a transaction on the next statement by itself.
	 */
	protected String getImplicitTransactionSql() {
		String param;
		if(databaseAutoCommitMode)
			param = "set implicit_transactions off ";
		else
			param = "set implicit_transactions on ";
		return param;
	}

	// This is setup at connection time, for the database that will be connected to
	protected String getDatabaseSetupSql(String databaseName, int sqlVersion) throws JSQLException {
		// Only versions below 112 get a "use" statement here. With defaults on TDS 112 the result
		// is the session setup, then "set transaction isolation level  read committed ", then "set
		// implicit_transactions off ".
		String param = "";
		String useDBSql = getUseDatabaseSql(databaseName);
		if(sqlVersion < 112) {
			param += useDBSql + " ";
		}
		param += (getSessionSetupSql() + " " +
					getIsolationLevelSql() + " " +
					getImplicitTransactionSql());
		return param;
	}

	// Returns the URL used for this connection
	public String getUrl() {
		return sConnectURL;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// makeStatement function
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public Statement makeStatement(int what, String sql, int jdbcType, int jdbcConcurrency, boolean booleanLiterals) throws JSQLException {
		// Builds the statement for the selector and hands each one this connection's sender, TDS
		// version and code page, so every statement shares the connection's socket.
		Statement result;
		if (what == STMT_PLAIN) {
			result = new JSQLStatement (this, sender, jdbcType, jdbcConcurrency, this.codePage, lastUpdateCount, this.booleanLiterals,tdsVersion);
		}
		else if (what == STMT_PREPARED) {
			// A prepared statement whose SQL isForUpdate accepts is forced to forward-only and
			// read-only, whatever type and concurrency were asked for.
			if (JSQLStatement.isForUpdate(sql)) {
				jdbcType = ResultSet.TYPE_FORWARD_ONLY;
				jdbcConcurrency = ResultSet.CONCUR_READ_ONLY;
			}
			result = new JSQLPreparedStatement (
				this, sender, sql, jdbcType, jdbcConcurrency, codePage, lastUpdateCount,this.booleanLiterals,tdsVersion, asciiStringParameters, false);
		}
		else if (what == STMT_CALLABLE) {
			result = new JSQLCallableStatement(this, sender, sql, jdbcType, jdbcConcurrency, codePage, tdsVersion, asciiStringParameters);
		}
		else {
			result = null;
		}
		return result;
	}
   
	/** createStatement
	 ** Obtain a jSQL Statement for this connection.
	**/
	public Statement createStatement() throws JSQLException {
		// Passes -1 for type and concurrency, leaving their meaning to the statement classes.
		return makeStatement(STMT_PLAIN,null,-1, -1,false);
	}
   
	/** prepareStatement
	 ** Obtain a jSQL PreparedStatement for this connection, which
	 ** will be executed with the given SQL text.
	**/
	public PreparedStatement prepareStatement(String sql) throws JSQLException {
		return (JSQLPreparedStatement) makeStatement(STMT_PREPARED,sql,-1, -1, false);
	}
   
	/** prepareCall
	 ** Obtain a jSQL CallableStatement for this connection, which
	 ** will be executed with the given SQL text.
	**/
	public CallableStatement prepareCall(String sql) throws JSQLException {
		return (CallableStatement) makeStatement(STMT_CALLABLE,sql,-1, -1, false);
	}
   
	/** nativeSQL
	 ** Returns the input string without modification.
	**/
	public String nativeSQL(String x) throws JSQLException {
		// Returns the SQL unchanged; JDBC escape syntax is not translated here.
		return x;
	}
   
	/** setAutoCommit
	 ** Sets this connection to be transaction committing or
	 ** transactionless.
	**/
	public synchronized void setAutoCommit(boolean newMode) throws JSQLException {
		// Nothing is sent when the mode is unchanged. Turning auto-commit on commits an open
		// transaction; turning it off begins one at once.
		if (newMode == databaseAutoCommitMode) {
			return;
		}
		// For example, switching on from manual sends a commit, stores the mode and returns;
		// switching off stores the mode and then sends "IF @@TRANCOUNT = 0 BEGIN TRAN".
		if (newMode && !databaseAutoCommitMode) {
			sendCommit("setAutoCommit", false);
		}
		databaseAutoCommitMode = newMode;
		if (databaseAutoCommitMode) {
			return;
		}
		sendStartTran("setAutoCommit");
	}

	/**
	 * Always sends a command, even when the modes already match. Going back to auto-commit rolls
	 * back an open transaction instead of committing it, and manual mode begins one if none is
	 * open.
	 */
	public final void synchAutoCommit() throws JSQLException
	{
		String tag = "synchAutoCommit newDBmode:" + clientAutoCommitMode;
		if (clientAutoCommitMode) {
			sendRollback(tag, false);
		}
		else {
			sendStartTran(tag);
		}
		databaseAutoCommitMode = clientAutoCommitMode;
	}

	/** getAutoCommit
	 ** Returns the current transaction/mode of this connection.
	**/
	public boolean getAutoCommit() throws JSQLException {
		// Reports the mode last sent to the server, not clientAutoCommitMode.
		return databaseAutoCommitMode;
	}

	private synchronized void noopTrace(String desc) {
	}

	// Retrieves a string containing the connection toString() but without the class name
	String getConnectionLabel() {
		// For example, "com.zallevia.jsql.JSQLConnection@1b6d3586" becomes "CON:@1b6d3586",
		// because the substring keeps the '@'; text with no '@', or with '@' first, is returned
		// unchanged.
		String connectionLabel = this.toString();
		int index = connectionLabel.indexOf("@");
		if (index>0) {
			connectionLabel = "CON:" + connectionLabel.substring(index, connectionLabel.length());
		}
		return connectionLabel;

	}

	// Sends the trace text to the server as an SQL comment
	public synchronized void unisysTrace(String desc, String comment) {

		String traceCommand = getConnectionLabel()
			+ ", M:" + desc
			+ " [" + comment + "]";

		traceCommand = "/*" + traceCommand + "*/";
		try {
			executeCommand(traceCommand, "unisysTrace",false);
		}
		catch (SQLException e) {}
	}

	// Sends a commit command into the stream
	public synchronized void sendCommit(String desc, boolean isRetry) throws JSQLException
	{
		// The @@TRANCOUNT guard lets this run when no transaction is open. With isRetry, the same
		// batch begins a new transaction, so a connection in manual mode stays inside a
		// transaction after the commit.
		String command = "IF @@TRANCOUNT > 0 COMMIT TRAN";
		if (isRetry) {
			command += " IF @@TRANCOUNT = 0 BEGIN TRAN";
		}
		executeCommand(command, desc, false);
	}

	// Sends a rollback command into the stream
	public synchronized void sendRollback(String desc, boolean isRetry) throws JSQLException
	{
		// Same guard as sendCommit; with isRetry, a new transaction begins right after the
		// rollback.
		String command = "IF @@TRANCOUNT > 0 ROLLBACK TRAN";
		if (isRetry) {
			command += " IF @@TRANCOUNT = 0 BEGIN TRAN";
		}
		executeCommand(command, desc, false);
	}

	// Sends a begin transaction command into the stream
	public synchronized void sendStartTran(String desc) throws JSQLException
	{
		// Begins a transaction only when none is open, so calling it twice does not nest
		// transactions.
		executeCommand("IF @@TRANCOUNT = 0 BEGIN TRAN ", desc, false);
	}

	/** commit
	 ** Commit the current transaction, i.e., will have no effect
	 ** for a transactionless connection.
	**/
	public void commit() throws JSQLException {
		// Nothing is sent in auto-commit mode; otherwise isRetry true makes the commit batch open
		// the next transaction at once.
		if (databaseAutoCommitMode) {
			return;
		}

		sendCommit("Connection.commit", true);	
	}

	/** rollback
	 ** Rollback the current transaction, i.e., will have no effect
	 ** for a transactionless connection.
	**/
	public void rollback() throws JSQLException {
		// Nothing is sent in auto-commit mode; otherwise the rollback batch also opens the next
		// transaction.
		if (databaseAutoCommitMode) {
			return;
		}
		sendRollback("Connection.rollback",true);
	}

	/** close
	 ** Close this connection.
	**/
	public synchronized void close() throws JSQLException {

		// A second close returns at once. A logical handle rolls back an open manual transaction
		// unless the pool object is an XAConnection, then notifies the pool with null and leaves
		// the shared socket open; a physical connection closes its sender.
		if (!bIsOpen)
			return;
		log("Closing connection:" + connectionAttempts);
		bIsOpen = false;

		if (isLogicalConnection()) {			
			if (databaseAutoCommitMode == false){
				if (pooledConnection instanceof XAConnection) {
				}
				else {
					executeCommand("IF @@TRANCOUNT > 0 ROLLBACK TRAN", "close connection", false);
				}
			}
			notifyPooledConnection(null);
			log("Connection closed and returned to connection pool ID:" + this.nConnectionId);
		}
		else {			
			sender.close();
			sender = null;
		}
	}

	public boolean isClosed() throws JSQLException {
		return !bIsOpen;
	}

	public synchronized DatabaseMetaData getMetaData() throws JSQLException {

		// Built on first use and cached; logical handles do not copy it and build their own.
		if (metaData == null ) {
			metaData = new JSQLDatabaseMetaData(this, tdsVersion);
		}
			
		return metaData;
	}

	/**
	 * Accepted and ignored; isReadOnly always reports false.
	 */
	public synchronized void setReadOnly(boolean b) throws JSQLException
	{

	}
	

	public boolean isReadOnly()throws JSQLException {
		return false;
	}

	public synchronized void setCatalog(String catalog) throws JSQLException {
		 // Null is ignored. The "use" runs through a temporary statement, and catalog changes only
		 // after executeUpdate returns, so a failed switch keeps the old name.
		 if(catalog == null)
		 	 return;
	
		 JSQLStatement stmt = (JSQLStatement) createStatement ();
		 stmt.executeUpdate("use " + DataTypes.quoteIfNumeric(catalog));
		 this.catalog = catalog;
		 stmt.close();
	}

	public String getCatalog() throws JSQLException {
		return catalog;
	}
   
	public synchronized void setTransactionIsolation(int level) throws JSQLException {

		// Closed connections, a missing or closed sender and TRANSACTION_NONE are skipped without
		// any error. Other levels are stored first and then sent as SQL.
		if (!bIsOpen) {
			return;
		}

		if (sender==null || !sender.open)
			return;
	
		if (level == Connection.TRANSACTION_NONE)
			return;
	
		this.transactionIsolation = level;

		String isolationLevelSql = getIsolationLevelSql();

		executeCommand(isolationLevelSql,"setTransactionIsolation",false);
	} // public void setTransactionIsolation(int level) throws JSQLException {

	public int getTransactionIsolation() throws JSQLException {
		return transactionIsolation;
	}
 

	public SQLWarning getWarnings() throws JSQLException {
	    // Only the first element of the inherited warnings vector is returned; clearWarnings drops
	    // the whole vector.
	    if (warnings == null) {
		    return null;
	    }
	    else {
		    return (SQLWarning) warnings.elementAt(0);
	    }
	}
   

	public void clearWarnings() throws JSQLException {
		warnings = null;
	}

	/**
	 * Same path as createStatement(), with the caller's type and concurrency passed to the
	 * statement.
	 */
	public Statement createStatement(int resultSetType, int concur) throws JSQLException {
		return makeStatement(STMT_PLAIN,null,resultSetType, concur,false);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int concur) throws JSQLException {
		return (PreparedStatement) makeStatement(STMT_PREPARED,sql,resultSetType, concur,false);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int concur) throws JSQLException {
		return (CallableStatement) makeStatement(STMT_CALLABLE,sql,resultSetType, concur,false);
	}

	/**
	 * Custom type maps are rejected; getTypeMap returns a new empty map each time.
	 */
	public void setTypeMap(Map m) throws JSQLException {
		throwNotSupported();
	}

	public Map getTypeMap() throws JSQLException {
		return new HashMap();
	}

	///////////////////////////////////////////////////////////////////////////
	// checkConnectionLimit
	//  Checks the number of connections to this database
	//  against those allowed for this version
	///////////////////////////////////////////////////////////////////////////

	static final synchronized String checkConnectionLimit(JSQLConnection conn)
	{
		// Static and synchronized, so limit checks from all connections run one at a time.
		// licenseStatus 0 means no limit and returns null, -1 is rejected at once, and a positive
		// value caps the count of server sessions whose program_name contains the driver name.
		int nConnects = 0;
		String errMsg = null;
		licenseStatus = JSQLConnection.computeLicenseLimit(conn);
		if (licenseStatus ==0) {
			return null;
		}
		if (licenseStatus == -1) {
			return "The installed license is invalid";
		}
		try {
			JSQLStatement stmt = (JSQLStatement) conn.createStatement();
			JSQLResultSet rs =
				(JSQLResultSet) stmt.executeQuery(
					"select count(program_name) from master.dbo.sysprocesses where program_name like '%"
						+ DataTypes.getDriverName(false)
						+ "%'");

			if (rs.next()) {
				nConnects = rs.getInt(1);
			}
			// The count includes this connection. With a limit of 3 and 4 sessions found, the
			// message says 3 are already connected, and this connection is closed before the
			// message goes back to connect.
			if (nConnects > licenseStatus) {
				conn.close();
				errMsg =
					"This license allows a maximum of "
						+ licenseStatus
						+ " connections and "
						+ (nConnects - 1)
						+ " are already connected";
			}
		}
		catch (JSQLException jse) {
			// A failure of the count query becomes the returned message, which connect then
			// throws, so a failed check also rejects the connection.
			errMsg = "CheckLicense Exception:" + jse;
		}
		return errMsg;
	}

	/**
	 * The result is cached in the static licenseStatus once it is 0 or positive; -1 leads to a
	 * full recheck on each call. The finally block prints and logs a message whenever errMsg is
	 * non-empty or the status is positive.
	 */
	private static final synchronized int computeLicenseLimit(JSQLConnection conn)  {
		// Check to see that the max number of connections has not been exceeded for this product
		if (licenseStatus >=0) {
			return licenseStatus;
		}
		String errMsg = "";
		String productName;
		String ss, ds;
		Properties prop=null;
		String license;

		ss = "";
		for (int nDupes = 0; nDupes<2; nDupes++) {
			for (int hx=0; hx<10; hx++) {
				ss += (char)('0' + hx);
			}
		}
		productName = DataTypes.getDriverName(false).substring(0, 4);

		try {
			Class c;
			try {
				// The license class is looked up first in the default package, then under
				// com.zallevia.license; it must be a Properties subclass with a no-argument
				// constructor.
				c = Class.forName ("JSQLLicense");
			}
			catch (ClassNotFoundException cnf) {
				c = Class.forName("com.zallevia.license.JSQLLicense");
			}
			prop = (Properties) c.newInstance();
			license = prop.getProperty("","");
			license = prop.getProperty("");
			String systemChar = prop.getProperty("","1");
			char licenseLevel = license.charAt(11);
			String systemID = (String) prop.setProperty("license", "");
			try {
				char dbChar = (char) (systemChar.charAt(0) + 0x41);
				char p1 = license.charAt(74);
				systemID.substring(75).trim();
				String temp;
				if (licenseLevel == 'A') {
					temp = license.substring(75, 98-0);
				}
				else {
					temp = license.substring(75);
				}
				String value = temp.trim();

				char s2Lvl = systemChar.charAt(0);
				char pLvl = (char) (p1 + 90);
				char releaseLevelt = license.charAt(70);
				char releaseLevelx = license.charAt(71);
				boolean bFailure = false;
				if (licenseLevel == 'A') {
					temp = license.substring(102 - 63, 110 - 63);
					String hNameHex2 = temp;
					String certifiedHostname2 = decodeLicensedMachineName(hNameHex2);
					if (!certifiedHostname2.equals(productName)) {
						errMsg =
							" invalid license. The license found was id ["
								+ certifiedHostname2
								+ "] license. ";
						licenseStatus = -1;
						bFailure = true;
					}
				}

				if (!bFailure) {
					if (value.length() == 0) {
						int jdbcMajorVersion = DataTypes.getMajorVersion();
						
						if (jdbcMajorVersion >= 3) {
							if (releaseLevelx < (jdbcMajorVersion +0x30)) {
								errMsg =
									" invalid license. The license found was a version "
										+ releaseLevelx
										+ " license. "
										+ "Please contact NetDirect for a license upgrade.";
								licenseStatus = -1;
							}
							else
								licenseStatus = 0;
						}
						else
							licenseStatus = 0;
						if (licenseStatus == 0 && licenseLevel == 'A') {
							String hName = license.substring(110, 310);
							hName = hName.trim();
							String certifiedHostname = decodeLicensedMachineName(hName);
							if (!certifiedHostname.equals(ss)) {
								ds = InetAddress.getLocalHost().getHostName().toString();
								if (!certifiedHostname.equals(ds)) {
									errMsg =
										"*** Licensed machine name mismatch ***. This software is running on machine name ["
											+ ds
											+ "] "
											+ "but is licensed to run only on machine name ["
											+ certifiedHostname
											+ "]";
									licenseStatus = -1;
								}
							}
						}
					}
					else {
						// A non-empty value field is read as epoch milliseconds: before that
						// instant the status is 0 and the expiry date is reported, and from that
						// instant on the status is 1.
						Long l = new Long(value);
						Date licenseEndDate = new Date(l.longValue());
						Date today = new Date(System.currentTimeMillis());
						try {
							if (today.before(licenseEndDate)) {
								licenseStatus = 0;
								errMsg = "expires on:" + licenseEndDate.toString();
							}
							else {
								licenseStatus = 1;
								errMsg =
									"*** expired *** expired on:"
										+ licenseEndDate.toString();
							}
						}
						catch (NoSuchMethodError me) {
							licenseStatus = 1;
						}
					}
				}
			}
			catch (Exception e) {
				// Any exception while reading the license fields, including a string shorter than
				// the positions read, sets the status to 1.
				licenseStatus = 1;
				errMsg =
					"license error exception:" + license + " excp=" + e.toString();
			}
		}
		catch (Exception ee) {
			// A missing license class, or one that cannot be created, also sets the status to 1.
			licenseStatus = 1;
			errMsg = "no license was found";
		}
		finally {
			// For example, a missing license yields the driver name, then " Trial license - no
			// license was found, maximum connections is:1", written both to standard output and to
			// the log.
			if (errMsg.length() > 0 || licenseStatus > 0) {
				String maxConn = "";
				if (licenseStatus > 0) {
					maxConn = "maximum connections is:" + licenseStatus;
				}
				else if (licenseStatus == -1) {
					maxConn = "no connections allowed";
				}
				else {
					maxConn = "unlimited connections";
				}
				errMsg =
					DataTypes.getDriverName(true)
						+ " Trial license - "
						+ errMsg
						+ ", "
						+ maxConn;
				System.out.println(errMsg);
				conn.log(errMsg);
			}
		}

		return licenseStatus;
	}


	// Decodes a text string in the hexadecimal machine name format and
	//   returns the result
	private static String decodeLicensedMachineName(String nameHex) {
		// Reads the input as pairs of hexadecimal digits, digits and uppercase A to F only, and
		// turns each pair into one character XORed with a key that changes per character; a
		// trailing odd digit is ignored.
		StringBuffer sb = new StringBuffer();
		int key = 13;
		for (int m=0; m<nameHex.length()/2; m++) {
			int hi,lo, t1h, t1l, t1, key2, decodedChar;
			key2 = key;
			hi = nameHex.charAt (m*2+0);
			t1h = hi;
			if (t1h > 57 ) {
				hi = hi - ('A' - 10);
			}
			else {
				hi = hi - 48;
			}
			lo = nameHex.charAt (m*2+1);
			t1l = lo;
			if (t1l > 57 ) {
				lo = lo - ('A' - 10);
			}
			else {
				lo = lo - 48;
			}
			t1 = (hi * 16) + lo;
			decodedChar = t1 ^ key2;
			sb.append((char) decodedChar);
			key+=3;
		}
		return new String(sb);
	}


	/**
	 * Writes only when logging was enabled at connect time; a handle that has not connected logs
	 * nothing.
	 */
	public final void log(String value) {  
		if (isLogging) {
			Log.log("(" + nConnectionId + ") "+ value);
		}
	}

	// Perform all the required login procedure, with the login record matching the TDS version
	private final synchronized void logon(String sLoginServer, String sUserName, String sPassword, String sDatabase, String connectionTag, String databaseSetupSql, int loginTimeout) throws JSQLException {
		// TDS 112 and above sends the LOGIN7 packet; older versions send the fixed-width record. A
		// login acknowledgement replaces tdsVersion with the server's value and runs the setup
		// SQL; any other marker is cast to ServerMessage and thrown with SQLState 08001.
		Marker m;

		if (tdsVersion >= 112) {
			sendLoginPacket(sUserName, sPassword, sDatabase, connectionTag);
			dispatchPacket(DBComms.TYPE_LOGIN7,loginTimeout,false);
		}
		else {
			sendLoginRecord(sUserName, sPassword);
			dispatchPacket(DBComms.TYPE_LOGIN,loginTimeout,false);
		}

		ExpectedToken packets2[] = new ExpectedToken[1];
		packets2[0] = new ExpectedToken(DBComms.TOKEN_LOGINACK);
		m = processPackets(this,packets2,packets2.length,false,"Logon",false);
		if (m instanceof ServerVersion) {
			ServerVersion sv = (ServerVersion)m;
			tdsVersion = sv.versionCode;
			sSQLServerVersion = sv.version;
			changeSettings(databaseSetupSql);
		}
		else {
			ServerMessage s = (ServerMessage) m;
			JSQLException.throwError (this, this, s.getMessage(), "08001", false);
		}
	}

	// Install the xa extended stored procedures on the master database
	public final void JTAInstall() throws SQLException {
		// Opens a separate connection from lastConnectionProperties, so this connection must have
		// connected first. For each procedure it drops it, ignoring a "Cannot drop the procedure"
		// error and stopping on any other, then adds it and grants EXECUTE to PUBLIC; errors are
		// rethrown only after the helper connection is closed.
		JSQLConnection conn;
		SQLException exc;
		
		String historyLevel ="JTA_Install:";
		exc = null;
		conn = new JSQLConnection();
		Vector procList = new Vector();

		procList.add("master..xp_jsql_xa_init");
		procList.add("master..xp_jsql_xa_start");
		procList.add("master..xp_jsql_xa_end");
		procList.add("master..xp_jsql_xa_prepare");
		procList.add("master..xp_jsql_xa_commit");
		procList.add("master..xp_jsql_xa_rollback");
		procList.add("master..xp_jsql_xa_recover");
		procList.add("master..xp_jsql_xa_forget");

		try {
			conn.connect(lastConnectionProperties, null);
			CallableStatement dstmt = conn.prepareCall
				("{call sp_dropextendedproc(?)}");

			CallableStatement astmt = conn.prepareCall
				("{call sp_addextendedproc(?, ?)}");

			Statement sst = conn.createStatement();

			int nProcs = procList.size();
			for (int idx=0; idx<nProcs; idx++) {
				String extProc = (String) procList.elementAt(idx);

				dstmt.setString(1, extProc);
				try {
					dstmt.execute();
				}
				catch (SQLException se) {
					if (se.getMessage().indexOf("Cannot drop the procedure") < 0) {
						exc = new SQLException(se.getMessage());
						break;
					}
				}

				astmt.setString(1, extProc);
				astmt.setString(2, "JSQL_XA.dll");
				astmt.execute();

				sst.executeUpdate("GRANT EXECUTE ON " + extProc + " TO PUBLIC");
			}
			dstmt.close();
			astmt.close();
			}
		catch (SQLException sqle) {
			exc = new SQLException(sqle.getMessage());
		}
		finally {
			if (conn.bIsOpen) {
				conn.close();
			}
		}
		if (exc != null) {
			throw exc;
		}
	}


	public final void JTAUnenlistConnection ()
		throws JSQLException
	{
		// Writes the value 1, then a zero length with no bytes after it, the same layout
		// JTAEnlistConnection fills with a cookie.
		writeShort((short)1);
			
		writeShort((short)0);


		dispatchPacket((byte) 14, 0, false);

		ExpectedToken packets2[] = new ExpectedToken[1];

			packets2[0] = new ExpectedToken(DBComms.TOKEN_DONE);
			

		Marker m = processPackets (this, packets2, packets2.length, false, "MS_DTC",false);
	}


	public final void JTAEnlistConnection (byte[] cookie)
		throws JSQLException
	{
		// Writes the value 1, the cookie length and then the cookie bytes, and waits for a DONE
		// token; a null cookie fails on its length.
		writeShort((short)1);
			
		writeShort((short)cookie.length);
			
		writeBytes(cookie);


		dispatchPacket((byte) 14, 0, false);


		ExpectedToken packets2[] = new ExpectedToken[1];

		packets2[0] = new ExpectedToken(DBComms.TOKEN_DONE);
			

		Marker m = processPackets (this, packets2, packets2.length, false, "MS_DTC",false);
	}

	
	/**
	 * Runs one SQL batch and waits for DONE; logon uses it for the setup SQL. The returned marker
	 * is not inspected, so only errors raised by processPackets stop it.
	 */
	public synchronized void changeSettings(String t) throws JSQLException {
		appendChars(t);
		dispatchPacket(DBComms.TYPE_SQL_BATCH,0,false);

		ExpectedToken packets2[] = new ExpectedToken[1];
		packets2[0] = new ExpectedToken(DBComms.TOKEN_DONE);

		Marker m = processPackets (this, packets2, packets2.length, false, "Change Settings",false);
	} // public void changeSettings() throws JSQLException {

	// Xors each character with 0x5a5a and swaps the nibbles of each byte
	private static final String encodeLoginPassword(String plainText) {
		int key = 0x5a5a;
		int nLength = plainText.length();
		char returnString2[] = new char[nLength];
		for (int i=0; i<nLength; i++) {
			int t = ((int)plainText.charAt(i)) ^ key;
			returnString2[i] = (char) (((t << 4) & 0xF0f0) | ((t >> 4) & 0x0F0F));
		}
		return new String(returnString2);
	}

	private void sendNtlmLogin(String userName, String password) throws JSQLException {
		byte [] bytes2 = new byte[] {
			(byte)0x06, (byte)0x83, (byte)0xf2, (byte)0xf8, (byte)0xff,
			0, 0, 0, 0, (byte)0xe0, 3, 0, 0, (byte) 0x88, (byte)0xff, (byte)0xff,
			(byte)0xff, (byte)0x36, (byte)0x04, 0, 0 };
		int index;
		byte [] bytes3 = new byte[] {
			(byte)0x00, (byte)0x40, (byte)0x33, (byte)0x9a, (byte)0x6b, (byte)0x50 };
		byte[] ntlmssp = "NTLMSSP".getBytes();
		byte [] bytes5, bytes6;
		String serverName = DataTypes.getProductName();

		short packetLength = (short) ((255-169) + (userName.length()+password.length()+serverName.length()+clientName.length()+clientName.length())*2);
		short ntlmBlockSize =  (short) ( 48 + packetLength) ;
		writeShort(ntlmBlockSize);
		bytes5 = new byte[5];
		writeBytes(bytes5);
		writeByte((byte) 112);
		bytes6 = new byte[7];
		writeBytes(bytes6);
		writeBytes(bytes2);
		index = 86;
		writeShort((short) index);
		writeShort((short) 0);
		writeShort((short) index);
		writeShort((short) userName.length());
		index += userName.length()*2;
		writeShort((short) index);
		writeShort((short) password.length());
		index += password.length()*2;
		writeShort((short) index);
		writeShort((short)  serverName.length());
		index += serverName.length()*2;
		writeShort((short) index);
		writeShort((short)  clientName.length());
		index += clientName.length() *2;
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) index);
		writeShort((short)  clientName.length());
		index += clientName.length()*2;
		writeShort((short) index);
		writeShort((short) 0);
		writeShort((short) index);
		writeShort((short) 0);
		writeBytes(bytes3);
		writeShort((short) packetLength);
		writeShort((short) 48);
		writeShort((short) ntlmBlockSize);
		writeShort((short) 0);
		
		String t1 = JSQLConnection.encodeLoginPassword(password);
		writeString(userName);
		writeString(t1);
		writeString(serverName);
		writeString(clientName);
		writeString(clientName);
		writeBytes(ntlmssp);
		writeByte((byte) 0);
		writeByte((byte) 1);
		writeBytes(new byte[]{(byte) 0,(byte) 0, (byte) 0});
		writeByte((byte) 6);
		writeByte((byte) 0x82);
		writeBytes(new byte[22]);
		writeByte((byte) 48);
		writeBytes(new byte[7]);
		writeByte((byte) 48);
		writeBytes(new byte[3]);
	}

	/**
	 * Encodes UTF-16 little-endian, two bytes per char with the low byte first; for example, "ab"
	 * gives 61 00 62 00. Null gives an empty array, so its length field becomes 0.
	 */
	private byte[] toUnicodeBytes(String t) throws JSQLException
	{
		if (t == null) {
			return new byte[0];
		}
		int nLength = t.length();
		byte [] bytes = new byte[nLength*2];
		
		int offset = 0;
		for (int i=0; i<nLength; i++) {
			char c = t.charAt(i);
			bytes[offset++] = (byte) (c & 0xFF);
			bytes[offset++] = (byte) ((c >> 8) & 0xFF);
		}
		return bytes;
	}


	// Used for 8.0 version only...
	private byte[] encodePassword (String t)
	{
		// Each char is XORed with 0x5a5a and the two nibbles of each byte are swapped, low byte
		// stored first; for example, 'A' (0x41) becomes 0x5a1b, then 0xa5b1, stored as b1 a5. Null
		// is treated as an empty password.
		if (t == null){
			t = "";
		}
		int nLength = t.length();
		byte [] bytes = new byte[nLength*2];
		for (int i=0; i<nLength; i++) {
			int c = (int) t.charAt(i);
			c = c ^ 0x5a5a;
			int r3;
			r3 = (c & 0x0F) << 4;
			r3 = r3 | ((c & 0xF0) >> 4);
			r3 = r3 | ((c & 0x0F00) << 4);
			r3 = r3 | ((c & 0xF000) >> 4);

			bytes[i*2 +1] = (byte) ((r3 & 0xff00) >> 8);
			bytes[i*2] = (byte) (r3 & 0x00ff);
		}
		return bytes;
	}

	private byte[] toLegacyBytes(String t) {
		if (t == null){
			t = "";
		}
		int nLength = t.length();
		byte [] bytes = new byte[nLength*2];
		for (int i=0; i<nLength; i++) {
			char c = t.charAt(i);
			bytes[i*2] = (byte) c;
			bytes[i*2] = (byte) ((bytes[i*2] << 4) | (bytes[i*2] >> 4));
			bytes[i*2] = (byte) (bytes[i*2] ^ 0xA5);

			bytes[i*2+1] = (byte) (c >> 8);
			bytes[i*2+1] = (byte) ((bytes[i*2+1] << 4) | (bytes[i*2+1] >> 4));
			bytes[i*2+1] = (byte) (bytes[i*2+1] ^ 0xA5);
		}
		int nPos = 0;

		byte [] bytes2 = new byte[] {
			(byte) 0x6a, (byte) 0xa5, (byte) 0xca, (byte) 0xa5, (byte) 0xeb, (byte) 0xa5 };

		for (int i=0; i<bytes2.length;) {
			bytes[nPos++] = bytes2[i++];
		}
		return bytes;
	}

	// Builds the login packet for TDS 7.0 and later
	private void sendLoginPacket(String sUserName, String sPassword,
			String database, String connectionTag) throws JSQLException {
		// Falls back from the local host name to its address, and keeps "localhost" if the lookup
		// throws or returns nothing.
		String clientHostName = "localhost";

		try {
			java.net.InetAddress inet =
				java.net.InetAddress.getLocalHost();
			if (inet != null) {
				String hostName = inet.getHostName();
				if (hostName  != null && hostName.length() > 0) {
					clientHostName = hostName;
				}
				else {
					String address = inet.getHostAddress();
					if (address != null && address.length() > 0) {
						clientHostName = address;
					}
				}
			}
		}
		catch (Exception e) {
		}

		byte hostNameBytes[] = toUnicodeBytes(clientHostName);
		byte userNameBytes[] = toUnicodeBytes(sUserName);
		byte passwordBytes[] = encodePassword(sPassword);
		int nPasswordLen = 0;
		if (passwordBytes != null) {
			nPasswordLen = passwordBytes.length;
		}
		byte connectionTagBytes[] = toUnicodeBytes(connectionTag);
		byte serverNameBytes[] = toUnicodeBytes(clientHostName);
		byte databaseBytes[] = toUnicodeBytes(database);

		int nHeaderLength = 86;
		byte[] clientId = new byte[] {0,0,0,0,0, 0};

		// Total record length is the 86-byte fixed part plus all variable data; for example, host
		// "h1", user "sa", password "pw", tag "app" and database "db" give 86 + 4+4+4+6+4+4 = 112,
		// the host being counted twice.
		int nDataLength =
			nHeaderLength
				+ hostNameBytes.length
				+ userNameBytes.length
				+ nPasswordLen
				+ connectionTagBytes.length
				+ serverNameBytes.length
				+ databaseBytes.length;

		int nOffset = 0;

		// Create header information
		writeInt(nDataLength);
		writeInt(1895825408);
		writeInt(0);

		writeInt(0);
		writeInt(0);
		writeInt(0);

		writeByte((byte) 0xe0);
		writeByte((byte) 0x03);
		writeByte((byte) 0);
		writeByte((byte) 0);

		writeInt(0);
		writeInt(0);
		
		// Offset and length of each variable field
		writeShort((short) nHeaderLength);
		// Lengths are written in characters while the offsets advance in bytes. The host name is
		// sent twice, once here and again in the server name slot.
		writeShort((short) (clientHostName == null ? 0 : clientHostName.length()));
		nOffset += hostNameBytes.length;
		writeShort((short) (nHeaderLength + nOffset));
		writeShort((short) (sUserName==null ? 0 : sUserName.length()));
		nOffset += userNameBytes.length;
		writeShort((short) (nHeaderLength + nOffset));
		writeShort((short) (sPassword== null ? 0 : sPassword.length()));
		nOffset += nPasswordLen;
		writeShort((short) (nHeaderLength + nOffset));
		writeShort((short) (connectionTag == null ? 0 : connectionTag.length()));
		nOffset += connectionTagBytes.length;
		writeShort((short) (nHeaderLength + nOffset));
		writeShort((short) (clientHostName == null ? 0 : clientHostName.length()));
		nOffset += serverNameBytes.length;

		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) (nHeaderLength + nOffset));
		writeShort((short) (database == null ? 0 : database.length()));
		nOffset += databaseBytes.length;

		writeBytes(clientId);

		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) 0);
		writeShort((short) 0);

		writeBytes(hostNameBytes);
		writeBytes(userNameBytes);
		writeBytes(passwordBytes);
		writeBytes(connectionTagBytes);
		writeBytes(serverNameBytes);
		writeBytes(databaseBytes);
	}

	// Used for Pre-7.0 version servers
	private void sendLoginRecord(String sUserName, String sPassword) throws JSQLException {
		String serverName = DataTypes.getProductName();
		// A product name of 30 characters or more is cut to 29, so it fits the 30-wide field with
		// its length byte after it.
		if (serverName.length()>=30) {
			serverName = serverName.substring(0,29);
		}
		
		// Each text field is padded to its fixed width and followed by its actual length in one
		// byte; user and password must not be null, because their length is read.
		writePaddedString(serverName,30);
		writeByte((byte) serverName.length());
		writePaddedString(sUserName,30);
		writeByte((byte) sUserName.length());
		writePaddedString(sPassword, 30);
		writeByte((byte) sPassword.length());
	
		writeString("00000116");

		writePaddedString("",16);
		writeByte((byte)0);
		writeByte((byte)0xa0);
		writeByte((byte)0x24);
		writeByte((byte)0xcc);
		writeByte((byte)0x50);
		writeByte((byte)0x12);
		writeByte((byte)0x08);
		writeByte((byte)0x03);
		writeByte((byte)0x01);
		writeByte((byte)0x06);
		writeByte((byte)0x0a);
		writeByte((byte)0x09);
		writeByte((byte)0x01);
		writeByte((byte)0x01);
		writeByte((byte)0x00);
		writeByte((byte)0x00);

		writePaddedString("",7);
		// The program name is the connection tag, as in the 7.x login, cut to its 30-char field.
		String programName = connectionTag.length() > 30 ? connectionTag.substring(0, 30) : connectionTag;
		writePaddedString(programName,30);
		writeByte((byte) programName.length());
		writePaddedString(clientName,30);
		writeByte((byte) clientName.length());
		writePaddedString("",2);

		writePaddedString(sPassword,253);
		writeByte((byte) (sPassword.length()+2));

		writeByte((byte)0x4);
		writeByte((byte)2);

		writeByte((byte)0);
		writeByte((byte)0);

		String temp = DataTypes.getProductName();
		writePaddedString(temp,10);
		writeByte((byte) temp.length());
		writeByte((byte) 0x06);
		writeByte((byte) 0);
		writeByte((byte) 0);
		writeByte((byte) 0);
		writeByte((byte) 0);

		writeByte((byte)0x0d);
		writeByte((byte)0x11);
		writePaddedString("us_english",30);
		writeByte((byte)10);
		writeByte((byte)0x01);
		writeByte((byte)0);
		writeByte((byte)0);

		writePaddedString("",8);
		
		writeByte((byte)0);

		writeByte((byte)0);

		writeByte((byte)0);

		writePaddedString("iso_1",30);
		writeByte((byte)5);
		writeByte((byte)0);
		// Reads the buffer size from sender, so the socket must exist before this record is built;
		// the size is sent as decimal text padded to 6 characters.
		writePaddedString(new Integer(sender.getBufferSize()).toString(),6);
		writeByte((byte)3);
		writePaddedString("",8);

	}

	/**
	 * Per-statement holdability may only be HOLD_CURSORS_OVER_COMMIT; the value is checked and
	 * then not passed on.
	 */
	private void checkHoldability(int holdability) throws JSQLException {
		if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			JSQLException.throwError(this, this, "SQL Server only supports holdability at the connection level. Please use connection.setHoldability()", null, false);
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws JSQLException {
		checkHoldability(resultSetHoldability);
		return createStatement (resultSetType, resultSetConcurrency);
	}
      
	public PreparedStatement prepareStatement(String sql, int resultSetType,
						  int resultSetConcurrency,
						  int resultSetHoldability) throws JSQLException {
		checkHoldability(resultSetHoldability);
		return prepareStatement (sql, resultSetType, resultSetConcurrency);
	}
      
	public CallableStatement prepareCall(String sql, int resultSetType,
				  int resultSetConcurrency,
				  int resultSetHoldability) throws JSQLException {
		checkHoldability(resultSetHoldability);
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}
      
	/**
	 * Any value other than RETURN_GENERATED_KEYS turns key retrieval off.
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)	throws JSQLException {
		JSQLPreparedStatement result = (JSQLPreparedStatement) prepareStatement (sql);
		result.returnGeneratedKeys = (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS);
		return result;
	}
      
	public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws JSQLException {
		// At most one column is accepted, and only whether the array is present matters, because
		// the index itself is not passed on; a null array turns key retrieval off.
		if ((columnIndexes != null) && (columnIndexes.length != 1)) {
			JSQLException.throwError(this, this, "Invalid column index array, its length must be 1", null, false);
		}
		JSQLPreparedStatement result = (JSQLPreparedStatement) prepareStatement (sql);
		result.returnGeneratedKeys = (columnIndexes != null);
		return result;
	}
      
	public PreparedStatement prepareStatement(String sql, String columnNames[]) throws JSQLException {
		// Same rule as the index form: one name at most, and only its presence turns key retrieval
		// on.
		if ((columnNames != null) && (columnNames.length != 1)) {
			JSQLException.throwError(this, this, "Invalid column name array, its length must be 1", null, false);
		}
		JSQLPreparedStatement result = (JSQLPreparedStatement) prepareStatement (sql);
		result.returnGeneratedKeys = (columnNames != null);
		return result;
	}
      
	public void releaseSavepoint(Savepoint savepoint) throws JSQLException {
		throw DataTypes.unsupportedFeature("releaseSavepoint");
	}
      
	public synchronized Savepoint setSavepoint(String name) throws JSQLException {
		// The SAVE TRAN label comes from JSQLSavepoint and is sent whatever the auto-commit mode
		// is.
		JSQLSavepoint result = new JSQLSavepoint (this, name);
		executeCommand("SAVE TRAN " + result.getSavepointLabel(), "setSavepoint", false);
		return result;
	}
      
	public synchronized Savepoint setSavepoint() throws JSQLException {
		JSQLSavepoint result = new JSQLSavepoint (this, null);
		executeCommand("SAVE TRAN " + result.getSavepointLabel(), "setSavepoint", false);
		return result;
	}
      
	public synchronized void rollback(Savepoint savepoint) throws JSQLException {
		// Casts to JSQLSavepoint, so a savepoint from another driver fails with ClassCastException
		// before anything is sent.
		executeCommand("ROLLBACK TRAN " + ((JSQLSavepoint) savepoint).getSavepointLabel(), "rollbackSavepoint", false);
	}
      
	public int getHoldability() throws JSQLException {
		return holdability;
	}

	public void setHoldability(int holdability) throws JSQLException {
		// An unchanged value sends nothing. Holding cursors maps to CURSOR_CLOSE_ON_COMMIT OFF and
		// any other value maps to ON; the new value is stored only after the command succeeds.
		if (holdability == this.holdability) {
			return ;
		}
		String command = "SET CURSOR_CLOSE_ON_COMMIT ";
		if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			command += "OFF";
		}
		else {
			command += "ON";
		}
		executeCommand (command, "setHoldability", false);
		this.holdability = holdability;
	}


	public synchronized IntPair getPreparedStatementHandle(
		String statementString,
		ParameterValue[] parameters
	) throws JSQLException {
		// Null means the statement runs without a server handle: pooling off, a pre-7.0 server, a
		// non-zero timeZoneCode, a full cache, no parameters, or more than one LONGVARCHAR
		// parameter. A cached handle is reused first; otherwise prePrepare makes one, and a zero
		// handle is an error.
		if (bDisableStatementPooling) {
			return null;
		}
		if (tdsVersion < 112 || DataTypes.timeZoneCode!=0) {
			return null;
		}

		IntPair result = prepStmtPool.findHandle(statementString, parameters);
		if (result != null) {	
			return result;
		}

		if (prepStmtPool.isFull()) {
			return null;
		}

		int nParams = parameters.length;
		if (nParams == 0) {
			return null;
		}

		int nLongVarChar = 0;

		for (int i=0; i<nParams; i++) {
			if (parameters[i].type == Types.LONGVARCHAR) {
				nLongVarChar++;
			}
		}

		if (nLongVarChar > 1) {
			return null;
		}

		int preparedHandle = prePrepare(statementString, parameters);
		if (preparedHandle != 0) {
			return prepStmtPool.addHandle(statementString, preparedHandle, parameters);
		}
		else {
			JSQLException.throwError(this, this, "No prepared handle for statement:"+statementString, null, true);
			return null;
		}
	}

	// Prepares the statement on the server with sp_prepare and returns its handle
	public int prePrepare(String statementString, ParameterValue[] parameters) throws JSQLException {
		// Calls sp_prepare as an RPC with an int sent as 0 first, then the type definitions and
		// the SQL, each sent as ntext once longer than 4000 chars, then an int 1. The handle comes
		// back as a RETURNVALUE column.
		StringBuffer parameterDefs = buildParamTypeDefinitions(parameters);
		char statementChars[] = replaceParameterMarkers(statementString);

		writeShort((short)10); // length of the procedure name
		writeString("sp_prepare");
		writeByte((byte)0);
		writeByte((byte)0);
		writeRpcInt(null,0,false,true);
		String definitions = new String(parameterDefs);
		if (definitions.length()>4000) {
			writeRpcNText(null, definitions, false);
		}
		else {
			writeRpcNVarChar(null, definitions, false);
		}
		if (statementChars.length>4000) {
			writeRpcNText  (null,new String(statementChars), false);
		}
		else {
			writeRpcNVarChar  (null,new String(statementChars), false);
		}
		writeRpcInt(null,1,false,false);

		dispatchPacket(DBComms.TYPE_RPC,0,false);
		packets[0].setType(DBComms.TOKEN_RETURNVALUE);
		Marker m = processPackets(this, packets, 1, false, "retrieve prepared statement handle",false);

		if (!(m instanceof TdsColumn)) {
			JSQLException.throwError(this, this, "Cannot retrieve handle for prepared statement", null, true);
		}
		int nHandle = 0;
		TdsColumn column = (TdsColumn)m;
		// The handle is read as four little-endian bytes; for example, 01 02 00 00 gives 1 + 2*256
		// = 513.
		nHandle = (((int)column.data[0]) & 0xFF) + ((((int)column.data[1]) & 0xFF) << 8) + ((((int)column.data[2]) & 0xFF) << 16) + ((((int)column.data[3]) & 0xFF) << 24);
		return nHandle;
	}


	public StringBuffer buildParamTypeDefinitions(ParameterValue[] parameters) throws JSQLException {
		// Builds the list in parameter order, such as "@P0 int,@P1 nvarchar(4000)" for an INTEGER
		// and a short VARCHAR without asciiStringParameters. Long types also set the parameter's
		// wasNull flag.
		StringBuffer parameterDefs = new StringBuffer();
		int len = parameters.length;
		char tempName[] = new char [10];

		for (int i=0; i<len; i++) {
			if (i > 0) {
				parameterDefs.append(',');
			}
			int type = parameters[i].type;
			int nameLength = formatParamName(i, tempName);
			for (int j=0; j<nameLength; j++) {
				parameterDefs.append(tempName[j]);
			}
			parameterDefs.append(' ');
			switch (type) {
				case Types.BINARY:
					if (parameters[i].bytesValue != null &&
						parameters[i].bytesValue.length > 8000) {
						parameterDefs.append("image");
						parameters[i].wasNull = true;
					}
					else {
						parameterDefs.append("varbinary(8000)");
					}
					break;
				case Types.BIT:
				case Types.BOOLEAN:
					parameterDefs.append("bit");
					break;
				case Types.TINYINT:
					parameterDefs.append("tinyint");
					break;
				case Types.BIGINT:
					// BIGINT is declared decimal(28,0) rather than bigint.
					parameterDefs.append("decimal(28,0)");
					break;
				case Types.LONGVARCHAR:
					if (parameters[i].streamValue!=null &&
						parameters[i].isAsciiStream) {
						parameterDefs.append("text");
					}
					else {
						parameterDefs.append("ntext");
					}
					parameters[i].wasNull = true;
					break;
				case Types.LONGVARBINARY:
					parameterDefs.append("image");
					parameters[i].wasNull = true;
					break;
				case Types.VARCHAR:
				case Types.CHAR:
					// Strings up to 8000 chars in ASCII mode, or 4000 otherwise, use varchar(8000)
					// or nvarchar(4000); longer ones become text or ntext. For example, a
					// 5000-char string is varchar(8000) in ASCII mode but ntext without it.
					int varsize = 4000;
					if (asciiStringParameters) {
						varsize = 8000;
					}
					if (parameters[i].stringValue != null &&
						parameters[i].stringValue.length() > varsize) {
						if (asciiStringParameters) {
							parameterDefs.append("text");
						}
						else {
							parameterDefs.append("ntext");
						}
						parameters[i].wasNull = true;
					}
					else {
						if (asciiStringParameters) {
							parameterDefs.append("varchar(8000)");
						}
						else {
							parameterDefs.append("nvarchar(4000)");
						}
					}
					break;
				case Types.INTEGER:
					parameterDefs.append("int");
					break;
				case Types.DECIMAL:
					int scale;
					// A null decimal gets scale 4; otherwise the value's own scale is used, so
					// 12.345 gives decimal(28,3).
					if (parameters[i].decimalValue == null) {
						scale = 4;
					}
					else {
						scale = parameters[i].decimalValue.scale();
					}
					parameterDefs.append("decimal(28," + scale + ")");
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					parameterDefs.append("datetime");
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					parameterDefs.append("float");
					break;
				default:
					// Type 999 produces the "Value not set" error for that 1-based parameter
					// number; any other unlisted type falls back to nvarchar(4000).
					if (type == 999) {
						JSQLException.throwError(this, this, "Value not set for parameter number " + (i+1), null, false);
					}
					else {
						parameterDefs.append("nvarchar(4000)");
					}
					break;
			}
		}
		return parameterDefs;
	}


	public StringBuffer buildParamTypeDefinitions_Old(IntPair preparedHandles, ParameterValue[] parameters) throws JSQLException {
		Marker m;
		int columnCount = 0;

		packets[0].setType(DBComms.TOKEN_COLMETADATA);
		m = processPackets(this,packets,1,false,"buildParamDefinitions",false);

		if (!(m instanceof RecordParser)) {
			JSQLException.throwError(this, this, "Cannot process column descriptions for prepared statement", null, true);
		}

		StringBuffer parameterDefs = new StringBuffer();
		
		ColumnDescription column = null;
		int len = columnCount;
		char tempName[] = new char [10];

		for (int i=0; i<len; i++) {
			if (i > 0) {
				parameterDefs.append(',');
			}
			int type = parameters[i].type;
			int nameLength = formatParamName(i, tempName);
			for (int j=0; j<nameLength; j++) {
				parameterDefs.append(tempName[j]);
			}
			parameterDefs.append(' ');
			switch (type) {
				case 34:
					parameterDefs.append("IMAGE");
					break;
				case 35:
					parameterDefs.append("TEXT");
					break;
				case 36:
					parameterDefs.append("UNIQUEIDENTIFIER");
					break;
				case 38:
					parameterDefs.append("INTEGER");
					break;
				case 48:
					parameterDefs.append("TINYINT");
					break;
				case 50:
				case 104:
					parameterDefs.append("BIT");
					break;
				case 52:
					parameterDefs.append("SMALLINT");
					break;
				case 56:
					parameterDefs.append("INTEGER");
					break;
				case 58:
					parameterDefs.append("SMALLDATETIME");
					break;
				case 59:
					parameterDefs.append("REAL");
					break;
				case 60:
					parameterDefs.append("MONEY");
					break;
				case 61:
					parameterDefs.append("DATETIME");
					break;
				case 62:
					parameterDefs.append("FLOAT");
					break;
				case 99:
					parameterDefs.append("NTEXT");
					break;
				case 106:
				case 108:
					parameterDefs.append("NUMERIC("+28+","+column.scale+")");
					break;
				case 109:
					if (column.length == 8) {
						parameterDefs.append("FLOAT");
					}
					else {
						parameterDefs.append("REAL");
					}
					break;
				case 110:
					if (column.length == 8) {
						parameterDefs.append("MONEY");
					}
					else {
						parameterDefs.append("SMALLMONEY");
					}
					break;
				case 122:
					parameterDefs.append("SMALLMONEY");
					break;
				case 111:
					parameterDefs.append("DATETIME");
					break;
				case 127:
					parameterDefs.append("BIGINT");
					break;
				case 165:
					parameterDefs.append("VARBINARY("+column.length+")");
					break;
				case 173:
					parameterDefs.append("BINARY("+column.length+")");
					break;
				case 231:
				case 239:
					parameterDefs.append("NVARCHAR(4000)");
					break;
				case 167:
				case 175:
					parameterDefs.append("VARCHAR(8000)");
					break;
				default:
					JSQLException.throwError(this, this, "buildParamTypeDefinitions unknown column type:" + type, null, false);
				}
			}

		return parameterDefs;
	}


	// Replaces each ? outside quotes with an @Pn parameter name
	public char[] replaceParameterMarkers(String t) throws JSQLException {
		// Makes two passes: the first counts '?' outside single quotes, and the second writes @Pn
		// names into an array 5 chars longer per marker. Chars left over stay zero and are then
		// turned into spaces; for example, "a=? and b='?'" (13 chars) becomes "a=@P0 and b='?'"
		// plus 3 spaces.
		char [] chars = t.toCharArray();
		char newChars[] = null;
		char currentChar;
		int offset = 0;
		int totalLength = chars.length;
		int len;
		char nameChars[] = new char[10];
		boolean inQuotes = false;
		int nSubst = 0;


		for (int k=0; k<2; k++) {
			offset = 0;
			int nParam = 0;

			if (k>0) {
				newChars = new char[chars.length + nSubst*5];
			}
		
			for (int i = 0; i<totalLength; i++) {
				currentChar = chars[i];
				// Each single quote toggles the quoted state, so a doubled quote inside a literal
				// toggles twice and the state stays the same; a '?' in double quotes or comments
				// is still replaced.
				if (currentChar == '\'') {
					if (k> 0) {
						newChars[offset++] = currentChar;
					}
					inQuotes = !inQuotes;
				}
				else if (currentChar == '?' && !inQuotes) {
					if (k==0) {
						nSubst++;
					}
					else {
						len =  formatParamName(nParam, nameChars);
						for (int j=0; j<len; j++) {
							newChars[offset++] = nameChars[j];
						}
						nParam++;
					}
				}
				else {
					if (k>0) {
						newChars[offset++] = chars[i];
					}
				}
			}
		}

		for (int i=0; i<newChars.length; i++) {
			if (newChars[i] == 0) {
				newChars[i] = ' ';
			}
		}
		return newChars;

	}

	 private void unprepareStatement(int handle) throws JSQLException {
		writeShort((short)12); // length of the procedure name
		writeString("sp_unprepare");
		writeByte((byte)0);
		writeByte((byte)0);

		writeRpcInt(null,handle,false, false);
		dispatchPacket(DBComms.TYPE_RPC,0, false);
		packets[0].setType(DBComms.TOKEN_DONEPROC);
		processPackets (this, packets, 1, false, "closePreparedHandle",false);
	}


	// Used for @P0 type names, when necessary
	private int formatParamName(int nParam, char[] nameChars) {
		// Writes "@P" and the decimal number into nameChars and returns the length; for example, 7
		// gives "@P7" (3) and 42 gives "@P42" (4). The array needs room for 2 plus the digit
		// count, and callers pass 10.
		nameChars[0] = '@';
		nameChars[1] = 'P';

		if (nParam<10) {
			nameChars[2] = (char) ('0' + nParam);
			return 3;
		}
		else if (nParam<100){
			// Finds the tens digit by stepping j until nParam < j*10; for 42 the loop stops at
			// j=5, writing '4' and then 42-40 = 2.
			for (int j=2; ; j++) {
				if (nParam < j*10) {
					nameChars[2] = (char) ('0' + (j-1));
					nameChars[3] = (char) ('0' + (nParam - (j-1)*10));
					return 4;
				}
			}
		}
		else {
			String digits = (new String()) + nParam;
			digits.getChars(0, digits.length(), nameChars,2);
			return 2 + digits.length();
		}
	}

	public void notifyPooledConnection(Exception e) {
        // Calls the pool's method by reflection with one argument: null for a normal close, or a
        // new SQLException carrying e's message. Reflection failures are ignored, and nothing
        // happens when no notifyMethod was set.
        if (notifyMethod!=null) {
	        try {
	        	Object args[] = new Object[1];
	        	if (e != null) {
	        		args[0] = new SQLException(e.getMessage()); 
	        	}
	            notifyMethod.invoke(pooledConnection, args);
			}
			catch (InvocationTargetException ite){
			}
			catch (IllegalAccessException iae){
		    }
        }
	}

	// Asks the SQL Server browser service on UDP port 1434 for the TCP port of a named instance
	private String resolveNamedInstancePort(String serverName, String instanceName) throws JSQLException {
		// Sends one datagram made of byte 0x04 followed by the instance name, where the leading
		// space is overwritten, and waits up to 5 seconds for a reply; any failure, the timeout
		// included, is thrown with SQLState 08001.
		DatagramSocket dataSocket = null;
		byte receiveBytes[] = new byte[4096];
		int browserPort = 1434;
		try {
			dataSocket = new DatagramSocket();
			byte sendBytes[] = (" " + instanceName).getBytes();
			sendBytes[0] = 0x04;
			dataSocket.send(new DatagramPacket(sendBytes, sendBytes.length, InetAddress.getByName(serverName), browserPort));
			dataSocket.setSoTimeout(5000);
			DatagramPacket p = new DatagramPacket(receiveBytes, receiveBytes.length);
			dataSocket.receive(p);
			receiveBytes = p.getData();
		}
		catch (Exception ex) {
			JSQLException.throwError(this, this, "Failed connection to named instance ["+instanceName+"] [" + ex.toString() +"]", "08001", false);
		}
		finally{
			if (dataSocket!=null) {
				dataSocket.close();
			}
		}

		// The reply is read as text from offset 3; the port is the text between "tcp;" and the
		// next ';', so a reply containing "tcp;1435;" gives "1435".
		String valuesString = new String(receiveBytes, 3, receiveBytes.length-3);
		int index = valuesString.indexOf("tcp;");
		if (index == -1) {
			JSQLException.throwError(this, this, "Instance ["+instanceName+"] is not configured to listen with TCP/IP", "08001", false);
			return null;
		}
		int index2 = index + 4;
		int index3 = valuesString.indexOf(';', index2);
		return valuesString.substring(index2, index3);
	}

	private ServerConnection authenticate(String host, int port, String database, String appName, int timeout) throws JSQLException {
		// Needs the native library to be loaded. A daemon TdsProxyListener on proxyPort forwards
		// to host:port while nativeConnect logs in through it, and its session later supplies the
		// version, streams and socket that connect uses.
		if (!AuthenticationJNI.loaded) {
			JSQLException.throwError(this, this, "TrustedAuthentication mode is not enabled.", "08001", false);
		}

		TdsProxyListener tdsListener = new TdsProxyListener(proxyPort, host, port);
		Thread t = new Thread(tdsListener);
		t.setDaemon(true);
		t.start();
		log("Application thread: start calling database connect.."+host+" "+port+" Cat:["+database+"]");
		String result =
			AuthenticationJNI.nativeConnect(
				host,
				port,
				database == null ? "" : database,
				appName,
				timeout,
				proxyPort,
				"",
				0);
		// The listener ends once the native side has closed its end, and only then frees its port
		// for the next trusted connection, whose own listener could not bind it before.
		try {
			t.join();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}

		// A non-empty result string from native code wins. Otherwise a session with no state is
		// reported with its stored error, or with a generic "no login ack" message, all thrown
		// with SQLState 08001.
		String errorMessage = null;
		if (result != null && result.length() > 0) {
			errorMessage = result;
		}
		if (tdsListener.session.state == null && errorMessage == null) {
			if (tdsListener.session.error == null) {
				errorMessage = "Connection failed, no login ack received";
			} else {
				errorMessage = tdsListener.session.error.toString();
			}
		}

		if (errorMessage != null) {
			JSQLException.throwError(this, this, errorMessage, "08001", false);
		}
		return tdsListener.session;
	}

	public java.sql.Clob createClob() throws JSQLException {
		// Returns an empty Clob bound to this connection.
		return new JSQLClob(this, "");
	}

	public java.sql.Blob createBlob() throws JSQLException {
		// Returns an empty Blob bound to this connection.
		return new JSQLBlob(this, new byte[0]);
	}

	public java.sql.NClob createNClob() throws JSQLException {
		throw DataTypes.unsupportedFeature("NClob");
	}

	public java.sql.SQLXML createSQLXML() throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws JSQLException {
		throw DataTypes.unsupportedFeature("Array");
	}

	public java.sql.Struct createStruct(String typeName, Object[] attributes) throws JSQLException {
		throw DataTypes.unsupportedFeature("Struct");
	}

	/** The timeout is not applied: the check is the pool's verify query on this connection. */
	public boolean isValid(int timeout) throws JSQLException {
		// Runs the verify query on this connection, so it blocks for as long as that round trip
		// takes.
		return connectionVerifyMethod(null);
	}

	public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
		// Client info is not supported, so both setters throw; getClientInfo returns null or an
		// empty Properties.
		throw new java.sql.SQLClientInfoException("Client info is not supported", null);
	}

	public void setClientInfo(Properties properties) throws java.sql.SQLClientInfoException {
		throw new java.sql.SQLClientInfoException("Client info is not supported", null);
	}

	public String getClientInfo(String name) throws JSQLException {
		return null;
	}

	public Properties getClientInfo() throws JSQLException {
		return new Properties();
	}

	/** Schemas are chosen by the login's default; the call is ignored, as JDBC allows. */
	public void setSchema(String schema) throws JSQLException {
	}

	public String getSchema() throws JSQLException {
		return null;
	}

	public void abort(java.util.concurrent.Executor executor) throws JSQLException {
		// Closes on the calling thread through close(); the executor is not used.
		close();
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws JSQLException {
		// Unsupported, so getNetworkTimeout always reports 0, which means no timeout.
		throw DataTypes.unsupportedFeature("setNetworkTimeout");
	}

	public int getNetworkTimeout() throws JSQLException {
		return 0;
	}

	public <T> T unwrap(Class<T> iface) throws JSQLException {
		// Unwraps only to types this class already is, such as Connection or IOBuffer; any other
		// interface raises an unsupported-feature error.
		if (iface.isInstance(this)) return iface.cast(this);
		throw DataTypes.unsupportedFeature("unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws JSQLException {
		return iface.isInstance(this);
	}
}
