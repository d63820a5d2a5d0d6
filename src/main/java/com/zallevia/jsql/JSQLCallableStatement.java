/*
 * Runs stored procedure calls for JDBC's CallableStatement on one of two paths, which the
 * constructor chooses once. When the call text names a procedure followed only by parameter
 * markers, procName is set, and each execute method sends an RPC request holding the name and the
 * bound parameters. Otherwise procName stays null, and the call is rewritten into lastSql for the
 * superclass to run as plain SQL. Output values are read on demand: when executing is false,
 * outputColumnIndex calls readOutputParams, and parseReturnValues turns the returned values into a
 * single row that the inherited getColumnValue reads. Named methods map names to indexes through
 * findParamIndex, which queries the server once and caches the list.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public final class JSQLCallableStatement extends JSQLPreparedStatement implements CallableStatement {

	/**
	 * Name sent in RPC requests. Null selects the text path, where lastSql carries the rewritten
	 * call instead. Only the constructor sets it, from parseProcName.
	 */
	public String procName;
	/**
	 * True when the call text opens with '?' after any '{' and spaces, as in "{? = call p(?)}".
	 * Then slot 0 of parameters holds the return status, and named indexes shift up by one.
	 */
	public boolean hasParamMarkers;
	/**
	 * Parameter names from the server, in result order. Filled on the first named lookup and
	 * reused after that.
	 */
	private ArrayList paramNames;
	private String ownerName=null;
	private char[] paramBuffer;
	/**
	 * Offset in the inherited buffer where parseReturnValues starts reading; copied from
	 * retStatIndex.
	 */
	private int bufferPos;

	public JSQLCallableStatement(JSQLConnection con, DBComms comms, String sql, int resultSetType, int resultSetConcurrency, String codePage, int tdsVersion, boolean asciiStringParameters) throws JSQLException {
		super(con, comms, sql, resultSetType, resultSetConcurrency, codePage, false,false, tdsVersion, asciiStringParameters, true);
		// Sizes the parameter slots from the markers counted in lastSql as the superclass left it.
		// This count sets the valid index range that registerOutParameter checks.
		allocateParams(ParameterUtils.countParameters(connection, lastSql));
		cursorMode = 2;

		int idx1=0, len=lastSql.length();
		char c = 0;
		hasParamMarkers = false;
		// Skips leading '{' and spaces. If the first other character is '?', the call returns a
		// status into slot 0; for "{? = call p(?)}" the scan stops at that '?'.
		while (idx1 < len) {
			c = lastSql.charAt(idx1);
			if (c != '{' && c != ' ')
				break;
			idx1++;
		}
		if (c == '?')
			hasParamMarkers = true;

		procName = parseProcName(sql);
		// A name followed only by markers selects the RPC path. lastSql is cleared because the
		// execute methods send procName and the parameters rather than text.
		if (procName != null) {
			lastSql=null;
			return;
		}
		// procName is returned null so same sql is reused
		idx1 = indexOfCall(sql);
		// Text-path example: "{call sp_help(myTable)}" fails parseProcName because "myTable"
		// follows the '(' sign. lastSql becomes " sp_help(myTable)}", then " sp_help myTable)}",
		// then "execute  sp_help myTable)}", and after trimming and stripping it ends as "execute
		// sp_help myTable".
		if (idx1 >= 0) {
			lastSql = sql.substring(idx1+4);
		}
		else {
			lastSql = sql;
		}

		// Only the first '(' turns into a space, so "p(a, b)" becomes "p a, b)" before the closing
		// ')' is stripped below.
		int idx2 = lastSql.indexOf('(');
		if (idx2 >= 0) {
			lastSql = lastSql.substring(0,idx2) + " " + lastSql.substring(idx2+1);
		}
		// "execute" is added only when a call keyword was found. Text without one runs as given,
		// apart from the '(' and bracket edits.
		if (idx1 >= 0) {
			lastSql = "execute "+lastSql;
		}
		lastSql = lastSql.trim();
		len = lastSql.length();
		// Strips one trailing '}' and then one trailing ')', in that order, because the escape
		// closes after the argument list.
		if (lastSql.charAt(len-1) == '}')
			lastSql  = lastSql.substring(0,len-1).trim();
		len = lastSql.length();
		if (lastSql.charAt(len-1) == ')')
			lastSql  = lastSql.substring(0,len-1).trim();
	}


	/** checkStaticParams() is called for statements with embedded parameters such as
	execute sp_help myTable
	*/
    public final void checkStaticParams() throws JSQLException {
		// isOutput marks a slot registered for output. Text-path calls cannot return those
		// values, so any such slot raises, except the return status in slot 0.
		int l = parameters.length;
		for (int i=0; i<l; i++) {
			// Slots that were never set or registered are null and are passed over.
			if (parameters[i] == null) continue;
			if (hasParamMarkers && i == 0) continue; // skip this.
			if (parameters[i].isOutput)
				JSQLException.raise(connection, this,
				"Stored procedures called with static parameters cannot return output parameter values, please use CallableStatement.setXXX() to set the values of all input parameters", null, false);
		}
	}

	/**
	 * The text path checks output registrations and then runs lastSql through the superclass. The
	 * RPC path writes the name length (two bytes when tdsVersion is 112 or more, one byte below
	 * that), the name, two zero bytes and the parameters, then runs the request as an RPC and
	 * returns its count.
	 */
	public final int executeUpdate() throws JSQLException {
		if (procName == null) {
			checkStaticParams();
			return super.executeUpdate();
		}

		// else we send an RPC
		JSQLStatement src=this;
		if (tdsVersion >= 112) {
			writeShort((short)procName.length());
		}
		else writeByte((byte)procName.length());
		writeString(procName);
		writeByte((byte)0);
		writeByte((byte)0);
		sendParams(parameters, null);

		int res = src.runUpdate(DBComms.TYPE_RPC);
		return res;
	}

	public final ResultSet executeQuery() throws JSQLException {
		// Only when maxRows is positive, the row limit is set before execution and set back to 0
		// afterwards, also when the execution fails, through another statement of the connection.
		if (maxRows > 0) setRowCountLimit(maxRows);
		ResultSet res = null;
		try {
			if (procName == null) {
				checkStaticParams();
				res = super.executeQuery();
			}
			else {
				// Same RPC request layout as executeUpdate; only the way the response is consumed
				// differs.
				JSQLStatement src=this;
				if (tdsVersion >= 112) {
					writeShort((short)procName.length());
				}
				else writeByte((byte)procName.length());
				writeString(procName);
				writeByte((byte)0);
				writeByte((byte)0);
				sendParams(parameters, null);
				res = src.runQuery(DBComms.TYPE_RPC);
			}
		}
		finally {
			if (maxRows > 0) {
				JSQLStatement stmt = (JSQLStatement)connection.createStatement();
				stmt.setRowCountLimit(0);
			}
		}

		return res;
	}

	/**
	 * Mirrors executeQuery, including the row limit set around the call, but returns the boolean
	 * reported by executeStatement or the superclass execute.
	 */
	public final boolean execute() throws JSQLException {
		if (maxRows > 0) setRowCountLimit(maxRows);
		boolean res;
		try {
			if (procName == null) {
				checkStaticParams();
				res = super.execute();
			}
			else {
				JSQLStatement src=this;
				if (tdsVersion >= 112) {
					writeShort((short)procName.length());
				}
				else writeByte((byte)procName.length());
				writeString(procName);
				writeByte((byte)0);
				writeByte((byte)0);
				sendParams(parameters, null);
				res = src.executeStatement(DBComms.TYPE_RPC);
			}
		}
		finally {
			if (maxRows > 0) {
				JSQLStatement stmt = (JSQLStatement)connection.createStatement();
				stmt.setRowCountLimit(0);
			}
		}

		return res;
	}

	//================== CallableStatement interface ================

    public void registerOutParameter(int parameterIndex, int sqlType) throws JSQLException {
		// Converts the 1-based index to a slot. An index outside 1..parameters.length is raised
		// with SQLState 07009. A slot not yet set gets a new ParameterValue.
		int idx = parameterIndex-1;
		if (idx < 0 || idx >= parameters.length)
			JSQLException.raise(connection, this, "Invalid parameter index:"+(idx+1)+" Valid range is 1 to "+parameters.length, "07009", false);
		boolean existing=true;
		if (parameters[idx] == null) {
			parameters[idx] =  new ParameterValue();
			existing=false;
		}
		// CHAR becomes VARCHAR for every slot. The further mapping below runs only for a slot that
		// already existed, such as one a setter filled; a new slot keeps the requested type. Long
		// binary and blob types become VARBINARY, and long text, clob and object-like types become
		// VARCHAR.
		if (sqlType==Types.CHAR) sqlType = Types.VARCHAR;
		if (existing) {

			sqlType = DataTypes.mapJdbcType(sqlType);

			if (sqlType == Types.LONGVARBINARY || sqlType == Types.BLOB) sqlType = Types.VARBINARY;
			if (sqlType == Types.LONGVARCHAR || sqlType == Types.CLOB) sqlType = Types.VARCHAR;

			if (sqlType == Types.JAVA_OBJECT || sqlType == Types.OTHER || sqlType == Types.REF || sqlType == Types.STRUCT)
				sqlType = Types.VARCHAR;

		}
		if (hasParamMarkers && idx==0) // slot 0 holds the return status
			parameters[idx].type = ParameterValue.UNKNOWN_TYPE;
		else  parameters[idx].type = sqlType;
		// isOutput is the output-registration flag read by checkStaticParams, readOutputParams
		// and outputColumnIndex.
		parameters[idx].isOutput = true;
	}

	private final void readOutputParams() throws JSQLException {
		int tot=0, i=0;
		byte b=0;

		// If retStatIndex is still negative, the reader moves to the last result and drains the
		// rest until getMoreResults is false and getUpdateCount is -1. retStatIndex is checked
		// again after that.
		if (retStatIndex < 0) {
			positionAtLast();
			while (getMoreResults() || getUpdateCount() != -1) {}
		}

		if (retStatIndex < 0) {
			JSQLException.raise(connection, this, "No TDS_RET_STATUS found for stored procedure output params", null, true);
		}

		// Parsing starts at that offset. If a token there is neither a return status nor a return
		// value, parseReturnValues raises.
		bufferPos = retStatIndex;

		// now, present the value as a single row
		b = buffer[bufferPos]; // TDS_RET_STATUS

		// Sets each registered slot's outputIndex to its 0-based output column. With slots 1
		// and 3 registered, they get 0 and 1, and tot is 2.
		for (i=0; i<parameters.length; i++) {
			if (parameters[i].isOutput) {
				parameters[i].outputIndex = tot;
				tot++;
			}
		} // end for

		// columnInfo is replaced by a list of tot columns. The row buffers are sized to match,
		// then filled from the response.
		columnInfo = new ColumnList(tot);
		allocateRowBuffers(tot);

		parseReturnValues(tot);

		// Row 0 becomes current and executing is set, so outputColumnIndex does not parse the
		// values again on later getter calls.
		currentRow = 0;
		executing = true;
	}

	/**
	 * Maps a 1-based parameter index to the 1-based column of the output row, reading output
	 * values on first use. A slot whose outputIndex is 1 maps to column 2.
	 */
	protected final int outputColumnIndex(int idx) throws JSQLException {
		if (parameters==null || idx < 0 || idx > parameters.length) {
			JSQLException.raise(connection, this, "Index "+idx+" invalid for output parameter", "07009", false);
		}

		// A slot that was set but never registered is rejected here with SQLState 07009.
		if (parameters[idx-1].isOutput == false) {
			JSQLException.raise(connection, this, "Output parameter "+idx+" was not registered for output", "07009", true);
		}
		if (executing == false)
			readOutputParams();
		return (parameters[idx-1].outputIndex+1);
	}


	/**
	 * Walks the tokens from bufferPos. For each of expectedCount output columns it records the
	 * type in columnInfo and the offset, length and null flag in the row buffers, without copying
	 * value bytes. Columns are filled in the order the tokens arrive.
	 */
	public final void parseReturnValues(int expectedCount) throws JSQLException {
		int i, colLen=0, sizeClass, nativeType, nameLength=0, shpos=0, paramStatus=0;
		byte b, status=0;

		int pos = bufferPos;
		i = 0;
		while (i < expectedCount) {
			status = buffer[pos++];
			// One info token may sit before a value. Its length is two little-endian bytes, so
			// 0x05 0x01 means 261 and pos moves 263 bytes past the length start. A second info
			// token in a row counts as unexpected.
			if (status == DBComms.TOKEN_INFO) { // skip a length-prefixed token
				pos += 2 + (0xFF & buffer[pos]) + ((0xFF & buffer[pos+1]) << 8);
				status = buffer[pos++];
			}
			// Any other token means fewer values came back than were registered; i is the count
			// parsed so far.
			if (status != DBComms.TOKEN_RETURNSTATUS && status != DBComms.TOKEN_RETURNVALUE) {
				// not expecting some other return
				JSQLException.raise(connection, this, "Insufficient output values returned from stored procedure:"+procName+" , expected:"+expectedCount+" received:"+i, null, false);
			}
			// Without markers no slot was reserved for the status, so i steps back and the i++
			// below leaves the column count unchanged. With markers the status fills the current
			// column as a 4-byte INTN starting at pos. Either way its four bytes are skipped.
			if (status == DBComms.TOKEN_RETURNSTATUS) { // got return val
				if (!hasParamMarkers) {
					i--;
				}
				else {
					columnLengths[i] = 4;
					nullFlags[i]=false;
					columnOffsets[i] = pos;
					columnInfo.columns[i] = new ColumnDescription("FromOutParam", NativeTypeMap.NATIVE_INTN, 0, 0, 0, (byte)0, (byte)0, (byte)0, (byte)0);
				}
				pos = pos + 4;
			}
			else {
				// Steps over two bytes, a name of nameLength bytes led by its length byte, the byte read
				// into paramStatus, and four more bytes, to reach the type byte.
				pos = pos + 2;
				nameLength = 0xFF & buffer[pos];
				pos = pos + 1;
				pos = pos + nameLength;
				paramStatus = 0xFF & buffer[pos];
				pos = pos + 1;

				pos = pos + 4;

				nativeType = 0xFF & buffer[pos];
				pos = pos + 1;

				// Below version 112 the type byte is normalized before the type lookups that
				// follow.
				if (tdsVersion < 112)
					nativeType = NativeTypeMap.normalizeNativeType(nativeType);
				columnInfo.columns[i] = new ColumnDescription("FromOutParam", nativeType, 0, 0, 0, (byte)0, (byte)0, (byte)0, (byte)0);
				// Text, image and ntext values carry one flag byte. Zero marks a null with no
				// data; any other value is followed by 0x18 (24) bytes that are skipped before the
				// length.
				if (nativeType == NativeTypeMap.NATIVE_TEXT || nativeType == NativeTypeMap.NATIVE_IMAGE || nativeType == NativeTypeMap.NATIVE_NTEXT) {
					pos = pos + 1;
					if ((0xFF & buffer[pos-1]) == 0) { // NULL value
						columnLengths[i] = 0;
						nullFlags[i] = true;
						columnOffsets[i] = pos;
						i++;
						continue;
					}
					pos = pos + 0x18;
				}
				colLen = 0;
				sizeClass = 0;

				// Fixed-length types take their size from the type. Others read a length field
				// whose width is the size class.
				if (NativeTypeMap.isFixedLength(connection, nativeType, tdsVersion)) {
					colLen = NativeTypeMap.getFixedLength(nativeType);
				}

				// stays true while every length byte is 0xFF
				boolean allBytesFF = true;

				if (colLen == 0) {
					sizeClass = NativeTypeMap.getSizeClass(nativeType, tdsVersion);
					// A 1-byte length comes after one skipped byte. For decimal, numeric or a
					// special pair, precision and scale bytes come first.
					if (sizeClass==1) {
						pos = pos + 1;
						if (nativeType==NativeTypeMap.NATIVE_DECIMAL || nativeType==NativeTypeMap.NATIVE_NUMERIC || DataTypes.isSpecialTypePair(nativeType,sizeClass)) {
							// precision and scale follow
							columnInfo.columns[i].precision = 0xFF & buffer[pos++];
							columnInfo.columns[i].scale = 0xFF & buffer[pos++];
						}
						colLen = 0xFF & buffer[pos++];
					}
					else {
						shpos = 0;

						// For wider classes, sizeClass bytes are skipped, plus five more from
						// version 113 for char and nchar kinds. The length is then read
						// little-endian: with sizeClass 2, bytes 0x10 0x00 give 16.
						pos += sizeClass;

						if (tdsVersion >= 113 && (nativeType==NativeTypeMap.NATIVE_CHAR || nativeType==NativeTypeMap.NATIVE_VARCHAR
							|| nativeType==NativeTypeMap.NATIVE_NCHAR || nativeType==NativeTypeMap.NATIVE_NVARCHAR)) {
							pos += 5; // skip collate
						}
						for (int p=0;p<sizeClass;p++) {
							b = buffer[pos++];
							if (b != (byte)0xFF) allBytesFF = false;
							colLen = colLen | ((0xFF&b) << shpos);
							shpos += 8;
						}
					}
				} // if (colLen==0)
				// The row buffers record where the value sits and how long it is; pos is then
				// moved past it.
				columnLengths[i] = colLen;
				columnOffsets[i] = pos;
				nullFlags[i] = false;
				// Null rules: below version 112, a zero length is null. From 112, a 2-byte length
				// of 0xFFFF is null and is reset to 0, so pos does not jump 65535 bytes. A 4-byte
				// length never marks null here. Other classes, fixed-length ones included, are
				// null at length zero.
				if (tdsVersion < 112) {
					if (colLen==0) nullFlags[i]=true;
				}
				else {
					if (sizeClass == 2) {
						if (allBytesFF) {
							nullFlags[i] = true;
							colLen=0;
						}
					}
					else if (sizeClass != 4) {
						if (colLen==0) nullFlags[i]=true;
					}
				}
				pos += colLen;

			}
			i++;
		} // end while
	}

	/**
	 * The type name is not used; registration works as in the two-argument form.
	 */
	public void registerOutParameter(int idx, int type, String name) throws JSQLException {
		registerOutParameter(idx, type);
	}

	/**
	 * Registers the slot, then stores the scale on it. Registration has created the slot if it was
	 * empty.
	 */
	public void registerOutParameter(int idx, int type, int scale) throws JSQLException {
		registerOutParameter(idx, type);
		parameters[idx-1].scale = scale;
	}

	/**
	 * Tries "call ", "CALL " and "Call " in turn; the next spelling is tried when the previous one
	 * gives -1 or 0. Other letter cases are not found.
	 */
	private final int indexOfCall(String sql) {
		int idx1 = sql.indexOf("call ");
		if (idx1 <= 0) idx1 = sql.indexOf("CALL ");
		if (idx1 <= 0) idx1 = sql.indexOf("Call ");
		return idx1;
	}

	/**
	 * Returns the procedure name only when everything after it is spaces, '?', parentheses, commas
	 * or braces. Literal arguments give null, which keeps the text path. For "{? = call myproc(?,
	 * ?)}" it returns "myproc".
	 */
	private final String parseProcName(String sql) throws JSQLException {
		int idx1 = indexOfCall(sql);
		if (idx1 < 0) return null;
		idx1 += 4;
		char c;
		for (int i=idx1; i<sql.length(); i++) {
			c = sql.charAt(i);
			if (c != ' ') { idx1 = i; break; }
		}
		// The name ends at the first '(' after it; failing that, at the first space, then the
		// first '}'.
		int idx2 = sql.indexOf('(', idx1);
		if (idx2 <= 0) {
			idx2 = sql.indexOf(' ', idx1);
			if (idx2 <= 0) idx2 = sql.indexOf('}', idx1);
		}
		if (idx2 < 0) return null;
		int len = sql.length();
		for (int i=idx2; i<len; i++) {
			c = sql.charAt(i);
			if (c != ' ' && c!='?' && c!='(' && c!=')' && c!=',' && c!='{' && c!='}') return null;
		}
		return sql.substring(idx1, idx2).trim();
	}



     //----------------------------------------------------------------------
    // Parameter retrieval

	public int getInt(int index) throws JSQLException {
		// A null object returns the inherited lastNumeric value.
		Object o = getColumnValue(outputColumnIndex(index), Types.INTEGER);
		if (o == null) return lastNumeric;
		return((Integer)o).intValue();
	}

	public int getInt(String name) throws JSQLException {
		return getInt(findParamIndex(name));
	}


	public String getString(int index) throws JSQLException {
		Object o = getColumnValue(outputColumnIndex(index), Types.CHAR);
		if (o == null) return null;
		return (String)o;
	}

	public String getString(String name) throws JSQLException {
		return getString(findParamIndex(name));
	}

	public BigDecimal getBigDecimal(int index, int scale) throws JSQLException {
		return (BigDecimal)getColumnValue(outputColumnIndex(index), Types.DECIMAL);
	}

	public BigDecimal getBigDecimalByName(String name, int scale) throws JSQLException {
		return getBigDecimal(findParamIndex(name), scale);
	}

	public boolean getBoolean(int index) throws JSQLException {
		Object o = getColumnValue(outputColumnIndex(index), Types.BIT);
		if (o == null) return false;
		return ((Boolean)o).booleanValue();
	}

	public boolean getBoolean(String name) throws JSQLException {
		return getBoolean(findParamIndex(name));
	}

	public byte getByte(int index) throws JSQLException {
		// Narrows the int with a cast that keeps the low 8 bits, so 300 becomes 44.
		return (byte)getInt(index);
	}
	public byte getByte(String name) throws JSQLException {
		return getByte(findParamIndex(name));
	}

	public byte[] getBytes(int index) throws JSQLException {
		return (byte[])getColumnValue(outputColumnIndex(index), Types.BINARY);
	}
	public byte[] getBytes(String name) throws JSQLException {
		return getBytes(findParamIndex(name));
	}

	public Date getDate(int index) throws JSQLException {
		// Dates are built from the timestamp's milliseconds, so a null timestamp gives null.
		Timestamp ts = getTimestamp(index);
		if (ts==null) return null;
		return new Date(ts.getTime());
	}

	public Date getDate(String name) throws JSQLException {
		return getDate(findParamIndex(name));
	}


	public double getDouble(int index) throws JSQLException {
		Object o = getColumnValue(outputColumnIndex(index), Types.DOUBLE);
		if (o == null) return 0.0;
		return ((Double)o).doubleValue();
	}

	public double getDouble(String name) throws JSQLException {
		return getDouble(findParamIndex(name));
	}

	public float getFloat(int index) throws JSQLException {
		Object o = getColumnValue(outputColumnIndex(index), Types.FLOAT);
		if (o == null) return 0.0f;
		return ((Float)o).floatValue();
	}

	public float getFloat(String name) throws JSQLException {
		return getFloat(findParamIndex(name));
	}

	public long getLong(int index) throws JSQLException {
		Object o = getColumnValue(outputColumnIndex(index), Types.BIGINT);
		if (o == null) return 0l;
		return ((Long)o).longValue();
	}

	public long getLong(String name) throws JSQLException {
		return getLong(findParamIndex(name));
	}



	public Object getObject(int index) throws JSQLException {
		int columnId=outputColumnIndex(index);
		Object ret = getColumnValue(columnId, 0);
		if (ret==null) return null;
		// For a slot registered as BIGINT, the value is taken as a string and cut at the first
		// '.', so "42.0" becomes the Long 42.
		if (parameters[index-1].type == Types.BIGINT) {
			String s = ((String)ret);
			int i = s.indexOf('.');
			if (i >= 0) s = s.substring(0,i); // cut off decimal
			ret = new Long(s);
		}
		switch (columnInfo.columns[columnId-1].wireType) {
			case NativeTypeMap.NATIVE_TEXT:
			case NativeTypeMap.NATIVE_NTEXT:
			case NativeTypeMap.NATIVE_VARCHAR:
			case NativeTypeMap.NATIVE_CHAR:
			case NativeTypeMap.NATIVE_NVARCHAR:
			case NativeTypeMap.NATIVE_NCHAR: return ret;
			default: return ret;
		}
	}

	public Object getObject(String name) throws JSQLException {
		return getObject(findParamIndex(name));
	}

	public short getShort(int index) throws JSQLException {
		// Narrows the int with a cast that keeps the low 16 bits, so 70000 becomes 4464.
		return (short)getInt(index);
	}
	public short getShort(String name) throws JSQLException {
		return getShort(findParamIndex(name));
	}

	public Time getTime(int index) throws JSQLException {
		Timestamp ts = getTimestamp(index);
		if (ts==null) return null;
		return new Time(ts.getTime());
	}

	public Time getTime(String name) throws JSQLException {
		return getTime(findParamIndex(name));
	}

	public Timestamp getTimestamp(int index) throws JSQLException {
		return (Timestamp)getColumnValue(outputColumnIndex(index), Types.TIMESTAMP);
	}

	public Timestamp getTimestamp(String name) throws JSQLException {
		return getTimestamp(findParamIndex(name));
	}

	public boolean wasNull() throws JSQLException {
		return wasNull;
	}

	public BigDecimal getBigDecimal(int index) throws JSQLException {
		return (BigDecimal)getColumnValue(outputColumnIndex(index), Types.DECIMAL);
	}

	public BigDecimal getBigDecimal(String name) throws JSQLException {
		return getBigDecimal(findParamIndex(name));
	}

	public Date getDate(int index, Calendar cal) throws JSQLException {
		// The calendar is stored on the statement only for this call and set back to null
		// afterwards. The Time and Timestamp forms below do the same.
		calendar = cal;
		Date ret = getDate(index);
		calendar=null;
		return ret;
	}

	public Date getDate(String name, Calendar cal) throws JSQLException {
		return getDate(findParamIndex(name), cal);
	}

	public Time getTime(int index, Calendar cal) throws JSQLException {
		calendar = cal;
		Time ret = getTime(index);
		calendar=null;
		return ret;
	}

	public Time getTime(String name, Calendar cal) throws JSQLException {
		return getTime(findParamIndex(name), cal);
	}

	public Timestamp getTimestamp(int index, Calendar cal) throws JSQLException {
		calendar = cal;
		Timestamp ret = getTimestamp(index);
		calendar=null;
		return ret;
	}

	public Timestamp getTimestamp(String name, Calendar cal) throws JSQLException {
		return getTimestamp(findParamIndex(name), cal);
	}

	public Blob getBlob(int i) throws JSQLException {
		// Wraps the bytes that getBytes returns for the output value; getClob below wraps
		// getString's result the same way.
		return new JSQLBlob(connection, getBytes(i));
	}

	public Blob getBlob(String name) throws JSQLException {
		return getBlob(findParamIndex(name));
	}

	public Clob getClob(int i) throws JSQLException {
		return new JSQLClob(connection, getString(i));
	}

	public Clob getClob(String name) throws JSQLException {
		return getClob(findParamIndex(name));
	}

	public Object getObject(int i, Map map) throws JSQLException {
		notSupported();
		return null;
	}

	public Object getObject(String name, Map map) throws JSQLException {
		return getObject(findParamIndex(name), map);
	}

	public Ref getRef(int i) throws JSQLException {
		notSupported();
		return null;
	}

	public Ref getRef(String name) throws JSQLException {
		return getRef(findParamIndex(name));
	}

	public Array getArray(int i) throws JSQLException {
		notSupported();
		return null;
	}

	public Array getArray(String name) throws JSQLException {
		return getArray(findParamIndex(name));
	}

	/**
	 * Matches a name case-insensitively against the procedure's parameter list. The first call
	 * runs sp_sproc_columns for procName on a new statement and keeps column 4 of each row,
	 * trimmed, in paramNames; later calls reuse it. A failed query is raised with the SQLException
	 * text.
	 */
	private int findParamIndex(String name) throws JSQLException {
		// find index by querying db.
		if (paramNames==null) {
			try {
			Statement sstmt = connection.createStatement();
			ResultSet rs;
			rs = sstmt.executeQuery("exec sp_sproc_columns "+procName+", @ODBCVer=3");
			paramNames = new ArrayList();
			while (rs.next()) {
				String s = rs.getString(4);
				paramNames.add(s.trim());
			}
			}
			catch (SQLException see) {
				JSQLException.raise(connection, this, see.toString(), null, false);
			}
		}
		int size = 0;
		if (paramNames != null) size = paramNames.size();
		int i = 0;
		for (; i<size; i++) {
			if (((String)paramNames.get(i)).equalsIgnoreCase(name)) {
				break;
			}
		}
		// An unmatched name leaves i equal to size and is raised with 07009. A match returns i, or
		// i + 1 when markers reserve slot 0, so the third listed name gives 2, or 3 with markers.
		if (i >= size) {
			JSQLException.raise(connection, this, "Parameter "+name+" not defined for procedure "+procName, "07009", false);
		}

		// if has parameter markers than slot 0 is used
		if (hasParamMarkers) return i + 1;
		return i;

	}

    //----------------------------------------------------------------------
    // Set parameter methods

	public void setTimestamp(String pn, Timestamp v, Calendar cal) throws JSQLException {
		// Each named setter below resolves the name with findParamIndex, which may query the
		// server on first use, and then calls the inherited indexed setter.
		setTimestamp(findParamIndex(pn), v, cal);
	}

	public void setTime(String pn, Time v, Calendar cal) throws JSQLException {
		setTime(findParamIndex(pn), v, cal);
	}

	public void setDate(String pn, Date v, Calendar cal) throws JSQLException {
		setDate(findParamIndex(pn), v, cal);
	}

	public void setCharacterStream(String pn, Reader v, int len) throws JSQLException {
		setCharacterStream(findParamIndex(pn), v, len);
	}

	public void setObject(String pn, Object v) throws JSQLException {
		setObject(findParamIndex(pn), v);
	}

	public void setObject(String pn, Object v, int type) throws JSQLException {
		setObject(findParamIndex(pn), v, type);
	}

	public void setObject(String pn, Object v, int type, int scale) throws JSQLException {
		setObject(findParamIndex(pn), v, type, scale);
	}

	public void setBinaryStream(String pn, InputStream x, int len) throws JSQLException {
		setBinaryStream(findParamIndex(pn), x, len);
	}

	public void setAsciiStream(String pn, InputStream x, int len) throws JSQLException {
		setAsciiStream(findParamIndex(pn), x, len);
	}

	public void setTimestamp(String pn, Timestamp v) throws JSQLException {
		setTimestamp(findParamIndex(pn), v);
	}

	public void setDate(String pn, Date v) throws JSQLException {
		setDate(findParamIndex(pn), v);
	}

	public void setTime(String pn, Time v) throws JSQLException {
		setTime(findParamIndex(pn), v);
	}

	public void setBytes(String pn, byte[] v) throws JSQLException {
		setBytes(findParamIndex(pn), v);
	}

	public void setByte(String pn, byte v) throws JSQLException {
		setByte(findParamIndex(pn), v);
	}

	public void setString(String pn, String v) throws JSQLException {
		setString(findParamIndex(pn), v);
	}

	public void setBigDecimal(String pn, BigDecimal v) throws JSQLException {
		setBigDecimal(findParamIndex(pn), v);
	}

	public void setDouble(String pn, double v) throws JSQLException {
		setDouble(findParamIndex(pn), v);
	}

	public void setFloat(String pn, float v) throws JSQLException {
		setFloat(findParamIndex(pn), v);
	}

	public void setInt(String pn, int v) throws JSQLException {
		setInt(findParamIndex(pn), v);
	}

	public void setLong(String pn, long v) throws JSQLException {
		setLong(findParamIndex(pn), v);
	}

	public void setShort(String pn, short v) throws JSQLException {
		setShort(findParamIndex(pn), v);
	}

	public void setBoolean(String pn, boolean v) throws JSQLException {
		setBoolean(findParamIndex(pn), v);
	}

	public void setNull(String pn, int type) throws JSQLException {
		setNull(findParamIndex(pn), type);
	}

	public void setNull(String pn, int type, String typeName) throws JSQLException {
		// typeName is not passed on.
		setNull(findParamIndex(pn), type);
	}

	public void setURL(String pn, URL x) throws JSQLException {
		setURL(findParamIndex(pn), x);
	}


    public URL getURL(int parameterIndex) throws JSQLException {
		throw DataTypes.unsupportedFeature("getURL");
	}

    public URL getURL(String parameterName) throws JSQLException {
		throw DataTypes.unsupportedFeature("getURL");
	}

	public void registerOutParameter(String pn, int a, String b) throws JSQLException {
		// Named registration resolves the index first, then registers as the indexed forms do.
		registerOutParameter(findParamIndex(pn), a, b);
	}

	public void registerOutParameter(String pn, int a, int b) throws JSQLException {
		registerOutParameter(findParamIndex(pn), a, b);
	}

	public void registerOutParameter(String pn, int a) throws JSQLException {
		registerOutParameter(findParamIndex(pn), a);
	}

	// JDBC 4 members: named forms go through findParamIndex like the others, national
	// character values are read and sent as the driver's strings are.

	public <T> T getObject(int index, Class<T> type) throws JSQLException {
		throw DataTypes.unsupportedFeature("getObject with a type");
	}

	public <T> T getObject(String name, Class<T> type) throws JSQLException {
		// Resolves the name first, so the lookup query may run before the indexed form reports the
		// feature as unsupported.
		return getObject(findParamIndex(name), type);
	}

	public String getNString(int index) throws JSQLException {
		return getString(index);
	}

	public String getNString(String name) throws JSQLException {
		return getString(name);
	}

	public Reader getCharacterStream(int index) throws JSQLException {
		throw DataTypes.unsupportedFeature("getCharacterStream");
	}

	public Reader getCharacterStream(String name) throws JSQLException {
		return getCharacterStream(findParamIndex(name));
	}

	public Reader getNCharacterStream(int index) throws JSQLException {
		return getCharacterStream(index);
	}

	public Reader getNCharacterStream(String name) throws JSQLException {
		return getCharacterStream(findParamIndex(name));
	}

	public java.sql.RowId getRowId(int index) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public java.sql.RowId getRowId(String name) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public void setRowId(String name, java.sql.RowId x) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public java.sql.NClob getNClob(int index) throws JSQLException {
		throw DataTypes.unsupportedFeature("NClob");
	}

	public java.sql.NClob getNClob(String name) throws JSQLException {
		throw DataTypes.unsupportedFeature("NClob");
	}

	public java.sql.SQLXML getSQLXML(int index) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public java.sql.SQLXML getSQLXML(String name) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public void setSQLXML(String name, java.sql.SQLXML xmlObject) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public void setNString(String name, String value) throws JSQLException {
		setString(findParamIndex(name), value);
	}

	public void setNCharacterStream(String name, Reader value, long length) throws JSQLException {
		setCharacterStream(findParamIndex(name), value, length);
	}

	public void setNCharacterStream(String name, Reader value) throws JSQLException {
		setCharacterStream(findParamIndex(name), value);
	}

	public void setNClob(String name, java.sql.NClob value) throws JSQLException {
		// An NClob is passed to the indexed setClob as a plain Clob.
		setClob(findParamIndex(name), value);
	}

	public void setNClob(String name, Reader reader, long length) throws JSQLException {
		setCharacterStream(findParamIndex(name), reader, length);
	}

	public void setNClob(String name, Reader reader) throws JSQLException {
		setCharacterStream(findParamIndex(name), reader);
	}

	public void setClob(String name, Reader reader, long length) throws JSQLException {
		setCharacterStream(findParamIndex(name), reader, length);
	}

	public void setClob(String name, Reader reader) throws JSQLException {
		setCharacterStream(findParamIndex(name), reader);
	}

	public void setClob(String name, Clob x) throws JSQLException {
		setClob(findParamIndex(name), x);
	}

	public void setBlob(String name, InputStream inputStream, long length) throws JSQLException {
		// Blob streams go through the binary stream setters, with or without a length.
		setBinaryStream(findParamIndex(name), inputStream, length);
	}

	public void setBlob(String name, InputStream inputStream) throws JSQLException {
		setBinaryStream(findParamIndex(name), inputStream);
	}

	public void setBlob(String name, Blob x) throws JSQLException {
		setBlob(findParamIndex(name), x);
	}

	public void setAsciiStream(String name, InputStream x, long length) throws JSQLException {
		setAsciiStream(findParamIndex(name), x, length);
	}

	public void setBinaryStream(String name, InputStream x, long length) throws JSQLException {
		setBinaryStream(findParamIndex(name), x, length);
	}

	public void setCharacterStream(String name, Reader reader, long length) throws JSQLException {
		setCharacterStream(findParamIndex(name), reader, length);
	}

	public void setAsciiStream(String name, InputStream x) throws JSQLException {
		setAsciiStream(findParamIndex(name), x);
	}

	public void setBinaryStream(String name, InputStream x) throws JSQLException {
		setBinaryStream(findParamIndex(name), x);
	}

	public void setCharacterStream(String name, Reader reader) throws JSQLException {
		setCharacterStream(findParamIndex(name), reader);
	}
}
