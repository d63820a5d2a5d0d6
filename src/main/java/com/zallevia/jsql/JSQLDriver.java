package com.zallevia.jsql;

import com.zallevia.log.Log;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

/**
 * <p>
 * This class is what the DriverManager.getConnection method uses to create
 * instances of JSQLConnection.
 * </p>
 */
public final class JSQLDriver implements java.sql.Driver {
	/**
	 * Get an instance of this Driver and register it with the DriverManager
	 */
	static {
		// Registration runs once, when the class is loaded. A failure is only printed and the
		// class still loads.
		try {
			java.sql.DriverManager.registerDriver(new JSQLDriver());

		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a connection for a URL this driver understands. Returns null if
	 * the URL is not one this driver accepts.
	 * <p>
	 * Settings not given in the URL are taken from the supplied properties.
	 *
	 * @param sConnectURL  a Connection URL in the form jdbc:JSQLConnect://server:1433/database
	 * @param info  Optional connect settings.
	 */
	public Connection connect(String sConnectURL, Properties info) throws JSQLException {


		try {
			// This runs before the URL is checked, so even a rejected URL updates the log writer.
			Log.setLogWriter(this, java.sql.DriverManager.getLogWriter());
		} catch (java.lang.NoSuchMethodError e) {
			// NoSuchMethodError is thrown on JVMs older than 1.2

			System.out.println("This version of JSQLConnect needs the JVM to support level 1.2 or higher");
			System.out.println("JVMs before 1.2 do not support JDBC 2.0");
			System.out.println("The current JVM level is:" + DataTypes.javaVersion);
			System.out.println("Please contact ExampleVendor to obtain a version of JSQLConnect for older JVM's");


			// On older JVMs the older stream-based logging is used instead, and failures there are
			// ignored.
			try {
				Log.setLogStream(this, java.sql.DriverManager.getLogStream());
			} catch (Exception e2) {
				// ignore failures setting the log stream
			}
		}
		Properties props = DataTypes.parseUrl(sConnectURL);

		if (props == null)
			return null;
		String key = null;
		String val = null;
		// get the login timeout from the driver manager
		int timeout = java.sql.DriverManager.getLoginTimeout();
		if (timeout > 0) {

			// This replaces any loginTimeout from the URL, and a loginTimeout in the supplied
			// properties is never read. A value of 0 or less leaves the URL setting as it is.
			props.put("loginTimeout", new Integer(timeout).toString());
		}
		// copy settings missing from the URL out of the supplied properties
		for (int i = 0; i < 17; i++) {
			if (i == 0)
				key = "database";
			if (i == 1)
				key = "databaseName";
			if (i == 2)
				key = "user";
			if (i == 3)
				key = "password";
			if (i == 4)
				key = "sqlVersion";
			if (i == 5)
				key = "serverName";
			if (i == 6)
				key = "logfile";
			if (i == 7)
				key = "portNumber";
			if (i == 8)
				key = "codepage";
			if (i == 9)
				key = "disableStatementPooling";
			if (i == 11)
				key = "lockTimeout";
			if (i == 12)
				key = "asciiStringParameters";
			if (i == 13)
				key = "lastUpdateCount";
			if (i == 14)
				key = "booleanLiterals";
			if (i == 15)
				key = "applicationName";
			if (i == 16)
				key = "trustedAuthentication";
			if (props.getProperty(key) == null) {
				val = info.getProperty(key);
				if (val != null)
					props.put(key, val);
			}
		}

		// if there is a default logfile, set it
		String logFile = props.getProperty("logfile");
		if (logFile != null) {
			// The log file is set before logging on, so the logon attempt itself can be logged.
			Log.setLogFile(this, logFile);
		}

		JSQLConnection tdsc = new JSQLConnection();
		// The URL is stored before connecting, so it is available while the logon runs.
		tdsc.sConnectURL = sConnectURL;

		try {
			tdsc.connect(props, null);
		} catch (java.sql.SQLException e) {
			// The SQLState and vendor error code of the cause are kept, so callers can still tell
			// failures apart.
			throw new JSQLException(tdsc, "Failed Logon:" + e.toString() + " url:" + sConnectURL, e.getSQLState(), e.getErrorCode(), false);
		}
		return tdsc;
	}

	/**
	 * The acceptsURL method is part of the standard JDBC API, and allows a
	 * prospective Driver to decide if a URL is one that it will be able to
	 * connect to (without actually connecting). A driver needs to know what
	 * kind of URLs it can handle so DriverManager can sort out which one to
	 * use.
	 *
	 * @param sConnectURL a database URL
	 * @return true if this Driver understands the given URL; false otherwise
	 */
	public boolean acceptsURL(String sConnectURL) throws JSQLException {
		// This uses the same parse as connect, so a URL accepted here never makes connect return
		// null.
		return (DataTypes.parseUrl(sConnectURL) != null);
	}

	/**
	 * Gets information about the possible properties for this driver.
	 * <p>
	 * The getPropertyInfo() method is intended to allow a generic tool to
	 * discover what properties it should prompt a human for in order to get
	 * enough information to connect to a database.
	 *
	 * @param sConnectURL Driver specific url.
	 * @param properties Driver specific info
	 * @return A DriverPropertyInfo Array containing information about the
	 * possible properties for this driver.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String sConnectURL, Properties properties) throws JSQLException {
		int index = 0;
		// The array size must equal the number of entries filled in below, which is 14. An extra
		// entry overflows the array, and a missing one leaves a null slot. The URL and properties
		// are not used.
		DriverPropertyInfo[] pi = new DriverPropertyInfo[14];

		DriverPropertyInfo info = new DriverPropertyInfo("user", null);
		info.required = true;
		info.description = "User name";
		pi[index++] = info;

		info = new DriverPropertyInfo("password", null);
		info.required = true;
		info.description = "Password";
		pi[index++] = info;

		info = new DriverPropertyInfo("databaseName", null);
		info.required = true;
		info.description = "Database to connect to";
		pi[index++] = info;

		info = new DriverPropertyInfo("serverName", null);
		info.required = true;
		info.description = "The host to connect to";
		pi[index++] = info;

		info = new DriverPropertyInfo("portNumber", null);
		info.required = false;
		info.description = "The SQL Server port";
		pi[index++] = info;

		info = new DriverPropertyInfo("logfile", null);
		info.required = false;
		info.description = "The name of a file to log driver operation to";
		pi[index++] = info;

		info = new DriverPropertyInfo("codepage", null);
		info.required = false;
		info.description = "The name of the codepage to use for single byte character types";
		pi[index++] = info;

		info = new DriverPropertyInfo("sqlVersion", null);
		info.required = false;
		info.description = "SQL version - set to 6 to connect with SQL Server 6.5";
		pi[index++] = info;

		info = new DriverPropertyInfo("asciiStringParameters", null);
		info.required = false;
		info.description = "Send prepared string parameters as ascii rather than Unicode";
		pi[index++] = info;

		info = new DriverPropertyInfo("booleanLiterals", null);
		info.required = false;
		info.description = "Translate boolean literals true and false to 1 and 0";
		pi[index++] = info;

		info = new DriverPropertyInfo("applicationName", null);
		info.required = false;
		info.description = "Set the application name for profiling";
		pi[index++] = info;

		info = new DriverPropertyInfo("lastUpdateCount", null);
		info.required = false;
		info.description = "Ensure that only the last update count from an update or insert is returned";
		pi[index++] = info;

		info = new DriverPropertyInfo("disableStatementPooling", null);
		info.required = false;
		info.description = "Disable statement pooling";
		pi[index++] = info;

		info = new DriverPropertyInfo("lockTimeout", null);
		info.required = false;
		info.description = "Set the lock timeout";
		pi[index++] = info;

		return pi;
	}

	/**
	 * The getMajorVersion() and getMinorVersion() methods return the Driver's
	 * major and minor version numbers.
	 *
	 * @return The current major version.
	 */
	public int getMajorVersion() {
		return DataTypes.getMajorVersion();
	}

	/**
	 * Current minor version to expose through JDBC, taken from the build
	 * version.
	 *
	 * @return The current minor version, or 0 if the build version is not a
	 * number.
	 */
	public int getMinorVersion() {
		try {
			// The build version is used as the minor version. For example, "12" gives 12, and a
			// non-numeric build gives 0.
			return (new Integer(DataTypes.getBuildVersion())).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The jdbcCompliant() method reports whether the driver is JDBC compliant.
	 * @return Always returns true.
	 */
	public boolean jdbcCompliant() {
		return true;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		// The driver logs through com.zallevia.log.Log, not java.util.logging.
		throw new java.sql.SQLFeatureNotSupportedException("getParentLogger not supported");
	}
}
