package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Cursor moves, value reads and staged updates are all delegated to the owning statement, which
 * holds the position, the column info and the null flag. This class keeps only the closed flag,
 * cached metadata and the statement used to send row changes.
 */
public final class JSQLResultSet implements ResultSet{
	public JSQLStatement statement;
	private boolean closed;
	/**
	 * Second statement that sends insert, update and delete requests. It stays null until the
	 * first such call needs it.
	 */
	private JSQLStatement updateStatement;

    public JSQLResultSet(JSQLStatement _statement) {
		this.statement = _statement;
		this.closed = false;
    }

	/**
	 * Only the metadata getter checks this; the other getters go straight to the statement.
	 */
	public void checkOpen() throws JSQLException {
		if (this.closed)
			JSQLException.raise(this.statement.connection, this.statement, "ResultSet is closed",	null, false);
	}

	public void clearWarnings() throws JSQLException
	{
		// No support for warnings at present
	}

	public void close() throws JSQLException
	{
		// The statement may be null, so close still marks the set closed without touching a
		// cursor.
		if (this.statement != null)
			this.statement.closeCursor();
		this.closed = true;
		// Dropping the cached metadata makes the next getMetaData build a new object, after
		// checkOpen has passed.
		metaData = null;
	}

	/*
	 * findColumn(String columnName) - Simple function to find column names
	 */

	public int findColumn(String columnName) throws JSQLException {
		// Column indexes are 1-based, so array slot i is column i + 1.
		ColumnList columnInfo = this.statement.columnInfo;
		// Names match ignoring case, and with duplicate names the first column wins.
		for (int i = 0; i < columnInfo.columns.length; i++)
			if (columnInfo.columns[i].name.equalsIgnoreCase(columnName))
				return i + 1;
		JSQLException.raise(this.statement.connection, this.statement, "Invalid column name:" + columnName, "07009", false);
		return 0;
	}

	/**
	 * A result set asked for as TYPE_FORWARD_ONLY is read once, front to back: once it has gone
	 * past its last row it cannot be moved again.
	 */
	public void checkScrollable() throws JSQLException {
		if (this.statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY && this.statement.rowState == JSQLStatement.ROW_AFTER_LAST)
			JSQLException.raise(this.statement.connection, this.statement, "ResultSet is forward only", null, false);
	}

	protected void unsupported() throws JSQLException {
		JSQLException.raise(this.statement.connection, this.statement, "Not Supported", null, false);
	}

	public SQLWarning getWarnings() throws JSQLException {
		// No Support for warnings at the moment
		return null;
	}

	public boolean relative (int rows) throws JSQLException {
		return this.statement.moveRelative(rows);
	}

	public boolean next() throws JSQLException {
		return this.statement.moveRelative(1);
	}

	/*
	 * The statement remembers whether the last value read was null.
	 */
	public boolean wasNull() throws JSQLException {
		return this.statement.wasNull;
	}

	/*
	 * Cursor position
	 */

	public boolean isBeforeFirst() throws JSQLException
	{
		// An empty result is never before the first row. With a server cursor that is judged by
		// the row count, otherwise by whether any rows arrived.
		if (this.statement.serverCursor) {
			if (this.statement.countRows() == 0)
				return false;
		}
		else if (!this.statement.hasRows)
			return false;
		// -99 marks the position before the first row
		return this.statement.rowState == JSQLStatement.ROW_NONE;
	}

	public boolean isAfterLast() throws JSQLException
	{
		// As in isBeforeFirst, an empty result is never after the last row.
		if (this.statement.serverCursor) {
			if (this.statement.countRows() == 0)
				return false;
		}
		else if (!this.statement.hasRows)
			return false;
		// -98 marks the position after the last row
		return this.statement.rowState == JSQLStatement.ROW_AFTER_LAST;
	}

	public boolean isFirst() throws JSQLException
	{
		return getRow() == 1;
	}

	public boolean isLast() throws JSQLException
	{
		// Row 0 means there is no current row, which would wrongly equal an empty row count.
		int row = getRow();
		if (row == 0)
			return false;
		return row == this.statement.countRows();
	}

	public void beforeFirst() throws JSQLException
	{
		this.statement.moveToBeforeFirst();
	}

	public void afterLast() throws JSQLException
	{
		this.statement.moveToAfterLast();
	}

	public boolean first() throws JSQLException
	{
		return absolute(1);
	}

	public boolean last() throws JSQLException
	{
		// A server cursor can jump to the end directly. Otherwise a negative absolute position
		// counts back from the end, so -1 is the last row.
		if (this.statement.serverCursor)
			return this.statement.moveLast();
		return absolute(-1);
	}

	public int getRow() throws JSQLException
	{
		return this.statement.getRowNumber();
	}

	public boolean absolute(int row) throws JSQLException
	{
		return this.statement.moveToRowAbsolute(row);
	}

	public boolean previous() throws JSQLException
	{
		return relative(-1);
	}

	public void setFetchDirection(int direction) throws JSQLException
	{
		this.statement.fetchDirection = direction;
	}

