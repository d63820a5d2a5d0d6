package com.zallevia.jsql;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * JSQLPreparedStatement Prepared statement uses sp_execute when possible. For
 * PreparedStatements, gets data types from the data passed.
 * 
 * @see java.sql.PreparedStatement
 */
public class JSQLPreparedStatement extends JSQLStatement implements PreparedStatement {
	
	
	/**
	 * @param sql
	 * @throws JSQLException 
	 */
	public JSQLPreparedStatement(String sql) throws JSQLException {
		// Sizes the parameter array from the number of markers counted in sql, one slot per
		// marker.
		allocateParams(ParameterUtils.countParameters(connection, sql));
	}
	
	/**
	 * Shares the parameters of another statement
	 */
	
	public final void copyFrom(JSQLPreparedStatement stmt){
		// Both statements then hold the same array, so a value set or cleared through either one
		// is seen by both.
		this.parameters = stmt.parameters;
	}
	
	
	
	private StringBuffer	scratchBuffer;

	private BigDecimal	bigDecimalOne;

	private BigDecimal	bigDecimalTwo;

	

	/**
	 * Constructor
	 * 
	 * @param conn
	 *            The connection
	 * @param sql
	 *            The query
	 * @throws JSQLException
	 */
	public JSQLPreparedStatement(JSQLConnection conn, DBComms comms, String sql,
			  int resultSetType, int resultSetConcurrency, String codePage, boolean lastUpdateCount,
			  boolean booleanLiterals, int tdsVersion,boolean asciiStringParameters,boolean autoprepare)
		throws JSQLException {
		super(conn, comms, resultSetType, resultSetConcurrency, codePage, lastUpdateCount, booleanLiterals,
			  tdsVersion);
		this.asciiStringParameters = asciiStringParameters;

		 // Pre process sql

		if (convertBooleans) sql = convertBooleanLiterals(sql);
		// Boolean literals are converted first and LOB columns processed next, so any call-escape
		// rewrite below works on the already processed text.
		sql = processLobColumns(sql);

		boolean callable = (this instanceof JSQLCallableStatement);

		if (connection.isLogging) connection.log(toDebugString() + " PreparedStatement::prepare stmt:" + sql);

		// Execution paths ask the connection for a prepared handle only while cursorMode is not 2;
		// mode 1 leaves that path open.
		cursorMode = 1;

		// If there is a call escape, rewrite it

		if ((sql.indexOf('{') >= 0) && (!callable) ) {
			sql = rewriteCallEscape(sql);
		}

		// lastSql is the text after every rewrite; markers are counted, expanded and prepared from
		// it, so they all agree on positions.
		lastSql = sql;

		// Auto-prepared statements skip parameter allocation here

		if (autoprepare && (tdsVersion >= 112)) return;
		
		// Markers are counted in lastSql rather than the caller's sql, so the count matches what
		// expandPlaceholders walks.
		int nParams = ParameterUtils.countParameters(connection, lastSql);
		allocateParams(nParams);
	}

	/**
	 * Every slot gets its own ParameterValue, so later code can read any index without a null
	 * check; zero markers gives an empty array.
	 */
	protected final void allocateParams(int nParams) {
		parameters = new ParameterValue[nParams];

		for (int p = 0; p < nParams; p++) {
			parameters[p] = new ParameterValue();
		}

	}

	// Param markers for server side.

	private void appendParamMarker(int pnum) {
		appendChar('@');

		appendChar('P');

		// Writes "@P" and then pnum in decimal. For example 7 gives "@P7", and 23 gives "@P23":
		// the multiplier climbs to 3, the tens digit is 2 and the units digit is 23 - 20 = 3.
		if (pnum >= 10) {
			int multiplier = 2;
			boolean found = false;

			while (!found) {
				if (pnum < (multiplier * 10)) {
					appendChar((char) (('0') + (multiplier - 1)));
					appendChar((char) (('0') + (pnum - ((multiplier - 1) * 10))));
					found = true;
				} else {
					multiplier++;
				}
			}
		} else {
			appendChar((char) (('0') + pnum));
		}
	}

