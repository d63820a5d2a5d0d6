package com.zallevia.jsql;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.rowset.RowSetProvider;

/**
 * A disconnected row set over this driver: it is filled from a command, keeps its changes in
 * memory and writes them back with acceptChanges. The work is done by the JDK's CachedRowSet.
 */
public class CachedRowSet {

	private final javax.sql.rowset.CachedRowSet rowSet;

	public CachedRowSet() throws SQLException {
		rowSet = RowSetProvider.newFactory().createCachedRowSet();
	}

	public void setUrl(String url) throws SQLException {
		rowSet.setUrl(url);
	}

	public void setCommand(String command) throws SQLException {
		rowSet.setCommand(command);
	}

	/** Fills the row set through a connection of its own, opened from the URL. */
	public void execute() throws SQLException {
		rowSet.execute();
	}

	public void execute(Connection conn) throws SQLException {
		rowSet.execute(conn);
	}

	public void beforeFirst() throws SQLException {
		rowSet.beforeFirst();
	}

	public boolean next() throws SQLException {
		return rowSet.next();
	}

	public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
		rowSet.updateTimestamp(columnName, x);
	}

	public void updateRow() throws SQLException {
		rowSet.updateRow();
	}

	public void moveToCurrentRow() throws SQLException {
		rowSet.moveToCurrentRow();
	}

	/** Writes the cached changes through the connection. */
	public void acceptChanges(Connection conn) throws SQLException {
		rowSet.acceptChanges(conn);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return rowSet.getMetaData();
	}

	public String getString(int columnIndex) throws SQLException {
		return rowSet.getString(columnIndex);
	}
}