	public int getFetchDirection() throws JSQLException
	{
		return this.statement.fetchDirection;
	}

	public void setFetchSize(int rows) throws JSQLException
	{
		// Negative sizes are rejected, and zero leaves the current fetch size unchanged.
		if (rows < 0)
			JSQLException.raise(this.statement.connection, this.statement, "Fetch size cannot be negative", null, false);
		if (rows > 0)
			this.statement.fetchSize = rows;
	}

	public int getFetchSize() throws JSQLException
	{
		return this.statement.fetchSize;
	}

	public int getType() throws JSQLException
	{
		return this.statement.getResultSetType();
	}

	public int getConcurrency() throws JSQLException
	{
		return this.statement.getResultSetConcurrency();
	}

	/*
	 * Methods which return scalar object values
	 */

    public InputStream getAsciiStream (int column) throws JSQLException {
		// The stream is built from the column's binary value, and SQL NULL gives null.
		byte[] data = getBytes (column);
		if (data == null)
			return null;
		return new ByteArrayInputStream(data);
	}

	public InputStream getAsciiStream (String columnName) throws JSQLException
	{
		return getAsciiStream (findColumn (columnName));
	}

	public BigDecimal getBigDecimal (int columnIndex, int scale) throws JSQLException
	{
		// The scale argument is not used here; the value comes back as the statement produced it.
		return (BigDecimal)this.statement.getColumnValue(columnIndex ,Types.DECIMAL);
	}

	public BigDecimal getBigDecimal(String columnName, int scale)throws JSQLException
	{
		return getBigDecimal (findColumn (columnName), scale);
	}

	public InputStream getBinaryStream (int columnIndex) throws JSQLException
	{
		Object data = this.statement.getColumnValue(columnIndex, Types.LONGVARBINARY);
		// Streamed values arrive as a LobInputStream and inline ones as a ByteArrayInputStream.
		// Any other type still fails the second cast.
		try {
			return (LobInputStream)data;
		}
		catch(ClassCastException ex) {
			return (ByteArrayInputStream)data;
		}
	}

	public InputStream getBinaryStream (String columnName) throws JSQLException
	{
		return getBinaryStream (findColumn (columnName));
	}

	public boolean getBoolean (int columnIndex) throws JSQLException {
		Object data = this.statement.getColumnValue(columnIndex, Types.BIT);
		// SQL NULL reads as false, and wasNull tells the two apart.
		if (data == null)
			return false;
		return ((Boolean)data).booleanValue();
	}

	public boolean getBoolean (String columnName) throws JSQLException
	{
		return getBoolean(findColumn(columnName));
	}

	public byte getByte (int column) throws JSQLException
	{
		// Narrowing keeps the low 8 bits, so an int of 300 comes back as 44.
		int data = getInt (column);
		return (byte)data;
	}

	public byte getByte (String columnName) throws JSQLException
	{
		return getByte (findColumn (columnName));
	}

	public byte[] getBytes (int column) throws JSQLException
	{
		return (byte[])this.statement.getColumnValue(column, Types.BINARY);
	}

	public byte[] getBytes (String columnName) throws JSQLException
	{
		return getBytes (findColumn (columnName));
	}

	public Date getDate (int column) throws JSQLException {
		Timestamp data = getTimestamp(column);
		if (data == null)
			return null;
		// Built from the timestamp's milliseconds, so NULL gives null rather than a date.
		return new Date(data.getTime());
	}

	public Date getDate (String columnName) throws JSQLException
	{
		return getDate (findColumn (columnName));
	}

	public double getDouble (int column) throws JSQLException {
		Object data = this.statement.getColumnValue(column, Types.DOUBLE);
		// SQL NULL reads as 0.0, and wasNull tells it apart from a stored zero.
		if (data == null)
			return 0.0;
		return ((Double)data).doubleValue();
	}

	public double getDouble (String columnName) throws JSQLException
	{
		return getDouble (findColumn (columnName));
	}

	public float getFloat (int column) throws JSQLException {
		Object data = this.statement.getColumnValue (column, Types.FLOAT);
		if (data == null)
			return 0.0F;
		return ((Float)data).floatValue();
	}

	public float getFloat(String columnName) throws JSQLException {
		return getFloat(findColumn (columnName));
	}

	public int getInt(int column) throws JSQLException {
		Object data = this.statement.getColumnValue(column, Types.INTEGER);
		if (data == null)
			// For a null value the statement supplies the number to return
			return this.statement.lastNumeric;
		return ((Integer)data).intValue();
	}

	public int getInt(String columnName) throws JSQLException
	{
		return getInt (findColumn (columnName));
	}

	public long getLong(int column) throws JSQLException {
		Object data = this.statement.getColumnValue(column, Types.BIGINT);
		// SQL NULL reads as 0, and wasNull tells it apart from a stored zero.
		if (data == null)
			return 0L;
		return ((Long)data).longValue();
	}


	public long getLong(String columnName) throws JSQLException {
		return getLong (findColumn (columnName));
	}

