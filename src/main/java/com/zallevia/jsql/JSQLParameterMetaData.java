/*
 * Computes every answer in the constructor and stores it in parallel arrays indexed by parameter
 * number minus one. Callable statements are read from getProcedureColumns. Other statements are
 * parsed with regular expressions, then queried with a SELECT that returns no rows to read the
 * column metadata. check guards every getter and rejects a parameter whose type stayed Types.NULL.
 */
package com.zallevia.jsql;

import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes a statement's parameters. A call is described by the procedure's declared
 * parameters, as sp_sproc_columns lists them; the return value only when the call has a ?=
 * marker. Other statements are described by the columns their markers bind to: an INSERT column
 * list by position, and "column = ?" comparisons by name.
 */
class JSQLParameterMetaData implements ParameterMetaData {

	/**
	 * Groups are table, column list and value list; for "INSERT INTO t (a, b, c) VALUES (1, ?, ?)"
	 * markers 1 and 2 map to b and c.
	 */
	private static final Pattern INSERT = Pattern.compile(
		"(?is)\\s*insert\\s+(?:into\\s+)?([\\w.\\[\\]#]+)\\s*\\(([^)]*)\\)\\s*values\\s*\\((.*)\\)\\s*");
	/**
	 * Captures the name just before an operator followed by ?; "WHERE id = ? AND x > ?" yields id,
	 * then x.
	 */
	private static final Pattern COMPARE = Pattern.compile("([\\w\\[\\]]+)\\s*(?:=|<>|!=|<=|>=|<|>)\\s*\\?");
	/**
	 * Takes the first name after UPDATE, FROM or INTO.
	 */
	private static final Pattern TABLE = Pattern.compile("(?is)\\b(?:update|from|into)\\s+([\\w.\\[\\]#]+)");

	private JSQLConnection connection;
	private int count;
	private int[] types, precisions, scales, nullables, modes;
	private String[] typeNames;
	private boolean[] signed;

	JSQLParameterMetaData(JSQLPreparedStatement stmt, String sql) throws JSQLException {
		connection = stmt.connection;
		try {
			if (stmt instanceof JSQLCallableStatement)
				describeCall((JSQLCallableStatement) stmt);
			else
				describeStatement(sql);
		} catch (JSQLException e) {
			// JSQLExceptions pass through unchanged; other SQLExceptions are re-raised as
			// non-fatal JSQLExceptions keeping their SQLState.
			throw e;
		} catch (SQLException e) {
			JSQLException.raise(connection, stmt, e.toString(), e.getSQLState(), false);
		}
	}

	/**
	 * Types.NULL marks a parameter not yet described, which check later rejects.
	 */
	private void allocate(int n) {
		count = n;
		types = new int[n]; precisions = new int[n]; scales = new int[n];
		nullables = new int[n]; modes = new int[n]; typeNames = new String[n]; signed = new boolean[n];
		for (int i = 0; i < n; i++) {
			types[i] = Types.NULL;
			nullables[i] = parameterNullableUnknown;
			modes[i] = parameterModeIn;
		}
	}

	private void describeCall(JSQLCallableStatement cstmt) throws SQLException {
		ArrayList rows = new ArrayList();
		// Columns 5, 6, 7, 8, 10 and 12 are COLUMN_TYPE, DATA_TYPE, TYPE_NAME, PRECISION, SCALE
		// and NULLABLE of the standard getProcedureColumns layout.
		ResultSet rs = connection.getMetaData().getProcedureColumns(null, null, cstmt.procName, null);
		try {
			while (rs.next()) {
				int mode = rs.getInt(5);
				// The return value (column type 5) is a parameter only when the call has ?=.
				if (mode == DatabaseMetaData.procedureColumnReturn && !cstmt.hasParamMarkers) continue;
				rows.add(new Object[] { new Integer(mode), new Integer(rs.getInt(6)), rs.getString(7),
					new Integer(rs.getInt(8)), new Integer(rs.getInt(10)), new Integer(rs.getInt(12)) });
			}
		} finally {
			// Closing the statement behind the result set also closes the result set.
			rs.getStatement().close();
		}
		// Rows are gathered first because the parameter count is only known once the result set is
		// read.
		allocate(rows.size());
		for (int i = 0; i < count; i++) {
			Object[] r = (Object[]) rows.get(i);
			int mode = ((Integer) r[0]).intValue();
			// The return value becomes OUT; In 1, InOut 2 and Out 4 share their values with the
			// parameterMode constants, so they pass through unchanged.
			modes[i] = (mode == DatabaseMetaData.procedureColumnReturn) ? parameterModeOut : mode;
			types[i] = ((Integer) r[1]).intValue();
			typeNames[i] = ((String) r[2]).trim();
			precisions[i] = ((Integer) r[3]).intValue();
			scales[i] = ((Integer) r[4]).intValue();
			nullables[i] = ((Integer) r[5]).intValue();
			signed[i] = isSignedType(types[i]);
		}
	}

