package com.zallevia.jsql;

import com.zallevia.datasource.ConnectionPool;

public class JSQLPoolingDataSource
	extends JSQLConnectionPoolDataSource {
	private ConnectionPool poolManager;

	public JSQLPoolingDataSource() {
		super(CLASSNAME);
	}


	private final static String CLASSNAME
	= "com.zallevia.jsql.JSQLPoolingDataSource";

	/**
	 * Builds the pool on first use. Pool sizes, idle time, property cycle, user and password are
	 * read only at that moment, so later setter calls do not reach an existing pool.
	 */
	private synchronized ConnectionPool getPoolManager() {
		if (poolManager == null) {
			com.zallevia.datasource.PoolProperties props =
				new com.zallevia.datasource.PoolProperties();

			props.initialSize = getInitialPoolSize();
			props.maxIdleTime = getMaxIdleTime();
			props.maxSize = getMaxPoolSize();
			props.minSize = getMinPoolSize();
			props.cycleSeconds = getPropertyCycle();
			props.validationQuery = getConnectionVerifyTable();

			props.user = getUser();
			props.password = getPassword();
			// Pooling is always switched on here, whatever pooling value was configured.
			props.pooling = "true"; // enable Connection pooling

			poolManager = new ConnectionPool(this, props);
		}
		return poolManager;
	}



	public java.sql.Connection getConnection()
		throws java.sql.SQLException{
		// The no-argument form takes the pool's default connection; the two-argument form asks the
		// pool for one under the given user and password.
		return getPoolManager().getDefaultConnection();
	}

	public java.sql.Connection getConnection(String user, String password)
		throws java.sql.SQLException {
		return getPoolManager().getConnection(user, password);
	}



	public String getStatus() {
		return getPoolManager().getStatus();
	}

	public void closeAllConnections()
		throws java.sql.SQLException {
		// Creates the pool if needed so poolManager is non-null before closeAll, even when no
		// connection was ever taken.
		getPoolManager();
		poolManager.closeAll();
	}

	/* Get the total number of JDBC Connections held
	*/
	public int getConnectionCount() {
		return getPoolManager().getPhysicalConnectionCount();
	}

	/* Get the number of JDBC Connections in use
	*/
	public int getUsedConnectionCount() {
		return getPoolManager().getInUseCount();
	}

	/* Get the total number of available JDBC Connections
	*/
	public int getAvailableConnectionCount() {
		return getPoolManager().getAvailableCount();
	}
	/* Get the total number of discarded JDBC Connections due
	 * to errors.
	*/
	public int getErroredConnectionCount() {
		return getPoolManager().getDiscardedCount();
	}

	/* Get the total number of spare JDBC Connections.
	*/
	public int getTimeOutConnectionCount() {
		return getPoolManager().getSpareCount();
	}

	public int getLogicalOpennedCount() {
		return getPoolManager().getLogicalOpenedCount();
	}
	/* Get the last physical connection exception recorded
	 * by the pool manager.
	 */
	public Exception getLastPhysicalException() {
		return getPoolManager().getLastException();
	}
	/* Get the time of the last physical connection exception
	 * recorded by the pool manager.
	 */
	public java.util.Date getLastPhysicalExceptionDate() {
		return getPoolManager().getLastExceptionTime();
	}


}