	private ResultSetMetaData metaData;
	public ResultSetMetaData getMetaData() throws JSQLException
	{
		checkOpen();
		// Built once and reused until close.
		if (this.metaData == null)
            this.metaData = new JSQLResultSetMetaData(this.statement.connection, this);
		return this.metaData;
	}

	public Object getObject (int column) throws JSQLException
	{
		Object data;

		// Types.NULL asks for the value in its natural type, with no conversion.
		data = this.statement.getColumnValue(column, Types.NULL);
		if (data == null) {
			return null;
		}

		// Every type code currently returns the value unchanged.
		switch(this.statement.columnInfo.columns[column - 1].wireType) {
		  // text and character column types
		  case NativeTypeMap.NATIVE_TEXT:
		  case NativeTypeMap.NATIVE_NTEXT:
		  case NativeTypeMap.NATIVE_VARCHAR:
		  case NativeTypeMap.NATIVE_CHAR:
		  case NativeTypeMap.NATIVE_NVARCHAR:
		  case NativeTypeMap.NATIVE_NCHAR:
				return data;
			default:
				return data;
		}
	}

	public Object getObject (String columnName) throws JSQLException
	{
		return getObject (findColumn (columnName));
	}

	public short getShort (int column) throws JSQLException
	{
		// Narrowing keeps the low 16 bits, so 70000 comes back as 4464.
		int data = getInt (column);
		return (short)data;
	}

	public short getShort (String columnName) throws JSQLException
	{
		return getShort (findColumn (columnName));
	}

	public String getString (int column) throws JSQLException {
			Object data = this.statement.getColumnValue(column, Types.CHAR);
		if (data == null)
			return null;
		return (String)data;
	}

	public String getString (String columnName) throws JSQLException
	{
		return getString (findColumn (columnName));
	}

	/*
	 * This method returns a Time Object whose date part is set to
	 * 1 January 1970.
	 */

	public Time getTime (int column) throws JSQLException {
		// The time of day is kept and only the date part is moved to the epoch day.
		Timestamp d = getTimestamp(column);
		if (d == null)
			return null;

		// Set the date part to the epoch

		d.setYear(70);
		d.setMonth(0);
		d.setDate(1);
		return new Time (d.getTime());
	}

	public Time getTime (String columnName) throws JSQLException
	{
		return getTime (findColumn (columnName));
	}

	public Timestamp getTimestamp (int column) throws JSQLException
	{
		return (Timestamp)this.statement.getColumnValue(column, Types.TIMESTAMP);
	}

	public Timestamp getTimestamp (String columnName) throws JSQLException
	{
		return getTimestamp (findColumn (columnName));
	}

    public InputStream getUnicodeStream (int column) throws JSQLException
	{
		String data = getString (column);
		if (data == null)
			return null;
		// The bytes are encoded with the platform default charset.
		return new ByteArrayInputStream (data.getBytes());
	}

    public InputStream getUnicodeStream (String columnName) throws JSQLException
	{
		return getUnicodeStream (findColumn (columnName));
	}

	/*
		Methods for accessing Object Values and Binary data
	*/

	/*
	 * Type maps are not supported.
	 */

	public Object getObject (int column, Map map) throws JSQLException	{
		unsupported();
		return null;
	}

	/*
	 * Ref types are not supported.
	 */

	public Ref getRef (int column) throws JSQLException
	{
		unsupported();
		return null;
	}

	public Blob getBlob (int column) throws JSQLException {
		// The blob holds the column's bytes as read now, not a live link to the row.
		return new JSQLBlob(this.statement.connection, getBytes(column));
	}

	public Clob getClob (int column) throws JSQLException
	{
		// The clob holds the column's string as read now.
		return new JSQLClob(this.statement.connection, getString(column));
	}

	/*
	 * Arrays are not supported.
	 */

	public Array getArray (int column) throws JSQLException
	{
		unsupported();
		return null;
	}

	public Object getObject (String columnName, Map map) throws JSQLException
	{
		unsupported();
		return null;
	}

	/*
	 * Ref types are not supported.
	 */

	public Ref getRef (String columnName) throws JSQLException
	{
		unsupported();
		return null;
	}

	public Blob getBlob (String columnName) throws JSQLException
	{
		return getBlob (findColumn (columnName));
	}

	public Clob getClob (String columnName) throws JSQLException
	{
		return getClob (findColumn (columnName));
	}

	/*
	 * Arrays are not supported.
	 */

	public Array getArray (String columnName) throws JSQLException
	{
		unsupported();
		return null;
	}

	public Timestamp getTimestamp (int column, Calendar cal) throws JSQLException
	{
		// The calendar is used by the statement only while the value is read
		this.statement.calendar = cal;
		Timestamp t = getTimestamp(column);
		this.statement.calendar = null;
		return t;
	}

	public Timestamp getTimestamp (String columnName, Calendar cal) throws JSQLException
	{
		return getTimestamp (findColumn (columnName), cal);
	}

	public Date getDate (int column, Calendar cal) throws JSQLException
	{
		// As with getTimestamp, the calendar is set only for the duration of the read.
		this.statement.calendar = cal;
		Date d = getDate(column);
		this.statement.calendar = null;
		return d;
	}

