/*
 * Hands out a new BasePooledConnection per request, which opens its physical connection through
 * this data source with the given credentials.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * ConnectionPoolDataSource whose pooled connections are BasePooledConnections over JSQLConnection.
 */
public class JSQLConnectionPoolDataSource extends JSQLDataSource implements
		ConnectionPoolDataSource {

	public JSQLConnectionPoolDataSource() {
		// The class name is passed up; the protected constructor lets subclasses pass their own.
		super(JSQLConnectionPoolDataSource.class.getName());
	}

	protected JSQLConnectionPoolDataSource(String className) {
		super(className);
	}

	public PooledConnection getPooledConnection() throws SQLException {
		// Uses the user and password configured on this data source.
		return getPooledConnection(getUser(), getPassword());
	}

	public PooledConnection getPooledConnection(String user, String password)
			throws SQLException {
		return new BasePooledConnection(this, user, password);
	}
}