	private void describeStatement(String sql) throws SQLException {
		// With no markers nothing is parsed or queried.
		allocate(ParameterUtils.countParameters(connection, sql));
		if (count == 0) return;
		String table = null;
		String[] columns = new String[count];
		Matcher m = INSERT.matcher(sql);
		if (m.matches()) {
			table = m.group(1);
			String[] names = m.group(2).split(",");
			String[] values = m.group(3).split(",");
			// v walks the values and p the markers; only a value that is exactly "?" takes its
			// column, and the loop stops at the shorter list.
			for (int v = 0, p = 0; v < values.length && v < names.length && p < count; v++)
				if (values[v].trim().equals("?")) columns[p++] = names[v].trim();
		} else {
			Matcher t = TABLE.matcher(sql);
			if (t.find()) table = t.group(1);
			Matcher c = COMPARE.matcher(sql);
			// Comparisons are matched in text order and given to the markers in order.
			for (int p = 0; p < count && c.find(); p++)
				columns[p] = c.group(1);
		}
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < count; i++) {
			// Markers with no column found stay out of the select list and stay undescribed.
			if (columns[i] == null) continue;
			if (list.length() > 0) list.append(", ");
			list.append(columns[i]);
		}
		if (table == null || list.length() == 0) return;
		Statement s = connection.createStatement();
		try {
			// WHERE 1=0 returns no rows, only metadata; for columns id, none, name this runs
			// "SELECT id, name FROM t", and col 1 and 2 fill parameters 1 and 3.
			ResultSetMetaData md = s.executeQuery("SELECT " + list + " FROM " + table + " WHERE 1=0").getMetaData();
			for (int i = 0, col = 1; i < count; i++) {
				if (columns[i] == null) continue;
				types[i] = md.getColumnType(col);
				typeNames[i] = md.getColumnTypeName(col);
				precisions[i] = md.getPrecision(col);
				scales[i] = md.getScale(col);
				nullables[i] = md.isNullable(col);
				signed[i] = isSignedType(types[i]);
				col++;
			}
		} finally {
			s.close();
		}
	}

	/**
	 * Only these numeric types count as signed; every other type, TINYINT included, reports false.
	 */
	private static boolean isSignedType(int type) {
		switch (type) {
			case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
			case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
				return true;
		}
		return false;
	}

	/**
	 * raise always throws, so the return is reached only for a valid, described index; 0 or
	 * count+1 gives SQLState 07009.
	 */
	private int check(int param) throws JSQLException {
		if (param < 1 || param > count)
			JSQLException.raise(connection, null, "Invalid parameter index:" + param + " Valid range is 1 to " + count, "07009", false);
		if (types[param - 1] == Types.NULL)
			JSQLException.raise(connection, null, "Parameter " + param + " cannot be described", null, false);
		return param - 1;
	}

	public int getParameterCount() throws SQLException {
		return count;
	}

	public int isNullable(int param) throws SQLException {
		return nullables[check(param)];
	}

	public boolean isSigned(int param) throws SQLException {
		return signed[check(param)];
	}

	public int getPrecision(int param) throws SQLException {
		return precisions[check(param)];
	}

	public int getScale(int param) throws SQLException {
		return scales[check(param)];
	}

	public int getParameterType(int param) throws SQLException {
		return types[check(param)];
	}

	public String getParameterTypeName(int param) throws SQLException {
		return typeNames[check(param)];
	}

	public String getParameterClassName(int param) throws SQLException {
		return NativeTypeMap.jdbcTypeToClassName(types[check(param)]);
	}

	public int getParameterMode(int param) throws SQLException {
		return modes[check(param)];
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping succeeds only to types this object itself is an instance of.
		if (iface.isInstance(this)) return iface.cast(this);
		throw DataTypes.unsupportedFeature("unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