	public Date getDate (String columnName, Calendar cal) throws JSQLException
	{
		return getDate (findColumn (columnName), cal);
	}

	public Time getTime (int column, Calendar cal) throws JSQLException
	{
		// As with getTimestamp, the calendar is set only for the duration of the read.
		this.statement.calendar = cal;
		Time t = getTime(column);
		this.statement.calendar = null;
		return t;
	}

	public Time getTime (String columnName, Calendar cal) throws JSQLException
	{
		return getTime (findColumn (columnName), cal);
	}

	public String getCursorName() throws JSQLException
	{
		JSQLException.raise(this.statement.connection, this.statement, "Not supported", null, false);
		return null;
	}

	public Reader getCharacterStream (int column) throws JSQLException {
		// Large text arrives as a JSQLTextReader and short text as a String, which is wrapped in a
		// reader.
		Object o = this.statement.getColumnValue(column, Types.LONGVARCHAR);
		if (o == null)
			return null;
		try {
			return (JSQLTextReader)o;
		}
		catch(ClassCastException ex) {
			return new StringReader((String)o);
		}
	}

	public Reader getCharacterStream (String columnName) throws JSQLException
	{
		return getCharacterStream(findColumn(columnName));
	}

	public BigDecimal getBigDecimal (int column) throws JSQLException
	{
		return (BigDecimal)this.statement.getColumnValue(column, Types.DECIMAL);
	}

	public BigDecimal getBigDecimal (String columnName) throws JSQLException
	{
		return getBigDecimal (findColumn (columnName));
	}

	/*
	  Row changes are not detected; updates are sent through a second,
	  lazily created statement.
	*/

	public boolean rowUpdated() throws JSQLException
	{
		// Row changes are not tracked, so this and the next two always return false.
		return false;
	}

	public boolean rowInserted() throws JSQLException
	{
		return false;
	}

	public boolean rowDeleted() throws JSQLException
	{
		return false;
	}

	/*
	 * updateNull
	 */

	public void updateNull(int columnIndex) throws JSQLException {
		// Note: null parameters are needed by JDBC to be converted to
		// the server to be handled as they are (not translated into 0
		// or ''
		this.statement.getParameterSlot(columnIndex, Types.NULL);
	}

	/*
	 * updateBoolean
	 */

	public void updateBoolean(int columnIndex, boolean x) throws JSQLException {
		// The update methods only stage a value in the statement's parameter slot for the column.
		// Nothing reaches the server until updateRow or insertRow.
		this.statement.getParameterSlot(columnIndex,Types.BIT).booleanValue = x;
	}

	/*
	 * updateByte
	 */

	public void updateByte (int columnIndex, byte x) throws JSQLException {
		// Stores the byte unsigned: -1 becomes 255 and -128 becomes 128.
		if (x < 0)
			this.statement.getParameterSlot(columnIndex,Types.TINYINT).integerValue = 256 + x;
		else
			this.statement.getParameterSlot(columnIndex, Types.TINYINT).integerValue = x;
	}

	/*
	 * updateShort
	 */

	public void updateShort (int columnIndex, short x) throws JSQLException {
		// Shorts share the INTEGER slot with ints.
		this.statement.getParameterSlot(columnIndex, Types.INTEGER).integerValue = x;
	}

	/*
	 * updateInt
	 */

	public void updateInt (int columnIndex, int x) throws JSQLException {
		this.statement.getParameterSlot (columnIndex, Types.INTEGER).integerValue = x;
	}

	/*
	 * updateLong
	 */

	public void updateLong (int columnIndex, long x) throws JSQLException {
		this.statement.getParameterSlot (columnIndex, Types.BIGINT).longValue = x;
	}

	/*
	 * updateFloat
	 */

	public void updateFloat (int columnIndex, float x) throws JSQLException {
		this.statement.getParameterSlot (columnIndex, Types.FLOAT).floatValue = x;
	}

	/*
	 * updateDouble
	 */

	public void updateDouble (int columnIndex, double x) throws JSQLException {
		this.statement.getParameterSlot (columnIndex, Types.DOUBLE).doubleValue = x;
	}

	/*
	 * updateBigDecimal
	 */

	public void updateBigDecimal (int columnIndex, BigDecimal x) throws JSQLException {
		this.statement.getParameterSlot (columnIndex, Types.DECIMAL).decimalValue = x;
	}

	/*
	 * updateString
	 */

	public void updateString (int columnIndex, String x) throws JSQLException {
		this.statement.getParameterSlot (columnIndex, Types.CHAR).stringValue = x;
	}

	/*
	 * updateBytes
	 */

	public void updateBytes (int columnIndex, byte[] x) throws JSQLException {
		this.statement.getParameterSlot (columnIndex, Types.BINARY).bytesValue = x;
	}

	/*
	 * updateDate
	 */

	public void updateDate (int columnIndex, Date x) throws JSQLException {
		if (x == null)
			updateNull(columnIndex);
		else {
			// Rebuilding from year, month and day drops any time-of-day part, giving local
			// midnight.
			java.util.Date xd = new Date (x.getYear(), x.getMonth(),x.getDate());
			this.statement.getParameterSlot(columnIndex, Types.DATE).dateValue = xd.getTime();
		}
	}