	/*
	 * Switch paramter place holders to either local literel values, or rpc
	 * paramters.
	 */
	public final void expandPlaceholders() throws JSQLException {
		// See if there are any marker params

		boolean isCallable = (this instanceof JSQLCallableStatement);
		// Stays true for plain statements. For a callable with parameter markers, the first unset
		// parameter turns it false, and it stays false for the rest of the loop.
		boolean isNotNull = true;
		int nparams = parameters.length;
		int nOutputParams = 0;

		for (int n = 0; n < nparams; n++) {
			ParameterValue pval = parameters[n];

			// Type 999 marks a parameter never set. It raises SQLState 07009 unless the callable
			// exception above applies, in which case later unset parameters pass too.
			if (pval.type == ParameterValue.UNKNOWN_TYPE) { // not set
				if (isCallable && ((JSQLCallableStatement) this).hasParamMarkers) isNotNull = false;

				if (isNotNull) {
					JSQLException.raise(connection, this, "Parameter " + (n + 1)
									 + " not set or registered for output", "07009", false);
				}
			}

			// Output parameters get a running index kept in outputIndex. For example, output
			// parameters at positions 0 and 2 get 0 and 1.
			if (pval.isOutput) {
				pval.outputIndex = nOutputParams;
				nOutputParams++;
			}
		}

		// With no such parameters and no quote anywhere in the text, no '?' can sit inside a
		// literal, so a plain character scan is enough.
		if ((nOutputParams == 0) && (lastSql.indexOf('\'') < 0)) {
			expandLiteral();

			return;
		}

		if (lastSql == null)
		{
			JSQLException.raise(connection, this, "PreparedStatement.expandParamPlaceHolders",null,true);
		}

		// Delimiters come back as tokens of their own, so each quote and each '?' arrives singly.
		// In state 1 a '?' is expanded; in state 2 it is copied as text. For example, "a='?' AND
		// b=?" expands only the second marker.
		StringTokenizer st = new StringTokenizer(lastSql, "'?", true);

		// Normal mode

		int actualPNum = 0;
		int state = 1;

		// When the callable return value slot is skipped, the first marker maps to parameters[1].
		if (!isNotNull) actualPNum++; // skip over "return value" param

		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			switch (state) {

			case 1:

				// Not in a string literal or blob literal

				if (token.charAt(0) == '?') {

					// Markers map to parameters strictly in the order they appear.
					expandParameter(parameters[actualPNum], actualPNum);

					actualPNum++;
				} else if (token.charAt(0) == '\'') {
					state = 2;
					appendChars(token);
				} else {
					appendChars(token);
				}

				break;

			case 2:

				// In a literal

				if (token.charAt(0) == '\'') {
					state = 1;
					appendChars(token);
				} else if (token.charAt(0) == '\'') {
					state = 3;
				} else {
					appendChars(token);
				}

				break;

			case 3:

				// In a literal and found a quote -- could be escaped quote

				state = 2;

				break;

			default:
				JSQLException.raise(connection,this,"PreparedStatement.ExpandSQL error " + state + " " + lastSql,null,true);
			}
		}
	}

	/**
	 * Expand using parameters as local literal values
	 * 
	 * @throws JSQLException
	 */

	public final void expandLiteral() throws JSQLException {
		// Every '?' is treated as a marker, even one inside quotes. expandPlaceholders calls this
		// only when the text has no quote.
		int ParamNum = 0;

		for (int xCol = 0, slen = lastSql.length(); xCol < slen; xCol++) {
			char currentChar = lastSql.charAt(xCol);

			if (currentChar == '?') {
				ParameterValue param = parameters[ParamNum];

				expandParameter(param, ParamNum);

				ParamNum++;
			} else {
				appendChar(currentChar);
			}
		}
	}

	/**
	 * Clear all parameters
	 * 
	 * @throws JSQLException
	 */
	public final void clearParameters() throws JSQLException {
		// parameters is null when the constructor returned early for auto-prepare. Values are
		// reset in place, so statements sharing the array through copyFrom are cleared as well.
		if (parameters == null) return;

		for (int n = 0; n < parameters.length; n++)
			parameters[n].reset();
	}

	/**
	 * Run the statement
	 * 
	 * @return The ResultSet
	 * @throws JSQLException
	 */
	public ResultSet executeQuery() throws JSQLException {
		// The server cursor path always sends expanded text and never uses sp_execute.
		if (serverCursor) {
			expandPlaceholders();
			openServerCursor(flushChars());
			return currentResultSet;
		}

		// A handle is requested on every run, for the parameter types set now, and only with no
		// row limit and cursorMode not 2. If the connection returns null, execution falls through
		// to literal expansion.
		if ((maxRows == 0) && (cursorMode != 2)) {
			preparedInfo = connection.getPreparedStatementHandle(lastSql, parameters);
		}

		// Try using the sp_execute

		if ((preparedInfo != null) && (maxRows <= 0) && executeRpc()) {
			// The run mode passed must match the request just built: 3 after sp_execute and 1
			// after expanded text.
			return super.runQuery(DBComms.TYPE_RPC);
		} else {
			// An sp_execute that could not be built is dropped, and the text is sent instead.
			resetOutPos();
			expandPlaceholders();

			// Try as SQL statement

			return super.runQuery(DBComms.TYPE_SQL_BATCH);
		}
	}

	/**
	 * execute the statement
	 * 
	 * @return the result indicator
	 * @throws JSQLException
	 */
	public boolean execute() throws JSQLException {
		// With a server cursor the outcome is always reported as a result set.
		if (serverCursor) {
			executeQuery();
			return true;
		}
		         
		// One re-prepare is allowed. On a failed sp_execute the handle is dropped, the request is
		// reset and the loop fetches a new handle; a second failure raises.
		int retry = 0;

		while (true) {
			if ((maxRows == 0) && (cursorMode != 2)) {
				preparedInfo = connection.getPreparedStatementHandle(lastSql, parameters);
			}

			// Try using the sp_execute

			if ((preparedInfo != null) && (maxRows <= 0)) {
				// Try sp_execute

				boolean okRprc = executeRpc();

				if (okRprc) {
					return super.executeStatement(DBComms.TYPE_RPC);
				} else {
					if (retry >= 1) {
						JSQLException.raise(connection,this,"Failed to re-prepare statement:" + lastSql,null,true);
					}

					retry++;
					preparedInfo = null;
					resetOutPos();
				}
			} else {
				expandPlaceholders();

				// Try as SQL statement

				return super.executeStatement(DBComms.TYPE_SQL_BATCH);
			}
		}
	}

	// Local function to call sp_execute
	// Returns true on success and false if the attempt needs to be repeated.
	private final boolean executeRpc() throws JSQLException {
		// 10 is the length of "sp_execute". Two zero bytes follow, then the handle as the first
		// RPC parameter, then the statement's own parameters. A false return means the request has
		// to be rebuilt.
		writeShort((short) 10);
		writeString("sp_execute");
		writeByte((byte) 0);
		writeByte((byte) 0);
		writeRpcInt(null, preparedInfo.second, false, false);
		return sendParams(parameters, null);
	}

	/**
	 * Run the statement
	 * 
	 * @return The Rows
	 * @throws JSQLException
	 */
	public int executeUpdate() throws JSQLException {
		boolean okRprc;

		int retry = 0;

		while (true) {
			// Unlike execute and executeQuery, maxRows is not checked here, so updates use
			// sp_execute whenever a handle is available.
			if (cursorMode != 2) {
				preparedInfo = connection.getPreparedStatementHandle(lastSql, parameters);
			}

			// Try using the sp_execute

			if (preparedInfo != null) {
				// TRY USING THE sp_execute call

				okRprc = executeRpc();

				if (okRprc) return super.runUpdate(DBComms.TYPE_RPC);
				else {
					if (retry >= 1) {
						JSQLException.raise(connection, this, "Failed to re-prepare statement:" + lastSql, null, true);
					}

					retry++;
					preparedInfo = null;
					resetOutPos();
				}
			} else {
				// Try as statement

				expandPlaceholders();

				return super.runUpdate(DBComms.TYPE_SQL_BATCH);
			}
		}
	}

	/**
	 * Gets the ResultSetMetaData
	 * 
	 * @return The ResultSetMetaData.
	 * @throws JSQLException
	 */
	public final ResultSetMetaData getMetaData() throws JSQLException {
		// Comes only from the last result set; returns null before the statement has produced one.
		if (currentResultSet == null) return null;

		return ((JSQLResultSet) currentResultSet).getMetaData();
	}

	/**
	 * Sets the parameter.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The InputStream
	 * @param length
	 *            the length of the InputStream
	 * @throws JSQLException
	 */
	public final void setAsciiStream(int parameterIndex, java.io.InputStream x, int length)
		throws JSQLException {
		// streamLength holds the length, and isAsciiStream tells this stream apart from character and
		// binary streams of the same type.
		ParameterValue param = getParamForType(parameterIndex, java.sql.Types.LONGVARCHAR);

		param.streamValue = x;
		param.streamLength = length;
		param.isAsciiStream = true; // signals ascii streams
	}

	/**
	 * Sets the BigDecimal stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The BigDecimal
	 * @throws JSQLException
	 */
	public final void setBigDecimal(int parameterIndex, BigDecimal x) throws JSQLException {
		ParameterValue param = getParamForType(parameterIndex, java.sql.Types.DECIMAL);

		param.decimalValue = x;
	}

	/**
	 * Sets the BinaryStream.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The InputStream
	 * @param length
	 *            The length of the InputStream
	 * @throws JSQLException
	 */
	public final void setBinaryStream(int parameterIndex, java.io.InputStream x, int length)
		throws JSQLException {
		// With a null stream only the type is set; no stream or length is stored.
		if (x == null) {
			getParamForType(parameterIndex, java.sql.Types.LONGVARBINARY);
		} else {
			ParameterValue param = getParamForType(parameterIndex, java.sql.Types.LONGVARBINARY);

			param.streamValue = x;
			param.streamLength = length;
		}
	}

	/**
	 * Sets the boolean stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The boolean stringValue
	 * @throws JSQLException
	 */
	public final void setBoolean(int parameterIndex, boolean x) throws JSQLException {
		ParameterValue param = getParamForType(parameterIndex, java.sql.Types.BIT);

		param.booleanValue = x;
	}

	/**
	 * Sets the byte stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The byte stringValue
	 * @throws JSQLException
	 */
	public final void setByte(int parameterIndex, byte x) throws JSQLException {
		// Stored unsigned: negative bytes are offset by 256

		if (x < 0) {
			// For example, -1 is stored as 255 and -128 as 128.
			getParamForType(parameterIndex, java.sql.Types.TINYINT).integerValue = (256 + (int) x);
		} else {
			getParamForType(parameterIndex, java.sql.Types.TINYINT).integerValue = (int) x;
		}
	}

	/**
	 * Sets the byte array stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The byte array
	 * @throws JSQLException
	 */
	public final void setBytes(int parameterIndex, byte x[]) throws JSQLException {
		ParameterValue param = getParamForType(parameterIndex, java.sql.Types.BINARY);

		param.bytesValue = x;
	}

	/**
	 * Sets the double stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The double stringValue
	 * @throws JSQLException
	 */
	public final void setDouble(int parameterIndex, double x) throws JSQLException {
		getParamForType(parameterIndex, java.sql.Types.DOUBLE).doubleValue = x;
	}

	/**
	 * Sets the float stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The float stringValue
	 * @throws JSQLException
	 */
	public final void setFloat(int parameterIndex, float x) throws JSQLException {
		getParamForType(parameterIndex, java.sql.Types.FLOAT).floatValue = x;
	}

	/**
	 * Sets the int stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The int stringValue
	 * @throws JSQLException
	 */
	public final void setInt(int parameterIndex, int x) throws JSQLException {
		// Int values are kept in integerValue. setShort uses the same field under INTEGER.
		getParamForType(parameterIndex, java.sql.Types.INTEGER).integerValue = x;
	}

	/**
	 * Sets the long stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The long stringValue
	 * @throws JSQLException
	 */
	public final void setLong(int parameterIndex, long x) throws JSQLException {
		getParamForType(parameterIndex, java.sql.Types.BIGINT).longValue = x;
	}

	/**
	 * Sets a Null
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param sqlType
	 *            The sqlType
	 * @throws JSQLException
	 */
	public final void setNull(int parameterIndex, int sqlType) throws JSQLException {
		// A mapped type of 0 means untyped and is sent as CHAR. clearValues drops any value set
		// earlier.
		sqlType = DataTypes.mapJdbcType(sqlType);

		if (sqlType == 0) { // Untyped param
			sqlType = java.sql.Types.CHAR;
		}

		getParamForType(parameterIndex, sqlType).clearValues();

	}

	/**
	 * Sets the object.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The object stringValue
	 * @exception JSQLException
	 */
	public final void setObject(int parameterIndex, Object x) throws JSQLException {
		// The order of the checks matters. Timestamp, java.sql.Date and Time all extend
		// java.util.Date, so they must be tested before the java.util.Date branch below.
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.CHAR);
			return;
		}

		if (x instanceof String) {
			setString(parameterIndex, (String) x);

			return;
		}

		if (x instanceof Integer) {
			setInt(parameterIndex, ((Integer) x).intValue());

			return;
		}

		if (x instanceof java.sql.Timestamp) {
			setTimestamp(parameterIndex, (java.sql.Timestamp) x);

			return;
		}

		if (x instanceof java.sql.Date) {
			setDate(parameterIndex, (java.sql.Date) x);

			return;
		}

		if (x instanceof java.sql.Time) {
			setTime(parameterIndex, (java.sql.Time) x);

			return;
		}

		// Any other java.util.Date is sent as a date; setDateValue rebuilds it from year, month
		// and day, so the time of day is lost.
		if (x instanceof java.util.Date) {
			// cast down.
			long time = ((java.util.Date) x).getTime();
			java.sql.Date sqldate = new java.sql.Date(time);

			setDate(parameterIndex, sqldate);

			return;
		}

		if (x instanceof Float) {
			// Float
			setFloat(parameterIndex, ((Float) x).floatValue());

			return;
		}

		if (x instanceof BigDecimal) {
			// BigDecimal
			setBigDecimal(parameterIndex, (BigDecimal) x);

			return;
		}

		if (x instanceof byte[]) {
			// byte[]
			setBytes(parameterIndex, (byte[]) x);

			return;
		}

		if (x instanceof Byte) {
			// Byte
			setByte(parameterIndex, ((Byte) x).byteValue());

			return;
		}

		if (x instanceof Long) {
			// Long
			setLong(parameterIndex, ((Long) x).longValue());

			return;
		}

		if (x instanceof Double) {
			// Double
			setDouble(parameterIndex, ((Double) x).doubleValue());

			return;
		}

		if (x instanceof Short) {
			setShort(parameterIndex, ((Short) x).shortValue());

			return;
		}

		if (x instanceof java.sql.Time) {
			setTime(parameterIndex, (java.sql.Time) x);

			return;
		}

		if (x instanceof Boolean) {
			setBoolean(parameterIndex, ((Boolean) x).booleanValue());

			return;
		}

		if (x instanceof InputStream) {
			InputStream is = (InputStream) x;

			try {
				// The length is whatever available() reports at this moment, not necessarily the
				// full stream.
				setBinaryStream(parameterIndex, is, is.available());

				return;
			} catch (java.io.IOException e) {
				JSQLException.raise(connection, this,e.toString(), null, false);
			}
		}

		// Try java seriaisation

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			// Anything not matched above is sent as Java-serialized bytes. If serialization throws
			// an IOException, for example NotSerializableException, its toString() is sent as a
			// string instead.
			ObjectOutputStream oos = new ObjectOutputStream(os);

			oos.writeObject(x);
			setBytes(parameterIndex, os.toByteArray());
		} catch (java.io.IOException e) {
			setString(parameterIndex, x.toString());
		}
	}

	/**
	 * Sets the object and target SQL type
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Object value
	 * @param targetSqlType
	 *            The target SQL Type
	 * @exception JSQLException
	 */
	public final void setObject(int parameterIndex, Object x, int targetSqlType) throws JSQLException {
		// Ignore targetSqlType
		setObject(parameterIndex, x);

	}

	/**
	 * Sets the object and target SQL type
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Object value
	 * @param targetSqlType
	 *            The target SQL Type
	 * @param scale
	 *            The scale
	 * @exception JSQLException
	 */
	public final void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
		throws JSQLException {
		// Ignore targetSqlType
		setObject(parameterIndex, x);
	}

	/**
	 * Sets the short stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The short value
	 * @throws JSQLException
	 */
	public final void setShort(int parameterIndex, short x) throws JSQLException {
		getParamForType(parameterIndex, java.sql.Types.INTEGER).integerValue = x;
	}

	/**
	 * Sets the string stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The String value
	 * @throws JSQLException
	 */
	public final void setString(int parameterIndex, String x) throws JSQLException {
		getParamForType(parameterIndex, java.sql.Types.CHAR).stringValue = x;
	}

	/**
	 * Sets the time stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Time stringValue
	 * @param cal
	 *            Calendar
	 * @throws JSQLException
	 */
	public final void setTimeValue(int parameterIndex, java.sql.Time x, Calendar cal)
		throws JSQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.TIME);
		} else {
			ParameterValue param = getParamForType(parameterIndex, java.sql.Types.TIME);

			// Keeps milliseconds and the caller's calendar, which may be null.
			param.dateValue = x.getTime();
			param.calendarValue = cal;
		}
	}

	/**
	 * Sets the time stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Time stringValue
	 * @throws JSQLException
	 */
	public final void setTime(int parameterIndex, java.sql.Time x) throws JSQLException {
		setTimeValue(parameterIndex, x, null);
	}

	/**
	 * Sets the timestamp stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param t
	 *            The timestamp stringValue
	 * @param cal
	 *            Calendar
	 * @throws JSQLException
	 */
	public final void setTimestampValue(int parameterIndex, java.sql.Timestamp t, Calendar cal)
		throws JSQLException {
		if (t == null) {
			setNull(parameterIndex, java.sql.Types.TIMESTAMP);
		} else {
			long localVal = t.getTime();

			// Add the milliseconds held in the nanos for Java versions up to 1.3

			if (DataTypes.javaVersion.startsWith("1.") && DataTypes.javaVersion.charAt(2) <= '3') {
				// charAt(2) reads the minor digit, so "1.3" gives '3'; "17.0" has no such digit. For example, nanos of
				// 123456789 add 123 ms.
				localVal = localVal + (t.getNanos() / 1000000);
			}

			ParameterValue param = getParamForType(parameterIndex, java.sql.Types.TIMESTAMP);

			param.dateValue = localVal;
			param.calendarValue = cal;
		}
	}

	/**
	 * Sets the timestamp stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param t
	 *            The timestamp stringValue
	 * @throws JSQLException
	 */
	public final void setTimestamp(int parameterIndex, java.sql.Timestamp t) throws JSQLException {
		setTimestampValue(parameterIndex, t, null);
	}

	/**
	 * Sets the date stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Date value
	 * @param cal
	 *            Calendar
	 * @throws JSQLException
	 */
	public final void setDateValue(int parameterIndex, java.sql.Date x, Calendar cal)
		throws JSQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.DATE);
		} else {
			// Rebuilt from year, month and day through the deprecated accessors, giving local
			// midnight of that day with any time part of x dropped. With a calendar, the day is the
			// one x falls on in the calendar's time zone.
			java.util.Date t = new java.sql.Date(x.getYear(), x.getMonth(), x.getDate());
			if (cal != null) {
				Calendar c = (Calendar) cal.clone();
				c.setTime(x);
				t = new java.sql.Date(c.get(Calendar.YEAR) - 1900, c.get(Calendar.MONTH), c.get(Calendar.DATE));
			}

			getParamForType(parameterIndex, java.sql.Types.DATE).dateValue = t.getTime();
		}
	}

	/**
	 * Sets the date stringValue.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Date value
	 * @throws JSQLException
	 */
	public final void setDate(int parameterIndex, java.sql.Date x) throws JSQLException {
		setDateValue(parameterIndex, x, null);
	}

	/**
	 * @deprecated
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The unicode stream.
	 * @param length
	 *            The length.
	 * @throws JSQLException
	 */
	public final void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)
		throws JSQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.CHAR);
		} else {
			// The reader decodes the bytes with the platform default charset.
			setCharacterStream(parameterIndex, new InputStreamReader(x), length);
		}
	}

	/**
	 * Add the parameters to the batch.
	 * 
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void addBatch() throws JSQLException {
		if (batchList == null) {
			batchList = new ArrayList();
		}

		// Copy the current set of parameters!!

		int pCount = parameters.length;
		// Each parameter is copied, so values set after this call do not change rows already
		// queued. Rows run in the order they were added.
		ParameterValue[] newParams = new ParameterValue[pCount];

		for (int p = 0; p < pCount; p++) {
			newParams[p] = parameters[p].copy();
		}

		batchList.add(newParams);
	}

	/**
	 * Sets a character steam.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param reader
	 *            The reader
	 * @param length
	 *            Thne length
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setCharacterStream(int parameterIndex, java.io.Reader reader, int length)
		throws JSQLException {
		if (reader == null) {
			setNull(parameterIndex, java.sql.Types.LONGVARCHAR);
		} else {
			ParameterValue param = getParamForType(parameterIndex, java.sql.Types.LONGVARCHAR);
			
			param.readerValue = reader;
			param.streamLength = length;
		}
	}

	/**
	 * Sets a ref. Not supported.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            the Ref
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setRef(int parameterIndex, Ref x) throws JSQLException {
		this.notSupported();
	}

	/**
	 * Sets a Blob.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            the blob
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setBlob(int parameterIndex, Blob x) throws JSQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.LONGVARBINARY);
		} else {
			try {
				// The blob length is narrowed to int before it is passed on as the stream length.
				setBinaryStream(parameterIndex, x.getBinaryStream(), (int) x.length());
			} catch (java.sql.SQLException e) {
				JSQLException.raise(connection, this, e.toString(), null, false);
			}
		}
	}

	/**
	 * Sets a CLOB
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The CLOB
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setClob(int parameterIndex, Clob x) throws JSQLException {
		if (x == null) {
			setNull(parameterIndex, java.sql.Types.LONGVARCHAR);
		} else {
			try {
				setCharacterStream(parameterIndex, x.getCharacterStream(), (int) x.length());
			} catch (java.sql.SQLException e) {
				JSQLException.raise(connection,this, e.toString(), null, false);
			}
		}
	}

	/**
	 * Sets an Array. Not supported -throws Unsupported exception.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Array
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setArray(int parameterIndex, Array x) throws JSQLException {
		this.notSupported();
	}

	/**
	 * Sets a Date using Calendar
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The SQL Date
	 * @param cal
	 *            The Calendar
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
		throws JSQLException {
		this.setDateValue(parameterIndex, x, cal);
	}

	/**
	 * Sets a Time using Calendar
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The Time
	 * @param cal
	 *            The Calendar
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setTime(int parameterIndex, java.sql.Time x, Calendar cal)
		throws JSQLException {
		this.setTimeValue(parameterIndex, x, cal);
	}

	/**
	 * Sets a Timestamp using Calendar.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The timestamp
	 * @param cal
	 *            The Calendar
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal)
		throws JSQLException {
		this.setTimestampValue(parameterIndex, x, cal);
	}

	/**
	 * Sets a Null.
	 * 
	 * @param parameterIndex
	 *            The paramter index, starting at 1
	 * @param sqlType
	 *            The SqlType
	 * @param parameterName
	 *            The parameter Name
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setNull(int parameterIndex, int sqlType, String parameterName)
		throws JSQLException {
		// parameterName is ignored; only the index selects the parameter.
		this.setNull(parameterIndex, sqlType);
	}

	/**
	 * Get the parameter meta data
	 * 
	 * @return The metadata
	 */
	public final java.sql.ParameterMetaData getParameterMetaData() throws JSQLException {
		// Built anew from lastSql on every call.
		return new JSQLParameterMetaData(this,lastSql);
	}

	/**
	 * Sets a url param. Not supported -throws Unsupported Feature exception.
	 * 
	 * @param parameterIndex
	 *            The parameterIndex
	 * @param x
	 *            The url
	 * @throws JSQLException
	 *             Exception Condition
	 */
	public final void setURL(int parameterIndex, java.net.URL x) throws JSQLException {
		throw DataTypes.unsupportedFeature("setURL");
	}

	// JDBC 4 setters: national character values go as the driver's strings do, long lengths are
	// narrowed to int, and a stream without a length is not supported.

	public final void setNString(int parameterIndex, String value) throws JSQLException {
		setString(parameterIndex, value);
	}

	public final void setNCharacterStream(int parameterIndex, java.io.Reader value, long length) throws JSQLException {
		setCharacterStream(parameterIndex, value, DataTypes.streamLength(length));
	}

	public final void setNCharacterStream(int parameterIndex, java.io.Reader value) throws JSQLException {
		setCharacterStream(parameterIndex, value);
	}

	public final void setNClob(int parameterIndex, java.sql.NClob value) throws JSQLException {
		setClob(parameterIndex, value);
	}

	public final void setNClob(int parameterIndex, java.io.Reader reader, long length) throws JSQLException {
		setCharacterStream(parameterIndex, reader, DataTypes.streamLength(length));
	}

	public final void setNClob(int parameterIndex, java.io.Reader reader) throws JSQLException {
		setCharacterStream(parameterIndex, reader);
	}

	public final void setClob(int parameterIndex, java.io.Reader reader, long length) throws JSQLException {
		setCharacterStream(parameterIndex, reader, DataTypes.streamLength(length));
	}

	public final void setClob(int parameterIndex, java.io.Reader reader) throws JSQLException {
		setCharacterStream(parameterIndex, reader);
	}

	public final void setBlob(int parameterIndex, InputStream inputStream, long length) throws JSQLException {
		setBinaryStream(parameterIndex, inputStream, DataTypes.streamLength(length));
	}

	public final void setBlob(int parameterIndex, InputStream inputStream) throws JSQLException {
		setBinaryStream(parameterIndex, inputStream);
	}

	public final void setAsciiStream(int parameterIndex, InputStream x, long length) throws JSQLException {
		setAsciiStream(parameterIndex, x, DataTypes.streamLength(length));
	}

	public final void setBinaryStream(int parameterIndex, InputStream x, long length) throws JSQLException {
		setBinaryStream(parameterIndex, x, DataTypes.streamLength(length));
	}

	public final void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws JSQLException {
		setCharacterStream(parameterIndex, reader, DataTypes.streamLength(length));
	}

	public final void setAsciiStream(int parameterIndex, InputStream x) throws JSQLException {
		throw DataTypes.unsupportedFeature("A stream without a length");
	}

	public final void setBinaryStream(int parameterIndex, InputStream x) throws JSQLException {
		throw DataTypes.unsupportedFeature("A stream without a length");
	}

	public final void setCharacterStream(int parameterIndex, java.io.Reader reader) throws JSQLException {
		throw DataTypes.unsupportedFeature("A stream without a length");
	}

	public final void setRowId(int parameterIndex, java.sql.RowId x) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public final void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}
}