	/*
	 * updateTime
	 */

	public void updateTime (int columnIndex, Time x) throws JSQLException {
		if (x == null)
			updateNull (columnIndex);
		else {
			this.statement.getParameterSlot(columnIndex, Types.TIME).dateValue = x.getTime();
		}
	}

	/*
	 * updateTimestamp
	 */

	public void updateTimestamp (int columnIndex, Timestamp x) throws JSQLException {
		if (x == null)
			updateNull (columnIndex);
		else {
			long millis = x.getTime();
			// For version strings such as "1.3", character 2 is the minor digit. On those runtimes
			// the whole milliseconds are added from the nanos, for example 250000000 ns adds 250
			// ms.
			if (DataTypes.javaVersion.startsWith("1.") && DataTypes.javaVersion.charAt(2) <= '3')
				millis += x.getNanos() / 1000000;
			this.statement.getParameterSlot (columnIndex, Types.TIMESTAMP).dateValue = millis;
		}
	}

	/*
	 * updateAsciiStream
	 */

	public void updateAsciiStream (int columnIndex, InputStream x, int length) throws JSQLException {
		if (x == null)
			updateNull (columnIndex);
		else {
			// The length is kept with the stream so the value can be sent from it later.
			ParameterValue pv = this.statement.getParameterSlot(columnIndex, Types.LONGVARCHAR);
			pv.streamValue = x;
			pv.streamLength = length;
		}
	}

	/*
	 * updateBinaryStream
	 */

	public void updateBinaryStream (int columnIndex, InputStream x, int length) throws JSQLException {
		if (x == null)
			updateNull (columnIndex);
		else {
			ParameterValue pv = this.statement.getParameterSlot(columnIndex, Types.LONGVARBINARY);
			pv.streamValue = x;
			pv.streamLength = length;
		}
	}

	/**
	* Update a column with a character stream value.
	* The updateXXX(), deleteRow(), insertRow(), and updateRow() methods are used to update column values in the
	* current row, or the insert row.  The updateXXX() methods do not update the underlying database, instead the
	* updateRow() or insertRow() methods are called to update the database.
	*
	* @param columnIndex - the first column is 1, the second is 2, ...
	* @param x - the new column value
	* @param length - the length of the stream
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateCharacterStream (int columnIndex, Reader x, int length) throws JSQLException {
		if (x == null)
			updateNull (columnIndex);
		else {
			ParameterValue pv = this.statement.getParameterSlot (columnIndex, Types.LONGVARCHAR);
			pv.readerValue = x;
			pv.streamLength = length;
		}
	}

	/**
	* Update a column with an Object value. The updateObject methods are used to update column values in the current
	* row, or the insert row.  The updateObject methods do not update the underlying database, instead the updateRow()
	* or insertRow() methods are called to update the database.
	*
	* @param columnIndex - the first column is 1, the second is 2
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateObject (int columnIndex, Object x) throws JSQLException	{
		// Each wrapper type goes to its typed update. java.sql.Date, Timestamp and Time are
		// distinct classes, so their order here does not matter. Any other type is sent as its
		// toString text.
		if (x == null)
			updateNull (columnIndex);
		else if (x instanceof String)
			updateString (columnIndex, (String)x);
		else if (x instanceof Integer)
			updateInt (columnIndex, ((Integer)x).intValue());
		else if (x instanceof Date)
			updateDate (columnIndex, (Date)x);
		else if (x instanceof Timestamp)
			updateTimestamp (columnIndex, (Timestamp)x);
		else if (x instanceof Float)
			updateFloat (columnIndex, ((Float)x).floatValue());
		else if (x instanceof BigDecimal)
			updateBigDecimal (columnIndex, (BigDecimal)x);
		else if (x instanceof byte[])
			updateBytes (columnIndex, (byte[])x);
		else if (x instanceof Byte)
			updateByte (columnIndex, ((Byte)x).byteValue());
		else if (x instanceof Long)
			updateLong (columnIndex, ((Long)x).longValue());
		else if (x instanceof Double)
			updateDouble (columnIndex, ((Double)x).doubleValue());
		else if (x instanceof Short)
			updateShort (columnIndex, ((Short)x).shortValue());
		else if (x instanceof Time)
			updateTime (columnIndex, (Time)x);
		else if (x instanceof Boolean)
			updateBoolean (columnIndex, ((Boolean)x).booleanValue());
		else
			updateString (columnIndex, x.toString());
	}

	public void updateObject (int columnIndex, Object x, int scale) throws JSQLException {
		// The scale is ignored
		this.updateObject (columnIndex, x);
	}

	/*
		Update Columns by column name

		Every one of these calls the "by column index" method of
		the same type, and simply translates between column index
		and name.
	*/

	/**
	* A column may have the value of SQL NULL.
	*
	* @param columnName - the name of the column
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateNull (String columnName) throws JSQLException
	{
		updateNull (findColumn (columnName));
	}

	/**
	* Update a column with a boolean value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateBoolean (String columnName, boolean x) throws JSQLException
	{
		updateBoolean (findColumn (columnName), x);
	}

	/**
	* Update a column with a byte value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateByte (String columnName, byte x) throws JSQLException
	{
		updateByte (findColumn (columnName), x);
	}

	/**
	* Update a column with a short value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateShort (String columnName, short x) throws JSQLException
	{
		updateShort (findColumn (columnName), x);
	}

	/**
	* Update a column with an integer value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateInt (String columnName, int x) throws JSQLException
	{
		updateInt (findColumn (columnName), x);
	}

	/**
	* Update a column with a long value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateLong (String columnName, long x) throws JSQLException
	{
		updateLong (findColumn (columnName), x);
	}

	/**
	* Update a column with a float value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateFloat (String columnName, float x) throws JSQLException
	{
		updateFloat (findColumn (columnName), x);
	}

	/**
	* Update a column with a double value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateDouble (String columnName, double x) throws JSQLException
	{
		updateDouble (findColumn (columnName), x);
	}

	/**
	* Update a column with a BigDecimal value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateBigDecimal (String columnName, BigDecimal x) throws JSQLException
	{
		updateBigDecimal (findColumn (columnName), x);
	}

	/**
	* Update a column with a String value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateString (String columnName, String x) throws JSQLException
	{
		updateString (findColumn (columnName), x);
	}

	/**
	* Update a column with a byte array value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateBytes (String columnName, byte[] x) throws JSQLException
	{
		updateBytes (findColumn (columnName), x);
	}

	/**
	* Update a column with a Date value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateDate (String columnName, Date x) throws JSQLException
	{
		updateDate (findColumn (columnName), x);
	}

	/**
	* Update a column with a Time value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateTime (String columnName, Time x) throws JSQLException
	{
		updateTime (findColumn (columnName), x);
	}

	/**
	* Update a column with a Timestamp value.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateTimestamp (String columnName, Timestamp x) throws JSQLException
	{
		updateTimestamp (findColumn (columnName), x);
	}

	/**
	* Update a column with an ascii stream value. The updateXXX() methods are used to update column values in the
	* current row, or the insert row.  The updateXXX() methods do not update the underlying database, instead the
	* updateRow() or insertRow() methods are called to update the database.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @param length - the length of the stream
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateAsciiStream (String columnName, InputStream x, int length) throws JSQLException
	{
		updateAsciiStream (findColumn (columnName), x, length);
	}

	/**
	* Update a column with a binary stream value.
	* The updateXXX() methods are used to update column values in the current row, or the insert row.  The updateXXX()
	* methods do not update the underlying database, instead the updateRow() or insertRow() methods are called to
	* update the database.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @param length - the length of the stream
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateBinaryStream (String columnName, InputStream x, int length) throws JSQLException {
		updateBinaryStream (findColumn (columnName), x, length);
	}

	/**
	* Update a column with a character stream value.
	* The updateXXX(), deleteRow(), insertRow(), and updateRow() methods are used to update column values in the
	* current row, or the insert row.  The updateXXX() methods do not update the underlying database, instead the
	* updateRow() or insertRow() methods are called to update the database.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @param length - the length of the stream
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateCharacterStream (String columnName, Reader reader, int length) throws JSQLException {
		updateCharacterStream (findColumn (columnName), reader, length);
	}

	/**
	* Update a column with an Object value.
	* The updateObject methods are used to update column values in the current row, or the insert row.  The updateObject
	* methods do not update the underlying database, instead the updateRow() or insertRow() methods are called to
	* update the database.
	*
	* @param columnName - the name of the column
	* @param x - the new column value
	* @param scale - ignored
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void updateObject (String columnName, Object x, int scale) throws JSQLException {
		updateObject (findColumn (columnName), x, scale);
	}

	/**
	* Update a column with an Object value.
	* The updateObject methods are used to update column values in the current row, or the insert row.  The updateObject
	* methods do not update the underlying database, instead the updateRow() or insertRow() methods are called to
	* update the database.
	*
	* @param columnName - the name of the column
	* @exception SQLException - Thrown if a database access error occurs
	* @param x - the new column value
	*/

	public void updateObject (String columnName, Object x) throws JSQLException
	{
		updateObject (findColumn (columnName), x);
	}

	/*
		Methods for insert/delete/updates
	*/

	/**
	* Creates the second statement through which row changes are sent.
	*
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void initUpdateRow() throws JSQLException {
		// A forward-only, read-only statement on the same connection and options. It shares this
		// result's column info and cursor mode.
		this.updateStatement = new JSQLStatement(this.statement.connection, this.statement.sender,
			ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null, false, false, this.statement.tdsVersion);
		this.updateStatement.columnInfo = this.statement.columnInfo;
		this.updateStatement.serverCursor = this.statement.serverCursor;
	}

	private void checkUpdatable() throws JSQLException
	{
		// Only server-cursor results accept row changes.
		if (!this.statement.serverCursor)
			JSQLException.raise(this.statement.connection, this.statement,
                "Result set is not updateable", null, false);
	}

	/**
	* Inserts the contents of the insert row into this ResultSet object and into the database.
	*
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void insertRow() throws JSQLException {
		checkUpdatable();
		if (this.updateStatement == null)
			initUpdateRow();
		// Staged values are cleared after sending, so they do not carry over into the next row
		// change.
		this.updateStatement.sendCursorCopy(this.statement, true, false);
		this.statement.clearUpdateParams();
	}

	/**
	* Updates the underlying database with the new contents of the current row.
	*
	* @throws SQLException - Thrown if a database access error occurs
	*/

	public void updateRow() throws JSQLException {
		checkUpdatable();
		if (this.updateStatement == null)
			initUpdateRow();
		// Staged values are cleared after sending, so they do not carry over into the next row
		// change.
		this.updateStatement.sendCursorCopy(this.statement, false, false);
		this.statement.clearUpdateParams();
	}

	/**
	* Deletes the current row from this ResultSet object and from the underlying database.
	*
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void deleteRow() throws JSQLException {
		checkUpdatable();
		if (this.updateStatement == null)
			initUpdateRow();
		// Deleting does not clear staged update values.
		this.updateStatement.sendCursorCopy(this.statement, false, true);
	}

	/**
	* Refreshes the current row by positioning on it again.
	*
	* @exception SQLException - Thrown if a database access error occurs, or if there is no current row
	*/

	public void refreshRow() throws JSQLException {
		// Row 0 means no current row. Otherwise the row is re-read by moving to its own position.
		if (this.statement.getRowNumber() == 0) {
			JSQLException.raise(this.statement.connection, this.statement, "No current row", null, false);
		}
		absolute(this.statement.getRowNumber());
		return;
	}

	/**
	* Has no effect.
	*
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void cancelRowUpdates() throws JSQLException {
		return;
	}

    /**
 	* Has no effect.
 	*
 	* @exception SQLException - Thrown if a database access error occurs
 	*/

	public void moveToInsertRow() throws JSQLException {
		return;
	}

	/**
	* Has no effect.
	*
	* @exception SQLException - Thrown if a database access error occurs
	*/

	public void moveToCurrentRow() throws JSQLException {
		return;
	}

	public Statement getStatement() throws JSQLException {
		return this.statement;
	}

/* Clob */

	public void updateClob(int columnIndex, Clob clob) throws JSQLException  {
		if (clob == null)
			updateNull(columnIndex);
		else try {
			// The clob length is narrowed to int. A SQLException from the clob is re-raised with
			// its text as a driver exception.
			updateCharacterStream(columnIndex, clob.getCharacterStream(), (int) clob.length());
		}
		catch(SQLException ex) {
			JSQLException.raise(this.statement.connection, this.statement, ex.toString(), null, false);
		}
	}

	public void updateClob(String columnName, Clob clob) throws JSQLException {
		this.updateClob(findColumn(columnName), clob);
	}

/* Blob */

	public void updateBlob(int columnIndex, Blob blob) throws JSQLException {
		if (blob == null)
			updateNull(columnIndex);
		else try {
			// The blob length is narrowed to int. A SQLException from the blob is re-raised with
			// its text as a driver exception.
			updateBinaryStream(columnIndex, blob.getBinaryStream(), (int) blob.length());
		}
		catch(SQLException ex) {
			JSQLException.raise(this.statement.connection, this.statement, ex.toString(), null, false);
		}
	}

	public void updateBlob(String columnName, Blob blob) throws JSQLException {
		this.updateBlob(findColumn(columnName), blob);
	}

/* Array */

	public void updateArray(int columnIndex, Array array) throws JSQLException {
		throw DataTypes.unsupportedFeature("updateArray");
	}

	public void updateArray(String columnName, Array array) throws JSQLException {
		throw DataTypes.unsupportedFeature("updateArray");
	}

/* Ref */

	public void updateRef(int columnIndex, Ref ref) throws JSQLException {
		throw DataTypes.unsupportedFeature("updateRef");
	}

	public void updateRef(String columnName, Ref ref) throws JSQLException {
		throw DataTypes.unsupportedFeature("updateRef");
	}

/* Misc. */

	public URL getURL(int columnIndex) throws JSQLException {
		throw DataTypes.unsupportedFeature("get URL");
	}

	public URL getURL(String columnName) throws JSQLException {
		throw DataTypes.unsupportedFeature("get URL");
	}

	/*
	 * JDBC 4 members: national character values are read and written as the driver's strings are,
	 * long lengths are narrowed to int, and a stream without a length is not supported.
	 */

	public <T> T getObject(int column, Class<T> type) throws JSQLException {
		throw DataTypes.unsupportedFeature("getObject with a type");
	}

	public <T> T getObject(String columnName, Class<T> type) throws JSQLException {
		return getObject(findColumn(columnName), type);
	}

	public int getHoldability() throws JSQLException {
		return this.statement.connection.getHoldability();
	}

	public boolean isClosed() throws JSQLException {
		return this.closed;
	}

	public String getNString(int column) throws JSQLException {
		return getString(column);
	}

	public String getNString(String columnName) throws JSQLException {
		return getString(columnName);
	}

	public Reader getNCharacterStream(int column) throws JSQLException {
		return getCharacterStream(column);
	}

	public Reader getNCharacterStream(String columnName) throws JSQLException {
		return getCharacterStream(columnName);
	}

	public java.sql.RowId getRowId(int column) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public java.sql.RowId getRowId(String columnName) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public void updateRowId(int column, java.sql.RowId x) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public void updateRowId(String columnName, java.sql.RowId x) throws JSQLException {
		throw DataTypes.unsupportedFeature("RowId");
	}

	public java.sql.NClob getNClob(int column) throws JSQLException {
		throw DataTypes.unsupportedFeature("NClob");
	}

	public java.sql.NClob getNClob(String columnName) throws JSQLException {
		throw DataTypes.unsupportedFeature("NClob");
	}

	public java.sql.SQLXML getSQLXML(int column) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public java.sql.SQLXML getSQLXML(String columnName) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public void updateSQLXML(int column, java.sql.SQLXML xmlObject) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public void updateSQLXML(String columnName, java.sql.SQLXML xmlObject) throws JSQLException {
		throw DataTypes.unsupportedFeature("SQLXML");
	}

	public void updateNString(int columnIndex, String x) throws JSQLException {
		updateString(columnIndex, x);
	}

	public void updateNString(String columnName, String x) throws JSQLException {
		updateString(columnName, x);
	}

	public void updateNClob(int columnIndex, java.sql.NClob x) throws JSQLException {
		updateClob(columnIndex, x);
	}

	public void updateNClob(String columnName, java.sql.NClob x) throws JSQLException {
		updateClob(columnName, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws JSQLException {
		updateCharacterStream(columnIndex, x, DataTypes.streamLength(length));
	}

	public void updateNCharacterStream(String columnName, Reader x, long length) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x, DataTypes.streamLength(length));
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws JSQLException {
		updateAsciiStream(columnIndex, x, DataTypes.streamLength(length));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws JSQLException {
		updateBinaryStream(columnIndex, x, DataTypes.streamLength(length));
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws JSQLException {
		updateCharacterStream(columnIndex, x, DataTypes.streamLength(length));
	}

	public void updateAsciiStream(String columnName, InputStream x, long length) throws JSQLException {
		updateAsciiStream(findColumn(columnName), x, DataTypes.streamLength(length));
	}

	public void updateBinaryStream(String columnName, InputStream x, long length) throws JSQLException {
		updateBinaryStream(findColumn(columnName), x, DataTypes.streamLength(length));
	}

	public void updateCharacterStream(String columnName, Reader x, long length) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x, DataTypes.streamLength(length));
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws JSQLException {
		updateBinaryStream(columnIndex, x, DataTypes.streamLength(length));
	}

	public void updateBlob(String columnName, InputStream x, long length) throws JSQLException {
		updateBinaryStream(findColumn(columnName), x, DataTypes.streamLength(length));
	}

	public void updateClob(int columnIndex, Reader x, long length) throws JSQLException {
		updateCharacterStream(columnIndex, x, DataTypes.streamLength(length));
	}

	public void updateClob(String columnName, Reader x, long length) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x, DataTypes.streamLength(length));
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws JSQLException {
		updateCharacterStream(columnIndex, x, DataTypes.streamLength(length));
	}

	public void updateNClob(String columnName, Reader x, long length) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x, DataTypes.streamLength(length));
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws JSQLException {
		throw DataTypes.unsupportedFeature("A stream without a length");
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws JSQLException {
		throw DataTypes.unsupportedFeature("A stream without a length");
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws JSQLException {
		throw DataTypes.unsupportedFeature("A stream without a length");
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws JSQLException {
		updateCharacterStream(columnIndex, x);
	}

	public void updateAsciiStream(String columnName, InputStream x) throws JSQLException {
		updateAsciiStream(findColumn(columnName), x);
	}

	public void updateBinaryStream(String columnName, InputStream x) throws JSQLException {
		updateBinaryStream(findColumn(columnName), x);
	}

	public void updateCharacterStream(String columnName, Reader x) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x);
	}

	public void updateNCharacterStream(String columnName, Reader x) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x);
	}

	public void updateBlob(int columnIndex, InputStream x) throws JSQLException {
		updateBinaryStream(columnIndex, x);
	}

	public void updateBlob(String columnName, InputStream x) throws JSQLException {
		updateBinaryStream(findColumn(columnName), x);
	}

	public void updateClob(int columnIndex, Reader x) throws JSQLException {
		updateCharacterStream(columnIndex, x);
	}

	public void updateClob(String columnName, Reader x) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x);
	}

	public void updateNClob(int columnIndex, Reader x) throws JSQLException {
		updateCharacterStream(columnIndex, x);
	}

	public void updateNClob(String columnName, Reader x) throws JSQLException {
		updateCharacterStream(findColumn(columnName), x);
	}

	public <T> T unwrap(Class<T> iface) throws JSQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw DataTypes.unsupportedFeature("unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws JSQLException {
		return iface.isInstance(this);
	}
}
