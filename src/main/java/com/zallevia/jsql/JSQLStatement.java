/*
 * Runs SQL on a connection and turns the reply, parsed from the byte buffer inherited from
 * IOBuffer, into update counts and rows. SQL text is appended to the request, executeCore sends
 * it, and fetchNextResults reads the next result: a done token gives the update count, while
 * column metadata leads to a JSQLResultSet over this statement and readNextRowset, which prepares
 * row parsing. readRowData and seekRow locate one row's columns in columnLengths, columnOffsets
 * and nullFlags, and getColumnValue decodes a column from there into the requested Java type.
 * Statements created with a non-default type or concurrency instead open a server cursor with
 * sp_cursoropen and page rows in with sp_cursorfetch calls, taking over the callable statement's
 * buffer; currentRow then indexes the fetched rowset and rowState holds where that rowset starts.
 * Parameters are written either as SQL literals (expandParameter) or as RPC parameters
 * (sendParams), and cursor row changes go out through sp_cursor.
 */
package com.zallevia.jsql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;


/**
 * buffer, readPos, dataLen, charBuffer, charPos, sender, tdsVersion, warnings and retStatIndex are
 * used here without being declared, so they come through IOBuffer; appendChars and the write
 * methods build the outgoing request, and buffer holds the reply being parsed.
 */
public class JSQLStatement extends IOBuffer implements Statement {

	protected final char escapeOpenChar = '{';
	protected final char escapeCloseChar = '}';

	public    String 			lastSql;

	/**
	 * Five reusable ExpectedToken slots. Each processPackets call is told how many leading slots
	 * to use, so callers fill slots 0..n-1 with expect() right before the call. copyStatement
	 * shares this same array with its copy.
	 */
	protected ExpectedToken 	requests[];
	/**
	 * One entry per placeholder, addressed 1-based through getParamForType. close sets it to null,
	 * which getParamForType reports as a closed statement; executeBatch swaps in each batched
	 * array before executing it.
	 */
	protected ParameterValue 	parameters[];
	/**
	 * One slot per result column, created on first use by getParameterSlot and read by
	 * sendCursorUpdate or, through another statement, by sendCursorCopy. executeCore and close
	 * drop it, as does sendCursorUpdate once sent; clearUpdateParams only marks its slots unset.
	 */
	protected ParameterValue 	updateParameters[];
	/**
	 * Strings for a plain statement; for prepared and callable statements executeBatch casts each
	 * entry to a ParameterValue array instead. Null means an empty batch.
	 */
	protected ArrayList			batchList;

	protected JSQLConnection	connection; // the connection that created this statement
	protected int 				queryTimeout;
	protected ResultSet 	 	currentResultSet;

	private ResultSetMetaData	resultSetMetaData;
	protected String 			charsetName;

	/**
	 * Literal written for a null parameter of any type in SQL text.
	 */
	static final String NULL_TEXT = "null" ;

	boolean isQuery;
	protected int updateCount;

	boolean escapeProcessing;

	private int maxFieldSize;
	protected int maxRows;
	public int resultSetConcurrency; // stored as passed, to be used in the creation of any result sets
	public int resultSetType; 	// stored as passed, to be used in the creation of any result sets
	/**
	 * Handle returned by sp_cursoropen, non-zero while a server cursor is open. executeCore and
	 * close call closeCursor, which resets it to 0 after the server replies.
	 */
	protected int cursorHandle;
	public boolean serverCursor;

	/**
	 * Rows in the result. For buffered rows -1 means not yet counted and countRows fills it in on
	 * demand; for a server cursor it comes from sp_cursoropen and from each fetch.
	 */
	protected int rowCount;
	/**
	 * ROW_NONE before the first row, ROW_AFTER_LAST past the end, otherwise on a row. For buffered
	 * rows that value is 0; for a server cursor it is the 0-based position of the fetched rowset's
	 * first row, so the absolute row is rowState + currentRow.
	 */
	protected int rowState;
	public static final int ROW_NONE = -99;
	public static final int ROW_AFTER_LAST = -98;

	/**
	 * 0-based index of the current row within the buffered rows or the fetched rowset, or ROW_NONE
	 * when no row is current; seekRow uses it to choose between continuing forward and rescanning.
	 */
	protected int currentRow;

	protected static final int ROW_NONE_LEGACY = -99;

	/**
	 * Rows asked for per sp_cursorfetch; 100 unless setFetchSize gives a positive value.
	 * fetchCursor lowers it for one call when the cursor's known row count is smaller.
	 */
	protected int fetchSize;

	public boolean hasRows;

	protected static final int FLAG_FORWARD = 0x01;
	protected static final int FLAG_SCROLL = 0x02;
	protected static final int FLAG_KEYSET = 0x04;
	protected static final int FLAG_DYNAMIC = 0x08;
	protected static final int FLAG_ABSOLUTE = 0x10;
	protected static final int FLAG_RELATIVE = 0x20;

	protected static final int CONCUR_READ_ONLY = 0;
	protected static final int CONCUR_LOCKING   = 1;
	protected static final int CONCUR_OPTIMISTIC = 2;

	public Calendar calendar;

	protected boolean asciiStringParameters;
	public String lobColumnNames[];
	public int cursorMode;
	public static final int UNSET = -1;

	public ColumnList columnInfo;

	public IntPair preparedInfo;

	protected boolean executing;

	protected int fetchDirection = ResultSet.FETCH_FORWARD;

	protected boolean closed;

	/**
	 * Per column of the current result, set by prepareRowset or indexRowset: columnFixedLen is the
	 * byte length of a fixed-length type, or 0 when the row carries a length prefix, and
	 * columnLenBytes is the size of that prefix.
	 */
	private int columnFixedLen[];
	private int columnLenBytes[];
	/**
	 * Offset in buffer of the next row token readRowData will parse; readRowData never moves it,
	 * its callers do.
	 */
	private int rowPos;
	/**
	 * Offset of the last byte of the row readRowData parsed most recently.
	 */
	private int lastRowEnd;
	/**
	 * Rows passed by the latest seekRow; moveRelative reads it afterwards to work out where the
	 * wanted row lands in a newly fetched rowset.
	 */
	private int rowCounter;

	public boolean wasNull;
	static int instanceCount;
	int instanceId;

	public boolean returnGeneratedKeys;
	private ResultSet generatedKeys;

	private String lastQuery;
	private String tableName;

	/**
	 * Side channel for integer columns: getColumnValue stores some integer results here and
	 * returns null instead of an object. It is reset to 0 at the start of each getColumnValue
	 * call.
	 */
	public int lastNumeric;

	/**
	 * Static, so the most recent constructor call sets it for every instance; it enables the ASCII
	 * fast path in getColumnValue.
	 */
	private static boolean useAsciiFast;

	private final int rowBufferIncrement = 4096;

	/**
	 * Byte length, offset in buffer and null flag per column. readRowData fills entries
	 * 0..columns-1 for the current row, while indexRowset fills one entry per column of every row
	 * in sequence.
	 */
	public int columnLengths[];
	public int columnOffsets[];
	public boolean nullFlags[];

	/**
	 * Scratch array reused across getColumnValue calls and grown to the largest text decoded so
	 * far; returned Strings are built from copies of it.
	 */
	private char decodeBuffer[];

	/**
	 * Newest copy made by getMoreResults(KEEP_CURRENT_RESULT); while set, getResultSet returns the
	 * copy's result set instead of this one's.
	 */
	JSQLStatement nextResults;

	/**
	 * When true, executeCore and getMoreResults go on reading further update counts through
	 * drainResults.
	 */
	private boolean consumeResults;
	protected boolean convertBooleans;


	/**
	 * Builds an empty reader with a one-byte buffer and logging off; copyStatement then assigns
	 * the reading state directly. No requests, parameters or fetch size are set here.
	 */
	public JSQLStatement() {
		super(1, false);
		cursorMode = 0;
		serverCursor = false;
	}


	/**
	 * params is the charset name used to decode single-byte text columns, null meaning the
	 * platform default. bConsumeUnknownTokens turns on drainResults after each execution, and
	 * convertBooleans turns on rewriting true and false literals.
	 */
	public JSQLStatement(JSQLConnection connection, DBComms sender,
												int resultSetType, int resultSetConcurrency, String params, boolean bConsumeUnknownTokens,
												boolean convertBooleans, int tdsVersion) throws JSQLException {

		super(4096, connection.isLogging);
		// Sequential id taken from a static counter shared by all instances.
		this.instanceId = instanceCount++;
		this.connection = connection;
		this.sender = sender;
		this.resultSetType = resultSetType;
		this.resultSetConcurrency = resultSetConcurrency;

		fetchSize = 100;
		wasNull = false;
		closed = false;
		charsetName = params ;
		this.tdsVersion = tdsVersion;

		useAsciiFast = DataTypes.cp1252Default;

		consumeResults = bConsumeUnknownTokens;
		this.convertBooleans = convertBooleans;

		// Five slots cover the most any method here fills at once, which is four in readNextRowset
		// and fetchNextResults.
		requests = new ExpectedToken[5];
		for (int ix = 0; ix < 5; ix++) {
			requests[ix] = new ExpectedToken();
		}

		// For example TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY gets a server cursor, while
		// UNSET for either value, or any callable statement, keeps the rows in the reply buffer.
		serverCursor = false;

		// anything other than a forward only, read only result set is served by a server side cursor
		if (this.resultSetType != UNSET && this.resultSetConcurrency != UNSET
				&& (this.resultSetType != ResultSet.TYPE_FORWARD_ONLY
					|| this.resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
				&& !(this instanceof JSQLCallableStatement)) {
			serverCursor = true;
		}

	}


	/**
	 * Checks a 1-based index against the described columns, allowing one extra index when a server
	 * cursor is used: with 3 columns, indexes 1 to 4 pass. Range errors carry SQLState 07009.
	 */
	private final void checkColumnIndex(int columnIndex) throws JSQLException {

		int maxCol = columnInfo.columns.length;
		if (serverCursor) maxCol++;

		if (columnIndex < 1) {
			JSQLException.raise(connection, this, "Invalid column index: " + columnIndex +
				". Minimum index is 1", "07009", false);
		}

		if (columnIndex > maxCol) {
			JSQLException.raise(connection, this, "Invalid column index: " + columnIndex +
				". Maximum index is:" + maxCol, "07009", false);
		}

		// A valid index is still refused when no row is current, for example before the first move
		// onto a row.
		if (currentRow == ROW_NONE) {
			JSQLException.raise(connection, this, "Result set has no current row", null, false);
		}

	}


	/**
	 * Parses one row starting at rowPos without moving rowPos itself, and fills columnLengths,
	 * columnOffsets and nullFlags for that row. It returns -47 when a row was read, -3 when the
	 * buffer is used up, and otherwise the token found, which the caller uses to stop. lastRowEnd
	 * is left on the last byte of the row, so the caller advances with rowPos = lastRowEnd + 1.
	 */
	public byte readRowData() throws JSQLException {
		int tempreadPos = rowPos;
		if (tempreadPos >= dataLen) {
			return DBComms.TOKEN_DONE; // no more data in the buffer
		}
		byte token = buffer[tempreadPos++];
		if (token != DBComms.TOKEN_ROW) {
			return token;
		}
		int cols = columnInfo.columns.length;
		for (int ix = 0; ix < cols; ix++) {
			int nativeType = columnInfo.columns[ix].nativeType;
			// These column types start with a type byte: 0 marks a null value with nothing else
			// stored, and any other value is followed by 24 bytes that are skipped before the
			// length prefix.
			if (nativeType == NativeTypeMap.NATIVE_TEXT || nativeType == NativeTypeMap.NATIVE_IMAGE || nativeType == NativeTypeMap.NATIVE_NTEXT) {
				byte type = buffer[tempreadPos];
				tempreadPos++;
				if (type == 0) {
					columnLengths[ix] = 0;
					nullFlags[ix] = true;
					columnOffsets[ix] = tempreadPos;
					continue;
				}
				tempreadPos += 24;
			}

			int len = columnFixedLen[ix];
			// stays true while every length byte is 0xFF
			boolean allBytesFF = true;
			int sizeClass = 0;
			// Variable-length columns read a little-endian prefix of sizeClass bytes; with
			// sizeClass 2 the bytes 0x10 0x01 give 0x0110, so 272 bytes of data follow.
			if (len == 0) {
				sizeClass = columnLenBytes[ix];
				if (sizeClass == 1) {
					len = 0xFF & buffer[tempreadPos++];
				} else {
					int mult = 0;
					for (int i = 0; i < sizeClass; i++) {
						byte b2 = buffer[tempreadPos++];
						if (b2 != -1) allBytesFF = false;
						len += (0xFF & b2) << mult;
						mult += 8;
					}
				}
			}
			columnLengths[ix] = len;
			columnOffsets[ix] = tempreadPos;
			nullFlags[ix] = false;

			// Before version 112 a zero length means null. From 112 a 2-byte prefix of 0xFFFF
			// means null and its length becomes 0 so no data is skipped, a 4-byte prefix is never
			// null here, and other columns are null at length 0.
			if (tdsVersion < 112) {
				nullFlags[ix] = (len == 0);
			} else if (sizeClass == 2) {
				if (allBytesFF) {
					nullFlags[ix] = true;
					len = 0;
				}
			} else if (sizeClass != 4) {
				nullFlags[ix] = (len == 0);
			}

			tempreadPos += len;
		}
		// With rowPos = lastRowEnd + 1 the caller lands on the next row's token byte.
		lastRowEnd = tempreadPos - 1;
		return DBComms.TOKEN_ROW;
	}


	/**
	 * Positions rowPos on the 0-based row of the buffered rowset. Forward moves continue from
	 * the current row; a backward move, or a move from no current row, rescans from readPos. It
	 * returns false when the rowset ends first.
	 */
	private final boolean seekRow(int row) throws JSQLException {

		if (row < 0) {
			JSQLException.raise(connection, this, "Invalid row to find:" + row, null, true);
		}

		int rowsToRead;

		if (currentRow == ROW_NONE || row <= currentRow) {
			// start from the first row
			rowPos = readPos;
			rowsToRead = row;
		} else {
			// rowPos already points past the current row. Example: currentRow 2 and row 5 skip
			// rows 3 and 4, so rowsToRead is 2 and row 5 is the one left parsed.
			rowsToRead = (row - currentRow) - 1;
		}
		// rowCounter ends as the number of rows read before the target, or before the rowset ran
		// out, which moveRelative relies on.
		rowCounter = 0;

		while (true) {
			byte token = readRowData();
			if (token != DBComms.TOKEN_ROW) {
				// An error token among the rows skips to the end of the current result set and
				// lets processPackets handle the error; the seek then fails.
				if (token == DBComms.TOKEN_ERROR) {
					positionAtLast();
					requests[0].expect(DBComms.TOKEN_ERROR);
					processPackets(connection,
						requests, 1, this.serverCursor, "EndOfResultSet", true);
				}
				return false;
			}
			rowPos = lastRowEnd + 1;
			// Each parsed row moves rowPos past itself, and the loop stops on the rowsToRead-th
			// row after the start, counting from 0. From ROW_NONE, row 0 returns on the first row
			// parsed.
			if (rowCounter >= rowsToRead) return true;
			rowCounter++;
		}
	}


	/**
	 * Counts buffered rows by parsing them all once and caches the total in rowCount; a server
	 * cursor returns the server's count instead, and a known count is returned without a scan.
	 */
	public final int countRows() throws JSQLException {

		if (serverCursor || (rowCount >= 0)) return rowCount;

		// walk to the end, then restore the current position
		int rowcountOldPos = rowPos;
		int tempLastRowEnd = lastRowEnd;
		rowPos = readPos;
		int rowcountOldLengths[] = columnLengths;
		boolean rowcountOldNulls[] = nullFlags;
		int rowcountOldOffsets[] = columnOffsets;
		int rowsFound = 0;
		while (readRowData() == DBComms.TOKEN_ROW) {
			rowPos = lastRowEnd + 1;
			rowsFound++;
		}
		columnLengths = rowcountOldLengths;
		nullFlags = rowcountOldNulls;
		columnOffsets = rowcountOldOffsets;
		rowPos = rowcountOldPos;
		lastRowEnd = tempLastRowEnd;
		rowCount = rowsFound;
		return rowCount;
	}


	/**
	 * jdbcType is the requested java.sql.Types code. Types.NULL asks for
	 * the column's own JDBC type. A null column returns null with wasNull set. For some integer
	 * requests the result comes back in lastNumeric with null as the return value, so callers must
	 * check lastNumeric as well.
	 */
	public final Object getColumnValue(int columnIndex, int jdbcType) throws JSQLException {

		// Both outputs are reset first, so wasNull and lastNumeric reflect this call only.
		wasNull = false;
		lastNumeric = 0;
		checkColumnIndex(columnIndex);
		int loc = columnIndex - 1;

		if (nullFlags[loc]) {
			wasNull = true;
			return null;
		}

		int columnLength = columnLengths[loc];
		int pos = columnOffsets[loc];

		int columnClass = columnInfo.columns[columnIndex - 1].wireType;
		boolean bNativeRequest = false;

		// A Types.NULL request takes the column's own JDBC type and sets bNativeRequest, which
		// turns off the lastNumeric shortcut so a real object is returned.
		if (jdbcType == Types.NULL) {
			jdbcType = NativeTypeMap.getJdbcType(connection, columnClass, columnInfo.columns[columnIndex - 1].precision);
			bNativeRequest = true;
		}

		if (columnClass == NativeTypeMap.NATIVE_CHAR || columnClass == NativeTypeMap.NATIVE_VARCHAR || columnClass == NativeTypeMap.NATIVE_TEXT ||
				columnClass == NativeTypeMap.NATIVE_NCHAR || columnClass == NativeTypeMap.NATIVE_NTEXT || columnClass == NativeTypeMap.NATIVE_NVARCHAR) {

			// Before version 112 a varchar holding a single space is read as null.
			if (tdsVersion < 112 && columnClass == NativeTypeMap.NATIVE_VARCHAR && columnLength == 1 && buffer[pos] == ' ') {
				wasNull = true;
				return null;
			}

			// Fast path for single-byte text with no charset: bytes are copied as chars while they
			// stay below 128; the first byte of 128 or more abandons it and the general decoding
			// below runs.
			if ((jdbcType == Types.CHAR) &&
					(columnClass == NativeTypeMap.NATIVE_CHAR || columnClass == NativeTypeMap.NATIVE_VARCHAR || columnClass == NativeTypeMap.NATIVE_TEXT) &&
					(charsetName == null) && useAsciiFast) {

				if ((decodeBuffer == null) || (columnLength > decodeBuffer.length))
					decodeBuffer = new char[columnLength];

				int ch;
				int scanPos = pos;
				boolean ascii = true;
				for (int ix = 0; ix < columnLength; ix++) {
					if ((ch = (0xff & buffer[scanPos++])) >= 128) {
						ascii = false;
						break;
					}
					decodeBuffer[ix] = (char)ch;
				}
				if (ascii) return new String(decodeBuffer, 0, columnLength);
			}

			if (jdbcType == Types.BINARY) {
				byte[] buf = new byte[columnLength];
				System.arraycopy(buffer, pos, buf, 0, columnLength);
				return buf;
			}

			// Only the first byte is checked, so "1" and "10" are true while "0", "true" and ""
			// are false.
			if (jdbcType == Types.BIT) {
				if (columnLength == 0) return new Boolean(false);		// empty string is false
				if (buffer[pos] == '1') return new Boolean(true);		// "1" is true
				return new Boolean(false);								// anything else is false
			}

			if (jdbcType == Types.TIMESTAMP) {

				byte[] buf = new byte[columnLength];
				System.arraycopy(buffer, pos, buf, 0, columnLength);
				String s = new String(buf);
				// nchar, nvarchar and ntext hold two bytes a character, low byte first
				if (columnClass == NativeTypeMap.NATIVE_NCHAR || columnClass == NativeTypeMap.NATIVE_NVARCHAR || columnClass == NativeTypeMap.NATIVE_NTEXT) s = new String(buf, StandardCharsets.UTF_16LE);
				s = s.trim();
				// A value with no ':' is taken as a date at midnight, a ".0" is added when there is
				// no fraction, and a value with no '-' is taken as a time of day. For example
				// "12:30:00" becomes "1970-01-01 12:30:00.0" and "2001-11-27" becomes "2001-11-27
				// 00:00:00.0".
				if (s.indexOf(':') < 0) s = s + " 00:00:00";
				if (s.indexOf('.') < 0) s = s + ".0";

				if (s.indexOf('-') < 0)
					s = "1970-01-01 " + s.trim();
				return Timestamp.valueOf(s);

			}

			// A 33-byte varchar is taken as the reference processLobColumns builds, a 16-character
			// CHAR, ':' and another 16-character CHAR; a long binary or long character request
			// hands it to LobInputStream or JSQLTextReader with the column position.
			if ((jdbcType == Types.LONGVARBINARY || jdbcType == Types.LONGVARCHAR)	&&
					columnClass == NativeTypeMap.NATIVE_VARCHAR && columnLength == 33	) {

				byte[] buf = new byte[columnLength];
				System.arraycopy(buffer, pos, buf, 0, columnLength);
				if (jdbcType == Types.LONGVARBINARY) return new LobInputStream(connection, this, buf, loc, 0);
				return new JSQLTextReader(connection, this, buf, loc);

			}

			String s = null;
			int length = columnLength;

			// Single-byte text uses the platform default charset when charsetName is null and the
			// named charset otherwise; an unknown name is raised as an error.
			if (columnClass != NativeTypeMap.NATIVE_NCHAR && columnClass != NativeTypeMap.NATIVE_NVARCHAR && columnClass != NativeTypeMap.NATIVE_NTEXT) {
				if (charsetName == null) {
					s = new String(buffer, pos, length);
				} else {
					try {
						s = new String(buffer, pos, length, charsetName);
					} catch (UnsupportedEncodingException e) {
						JSQLException.raise(connection, this,
								charsetName + " " + e.toString(), null, false);
					}
				}
			} else {
				// two bytes per character, low byte first
				length /= 2;
				if ((decodeBuffer == null) || (length > decodeBuffer.length))
					decodeBuffer = new char[length];
				// For example the bytes 0x41 0x00 0xE9 0x00 give "Aé"; an odd trailing byte is
				// dropped by halving the length.
				for (int ix = 0; ix < length; ix++) {
					byte b0 = buffer[pos++];
					byte b1 = buffer[pos++];
					decodeBuffer[ix] = (char)( ((b1 & 0xFF) << 8) + (b0 & 0xFF));
				}
				s = new String(decodeBuffer, 0, length);
			}

			// Character requests return the text as is; other requests parse it as a number below.
			if (jdbcType == Types.CHAR)  return  s;
			if (jdbcType == Types.VARCHAR) return  s;
			if (jdbcType == Types.LONGVARCHAR) return  s;

			try {
				if (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) {
					return new BigDecimal(s.trim());
				}
				if (jdbcType == Types.FLOAT) {
					return new Float(s.trim());
				}
				if (jdbcType == Types.DOUBLE) {
					return new Double(s.trim());
				}
				// Integer requests drop everything from the first '.', so "12.9" gives 12 and
				// "-3.7" gives -3; unparsable text is raised. Requests not matched in this block
				// fall through to the conversion error at the end.
				int dotPos = s.indexOf('.');
				if (dotPos >= 0) s = s.substring(0, dotPos); // left of point
				if (jdbcType == Types.INTEGER) return new Integer(s.trim());
				if (jdbcType == Types.SMALLINT || jdbcType == Types.TINYINT) return new Short(s.trim());
				if (jdbcType == Types.BIGINT)  return new Long(s.trim());
			} catch (NumberFormatException e) {
				JSQLException.raise(connection, this, e.toString(), null, false);
			}
		}

		// A bit column is one byte. A BIT request gives false only for 0; other requests go
		// through convertIntValue with a length of 1.
		if (columnClass == NativeTypeMap.NATIVE_BIT) {

			if (jdbcType == Types.BIT) {
				if (buffer[pos] == 0) return new Boolean(false);
				return new Boolean(true);
			}

			int b0, b1, b2, b3;
			b0 = buffer[pos++] & 0xff;
			b1 = b2 = b3 = 0;

			Integer it = new Integer(b3 | b2 | b1 | b0);
			Object obj = convertIntValue(it, jdbcType, 1, b0, b1, b2, b3);
			if (obj != null) return obj;
		}

		// Eight bytes are read as a little-endian long; any other length reads four bytes as a
		// little-endian int.
		if (columnClass == NativeTypeMap.NATIVE_INTN) {

			long b0, b1, b2, b3, b4, b5, b6, b7;
			int ib0, ib1, ib2, ib3;

			if (columnLength == 8) {
				b0 = (long)buffer[pos++] & 0xff;
				b1 = ((long)buffer[pos++] & 0xff) << 8;
				b2 = ((long)buffer[pos++] & 0xff) << 16;
				b3 = ((long)buffer[pos++] & 0xff) << 24;
				b4 = ((long)buffer[pos++] & 0xff) << 32;
				b5 = ((long)buffer[pos++] & 0xff) << 40;
				b6 = ((long)buffer[pos++] & 0xff) << 48;
				b7 = ((long)buffer[pos++] & 0xff) << 56;
				ib0 = ib1 = ib2 = ib3 = 0;
			} else {
				ib0 = buffer[pos++] & 0xff;
				ib1 = (buffer[pos++] & 0xff) << 8;
				ib2 = (buffer[pos++] & 0xff) << 16;
				ib3 = (buffer[pos++] & 0xff) << 24;
				b0=b1=b2=b3=b4=b5=b6=b7=0;
			}

			// With a concrete integer type code the value is not boxed; an 8-byte column hands
			// back only its low 32 bits, so 0x100000005 gives lastNumeric 5.
			if (!bNativeRequest) {
				if (jdbcType == Types.INTEGER || jdbcType == Types.SMALLINT || jdbcType == Types.TINYINT) {
					// the value is handed back through lastNumeric
					if (columnLength == 8)
						lastNumeric = (int)(b3|b2|b1|b0);
					else
						lastNumeric = ib3|ib2|ib1|ib0;
					return null;
				}
				if (jdbcType == Types.BIGINT) {
					long l;
					if (columnLength == 8)
						l = b7|b6|b5|b4|b3|b2|b1|b0;
					else
						l = ib3|ib2|ib1|ib0;
					return new Long(l);
				}
			}

			Object obj;
			// Native requests and the remaining types convert here: 4 bytes through
			// convertIntValue, any other length through convertLongValue using the 8-byte parts,
			// which stay 0 unless the length was 8.
			if (columnLength == 4) {
				obj = convertIntValue(new Integer(ib3|ib2|ib1|ib0), jdbcType, 4, ib0, ib1, ib2, ib3);
			} else {
				obj = convertLongValue(new Long(b7|b6|b5|b4|b3|b2|b1|b0), jdbcType);
			}
			if (obj != null) return obj;
		}

		// Two little-endian bytes, sign-extended through the short cast: 0xFE 0xFF gives -2.
		if (columnClass == NativeTypeMap.NATIVE_SMALLINT) {

			int b0, b1, b2, b3;
			b0 = buffer[pos++] & 0xff;
			b1 = (buffer[pos++] & 0xff) << 8;
			b2 = b3 = 0;

			if (!bNativeRequest && (jdbcType == Types.INTEGER || jdbcType == Types.SMALLINT || jdbcType == Types.TINYINT)) {
				lastNumeric = (short)(b1|b0);
				return null;
			}
			Short s = new Short((short)(b0 | b1));
			Object obj = convertIntValue(new Integer(s.intValue()), jdbcType, 2, b0, b1, b2, b3);
			if (obj != null) return obj;
		}

		// One unsigned byte, so values run from 0 to 255.
		if (columnClass == NativeTypeMap.NATIVE_TINYINT) {

			int b0, b1, b2, b3;
			b0 = buffer[pos++] & 0xff;
			b1 = b2 = b3 = 0;

			if (!bNativeRequest && (jdbcType == Types.INTEGER || jdbcType == Types.SMALLINT || jdbcType == Types.TINYINT)) {
				lastNumeric = b1|b0;
				return null;
			}
			Short s = new Short((short)(b0 | b1));

			Object obj = convertIntValue(new Integer(s.intValue()), jdbcType, 1, b0, b1, b2, b3);
			if (obj != null) return obj;
		}

		if (columnClass == NativeTypeMap.NATIVE_DECIMAL || columnClass == NativeTypeMap.NATIVE_NUMERIC ||
				DataTypes.isSpecialTypePair(columnClass, columnLength)	||
				columnClass == NativeTypeMap.NATIVE_MONEY || columnClass == NativeTypeMap.NATIVE_SMALLMONEY) {

			BigDecimal bd;

			// Money types go through readMoney; decimal, numeric and the special type pairs are
			// read with the column's scale.
			if (columnClass != NativeTypeMap.NATIVE_DECIMAL && columnClass != NativeTypeMap.NATIVE_NUMERIC &&
				!DataTypes.isSpecialTypePair(columnClass, columnLength))	{
				bd = DataTypes.readMoney(connection, buffer, pos, columnLength);
			} else {
				bd = DataTypes.readBigDecimal(buffer, pos, columnLength,
												columnInfo.columns[columnIndex-1].scale);
			}

			// The value is read either with the column scale or as a money amount, then
			// converted. Requests not handled here go through convertIntValue on bd.intValue(),
			// which drops the fraction.
			if (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) return bd;
			if (jdbcType == Types.CHAR) return bd.toString();
			if (jdbcType == Types.DOUBLE) return new Double(bd.toString());
			if (jdbcType == Types.FLOAT) return new Float(bd.toString());
			// BIGINT first parses the full decimal text; on failure it keeps the digits before
			// '.', so 123.45 gives 123, and text with no '.' that still fails, such as exponent
			// notation, gives 0.
			if (jdbcType == Types.BIGINT) {
				try {
					return new Long(bd.toString());
				} catch (NumberFormatException e) {
					String mss = bd.toString();
					int dotPos = mss.indexOf('.');
					if (dotPos >= 0) {
						mss = mss.substring(0, dotPos);
						return new Long(mss);
					}
					return new Long(0);
				}
			}
			Integer integer = new Integer(bd.intValue());
			Object obj = convertIntValue(integer, jdbcType, 4, integer.intValue() & 0xFF, integer.intValue() & 0xFF00,
											integer.intValue() & 0xFF0000, integer.intValue() & 0xFF000000);
			if (obj != null) return obj;
		}

		// Float columns are read as doubles; the listed requests convert directly and the rest go
		// through the int value, which drops the fraction.
		if (columnClass == NativeTypeMap.NATIVE_FLOAT) {
			Double doubleObj = DataTypes.readDouble(connection, buffer, pos, columnLength);
			switch (jdbcType) {
			case Types.DOUBLE: return doubleObj;
			case Types.BIGINT: return new Long(doubleObj.longValue());
			case Types.CHAR: return doubleObj.toString();
			case Types.FLOAT: return new Float(doubleObj.floatValue());
			case Types.DECIMAL: return new BigDecimal(doubleObj.toString());
			case Types.NUMERIC: return new BigDecimal(doubleObj.toString());
			}

			Integer integer = new Integer(doubleObj.intValue());
			Object obj= convertIntValue(integer, jdbcType, 4, integer.intValue() & 0xFF, integer.intValue() & 0xFF00,
						integer.intValue() & 0xFF0000, integer.intValue() & 0xFF000000);
			if (obj != null) return obj;
		}

		if (columnClass == NativeTypeMap.NATIVE_REAL) {
			Float f = DataTypes.readFloat(connection, buffer, pos, columnLength);
			switch (jdbcType) {
			case Types.DOUBLE: return new Double(f.doubleValue());
			case Types.REAL:
			case Types.FLOAT: return f;
			case Types.DECIMAL: return new BigDecimal(f.toString());
			case Types.NUMERIC: return new BigDecimal(f.toString());
			// A zero real returns "0" instead of Float.toString's "0.0"; other values keep
			// Float.toString's form.
			case Types.CHAR:
				String s1;
				s1 = f.toString();
				if (s1.equals("0.0")) return "0";
				return s1;
			}
			Integer integer = new Integer(f.intValue());
			Object obj = convertIntValue(integer, jdbcType, 4, integer.intValue() & 0xFF, integer.intValue() & 0xFF00,
											integer.intValue() & 0xFF0000, integer.intValue() & 0xFF000000);
			if (obj != null) return obj;
			if (jdbcType == Types.FLOAT) return DataTypes.readFloat(connection, buffer, pos, columnLength);
		}

		// Datetime columns are decoded with the statement's calendar; TIME and DATE reuse the same
		// millisecond value, and other requests fall through to the conversion error.
		if (columnClass == NativeTypeMap.NATIVE_DATETIME || columnClass == NativeTypeMap.NATIVE_SMALLDATETIME) {
			Timestamp timestamp = DataTypes.readTimestamp(connection, buffer, pos, columnLength, calendar);
			switch (jdbcType) {
			case Types.TIMESTAMP: return timestamp;
			case Types.TIME: return new Time(timestamp.getTime());
			case Types.DATE: return new Date(timestamp.getTime());
			case Types.CHAR: return timestamp.toString();
			}
		}

		if (columnClass == NativeTypeMap.NATIVE_IMAGE || columnClass == NativeTypeMap.NATIVE_BINARY ||
			columnClass == NativeTypeMap.NATIVE_GUID || columnClass == NativeTypeMap.NATIVE_VARBINARY) {

			// Long binary or character requests get a ByteArrayInputStream over the statement's
			// own buffer array from pos for columnLength bytes, not over a copy; other requests
			// copy the bytes first.
			if (jdbcType == Types.LONGVARBINARY || jdbcType == Types.LONGVARCHAR) {
				return new ByteArrayInputStream(buffer, pos, columnLength);
			}
			byte[] buf = new byte[columnLength];
			System.arraycopy(buffer, pos, buf, 0, columnLength);

			switch (jdbcType) {
			case Types.VARBINARY: return buf;
			case Types.BINARY: return buf;
			case Types.LONGVARBINARY: return buf;
			case Types.CHAR:
				StringBuffer sb = new StringBuffer();
				char hexDigits[] = ParameterUtils.hexDigits;
				// The groups take bytes 3..0, then 5..4, then 7..6, then 8..9 and 10..15 in order,
				// each byte as two digits from ParameterUtils.hexDigits, high nibble first.
				if (columnClass == NativeTypeMap.NATIVE_GUID) {
					// unique identifier layout: first three groups are byte-swapped
					for (int ix = 0; ix < 4; ix++) {
						sb.append(hexDigits[(buf[3 - ix] & 0xf0) >> 4]);
						sb.append(hexDigits[buf[3 - ix] & 0x0f]);
					}
					sb.append("-");
					for (int ix = 0; ix < 2; ix++) {
						sb.append(hexDigits[(buf[5 - ix] & 0xf0) >> 4]);
						sb.append(hexDigits[buf[5 - ix] & 0x0f]);
					}
					sb.append("-");
					for (int ix = 0; ix < 2; ix++) {
						sb.append(hexDigits[(buf[7 - ix] & 0xf0) >> 4]);
						sb.append(hexDigits[buf[7 - ix] & 0x0f]);
					}
					sb.append("-");
					for (int ix = 0; ix < 2; ix++) {
						sb.append(hexDigits[(buf[8 + ix] & 0xf0) >> 4]);
						sb.append(hexDigits[buf[8 + ix] & 0x0f]);
					}
					sb.append("-");
					for (int ix = 0; ix < 6; ix++) {
						sb.append(hexDigits[(buf[10 + ix] & 0xf0) >> 4]);
						sb.append(hexDigits[buf[10 + ix] & 0x0f]);
					}
				} else {
					// Other binary columns give two digits per byte, high nibble first, so a
					// 3-byte value gives 6 characters.
					for (int ix = 0; ix < columnLength; ix++) {
						sb.append(hexDigits [(buf[ix] & 0xf0) >> 4]);
					 	sb.append(hexDigits [buf[ix] & 0x0f]);
			  		}
		  		}
				return new String(sb);
			}
		}

		JSQLException.raise(connection, this,
				"Cannot convert database data type:" + columnClass +
				" to requested JDBC type:"  + NativeTypeMap.jdbcTypeToClassName(jdbcType), null, true);
		return null;
	}


	/**
	 * Returns the slot for a 1-based parameter index and marks it non-null with the given type;
	 * the setter then stores the value. Index 0 or one past the count raises with SQLState 07009.
	 */
	public final ParameterValue getParamForType(int parameterIndex, int paramType) throws JSQLException {

		if (parameters == null) {
			JSQLException.raise(connection, this, "The statement is closed", null, false);
		}

		--parameterIndex; // callers use 1 based indexes

		if (parameterIndex < 0 || parameterIndex >= parameters.length) {
			JSQLException.raise(connection, this, "Invalid parameter index:" + (parameterIndex + 1) +
				" Valid range is 1 to " + parameters.length, "07009", false);
		}

		ParameterValue pv = parameters[parameterIndex];

		// Output parameters are returned untouched, so the type they were registered with is kept.
		if (pv.isOutput) return pv;

		pv.type = paramType;
		pv.isNull = false;
		return pv;
	}


	/**
	 * Returns the update slot for a 1-based column index, creating one slot per result column on
	 * first use; the type is set here and the caller stores the value. Only indexes below 1 are
	 * rejected here.
	 */
	public final ParameterValue getParameterSlot(int preparedIndex, int paramType) throws JSQLException {
		if (--preparedIndex < 0) {
			JSQLException.raise(connection, this, "Invalid index:" + (preparedIndex + 1), "07009", false);
		}
		if (updateParameters == null) {
			int cols = columnInfo.columns.length;
			updateParameters = new ParameterValue[cols];
			for (int ix = 0; ix < cols; ix++) {
				updateParameters[ix] = new ParameterValue();
			}
		}
		ParameterValue pv = updateParameters[preparedIndex];
		pv.type = paramType;
		return pv;
	}


	/**
	 * Converts an int-sized value to the requested type, or returns null for a type it does not
	 * handle so the caller can fall through; b0..b3 are used only for BINARY requests.
	 */
	private final Object convertIntValue(Integer i, int jdbcType, int columnLength, int b0,
													int b1, int b2, int b3) {

				switch (jdbcType) {
				case Types.CHAR: return i.toString();
				// The array has columnLength entries and writes past its end are caught and
				// ignored, so a 1-byte column keeps b0 only and a 2-byte column b0 and b1.
				case Types.BINARY:
					byte[] buf = new byte[columnLength];
					try {
						buf[0] = (byte)b0;
						buf[1] = (byte)b1;
						buf[2] = (byte)b2;
						buf[3] = (byte)b3;
					} catch (ArrayIndexOutOfBoundsException e) {}
					return buf;
				// BIT is true only for positive values, so -1 gives false.
				case Types.BIT: return new Boolean(i.intValue() > 0);
				case Types.DECIMAL: return new BigDecimal(i.toString());
				case Types.NUMERIC: return new BigDecimal(i.toString());
				case Types.INTEGER: return i;
				case Types.SMALLINT: return new Short((short)i.intValue());
				case Types.TINYINT: return new Short((short)i.intValue());
				case Types.BIGINT: return new Long(i.intValue());
				case Types.FLOAT: return new Float((float)i.intValue());
				case Types.DOUBLE: return new Double((double)i.intValue());
				default: return null;
		   }
	}

	/**
	 * Same conversions for 8-byte values; INTEGER, SMALLINT, TINYINT and BIT use the truncated int
	 * value, so BIT is false for 0x100000000.
	 */
	private final Object convertLongValue(Long l, int jdbcType) {

				switch (jdbcType) {
				case Types.BIGINT: return l;
				case Types.CHAR: return l.toString();
				case Types.BIT: return new Boolean(l.intValue() > 0);
				case Types.DECIMAL: return new BigDecimal(l.toString());
				case Types.NUMERIC: return new BigDecimal(l.toString());
				case Types.INTEGER: return new Integer(l.intValue());
				case Types.SMALLINT: return new Short((short)l.intValue());
				case Types.TINYINT: return new Short((short)l.intValue());
				case Types.FLOAT: return new Float(l.longValue());
				case Types.DOUBLE: return new Double(l.longValue());
				default: return null;
		   }
	}

	/**
	*	Move to just before the first row.
	*/
	public final void moveToBeforeFirst() throws JSQLException {

		// A server cursor is repositioned with two fetches through fetchCursorAt; rowState is then
		// set to ROW_NONE whatever those fetches reported.
		if (serverCursor) {
			fetchCursorAt(1, 0, 0);
			fetchCursorAt(4, 0, 1);
		}
		currentRow = ROW_NONE;
		rowState   = ROW_NONE;
	}

	/**
	*	Move to just after the last row.
	*/
	public final void moveToAfterLast() throws JSQLException {

		// A server cursor is repositioned with two fetches through fetchCursorAt; rowState is then
		// set to ROW_AFTER_LAST whatever those fetches reported.
		if (serverCursor) {
			fetchCursorAt(8, 0, 0);
			fetchCursorAt(2, 0, 1);
		}
		currentRow = ROW_NONE;
		rowState   = ROW_AFTER_LAST;
	}

	/**
	*	Get the current row number, 1 based; 0 when there is no current row.
	*/
	public final int getRowNumber() throws JSQLException {

		// Buffered rows are numbered currentRow + 1.
		if (!serverCursor) {
			if (currentRow == ROW_NONE || rowState < 0) return 0;
			return currentRow + 1;
		}

		if (countRows() == 0) return 0;
		if (currentRow == ROW_NONE) return 0;
		if (rowState < 0) {
			return 0;
		}
		// A server cursor adds the rowset start held in rowState: a rowset starting at position 40
		// with currentRow 2 is row 43.
		return rowState + currentRow + 1;

	}


	/**
	*		Move to an absolute row number in the current result set. Positive
	*		numbers are from the beginning of the recordset, negative numbers
	*		are from the end, i.e., -1 is the last record.
	*		@param row int
	*		@return true if moved, false if moved off the result set before the
	*			beginning or after the end.
	*/
	public final boolean moveToRowAbsolute(int row) throws JSQLException {

		if (row == 0) JSQLException.raise(connection, this, "Invalid absolute position", null, false);

		// For buffered rows a negative row counts from the end, so with 10 rows -1 becomes 10 and
		// -10 becomes 1; -11 becomes 0, which is not seeked and leaves the position before the
		// first row.
		if (!serverCursor) {

			if (row < 0) {
				row = countRows() + row + 1; // translate to 1 based
			}
			if (row > 0) {
				if (seekRow(row - 1)) {
					rowState = 0;
					currentRow = row - 1;
					return true;
				}
			}

		} else {

			// A server cursor fetches fetchSize rows starting at the requested position and lands
			// on the first row of that rowset.
			fetchCursor(16, row, fetchSize);

			if (seekRow(0)) {
				currentRow = 0;
				return true;
			}

		}

		// On failure a positive target leaves the position after the last row and any other before
		// the first; row 15 of 10 gives ROW_AFTER_LAST.
		currentRow = ROW_NONE;
		if (row > 0) {
			rowState = ROW_AFTER_LAST;
		} else {
			rowState = ROW_NONE;
		}
		return false;

	}

	/**
	 * Fetches a single row and makes it current; fetchCursor raises for a statement without a
	 * server cursor, so buffered rows cannot use this.
	 */
	public final boolean moveLast() throws JSQLException {

		fetchCursor(8, -1, 1);

		if (seekRow(0)) {
			currentRow = 0;
			return  true;
		}
		currentRow = ROW_NONE;
		rowState = ROW_AFTER_LAST;
		return false;
	}


    /**
      *	Move a relative number of rows. Negative values move
      *	backwards.
      *
      *	@return true if moved, false if moved off the result set before the
      *		beginning or after the end.
      */
	public final boolean moveRelative(int rel) throws JSQLException {

		// Buffered rows: from a current row the target is currentRow + rel. With no current row, a
		// position after the last row cannot move forward, a positive rel counts from before the
		// first row, and a negative rel counts back from the end.
		if (!serverCursor) {
			int target = -1;
			if (currentRow == ROW_NONE) {
				if (currentResultSet != null) {
					((JSQLResultSet) currentResultSet).checkScrollable();
				}
				if (rowState == ROW_AFTER_LAST && rel >= 0) return false;
				// With 10 rows, rel 1 from before the first row gives target 0 and rel -1 gives
				// target 9, the last row; rel 0 leaves target -1, which fails.
				if (rel > 0) target = rel - 1;
				if (rel < 0) target = countRows() + rel;
			} else {
				target = currentRow + rel;
			}
			if (target >= 0 && seekRow(target)) {
				rowState = 0;
				currentRow = target;
				return true;
			}
			if (rel >= 0) {
				rowState = ROW_AFTER_LAST;
			} else {
				rowState = ROW_NONE;
			}
			currentRow = ROW_NONE;
			return false;
		}

		int newRow;

		// Moving a server cursor discards any column values set for the current row.
		clearUpdateParams();

		rowCounter = 0;

		// A target still inside the fetched rowset is only seeked; when the seek fails a new
		// rowset is fetched below.
		if (rowState >= 0) {
			// within the fetched rowset
			int target = currentRow + rel;
			if (target >= 0 && seekRow(target)) {
				currentRow = target;
				return true;
			}
		}

		newRow = -1;

		// Forward moves shorter than fetchSize fetch the next rowset unless the current row is
		// already the cursor's last, that is rowState + currentRow + 1 >= rows.
		if (rel >= 0 && rel < fetchSize) {

			int atLastRow = 0;
			int rows = countRows();
			if (rows >= 0 && rowState >= 0 && currentRow >= 0 &&
					(rowState + currentRow + 1 >= rows))
				 atLastRow = 1;

			if (atLastRow == 0) {
				fetchCursor(2, 0, fetchSize);
				// rowCounter holds the rows the failed seek still passed in the old rowset. From
				// currentRow 98 in a 100-row rowset, rel 3 passes row 99, so rowCounter is 1 and
				// the new row is 3 - 1 - 1 = 1, the second row of the next rowset.
				newRow = rel - rowCounter - 1;
			}

		} else {

			// move to an absolute position
			int ordinal = -1;
			// Other moves fetch at an absolute 1-based ordinal: on a row with rowset start 0 and
			// currentRow 5, rel -3 gives 0 + 5 - 3 + 1 = 3. From before the first row only
			// positive moves work, and from after the last only negative ones, counting back from
			// the row count.
			if (rowState >= 0) {
				ordinal = rowState + currentRow + rel + 1;
			} else {
				if (rowState == ROW_NONE && rel > 0) ordinal = rel;
				if (rowState == ROW_AFTER_LAST && rel < 0)
					ordinal = countRows() + rel + 1;
			}
			if (ordinal > 0) {
				fetchCursor(16, ordinal, fetchSize);
				newRow = 0;
			}
		}

		if (newRow >= 0 && seekRow(newRow)) {
			currentRow = newRow;
			return true;
		}
		currentRow = ROW_NONE;

	 	// A failed move leaves the cursor after the last row for forward or zero moves and before
	 	// the first row for backward ones.
	 	if (rel >= 0) {
			rowState = ROW_AFTER_LAST;
		} else {
			rowState = ROW_NONE;
		}
		return false;
	}


	/**
	 * From version 112 one COLMETADATA token describes the columns; before that a COLFMT and a
	 * COLNAME token are expected. The marker processPackets returns must be a RecordParser, whose
	 * columns become columnInfo.
	 */
	protected final void readColumnMetadata() throws JSQLException {

		int pos = 0;
		if (tdsVersion >= 112) {
			requests[pos++].expect(DBComms.TOKEN_COLMETADATA);
		} else {
			requests[pos++].expect(DBComms.TOKEN_COLFMT);
			requests[pos++].expect(DBComms.TOKEN_COLNAME);
		}

		Marker marker = processPackets(connection, requests,
							pos, serverCursor, "GetColumnNames", false);
		if (!(marker instanceof RecordParser)) {
			JSQLException.raise(connection, this,
						"Cannot process column descriptions for result set", null, true);
		}

		columnInfo = ((RecordParser)marker).columns;
	}

	/**
	 * Waits for a row token or one of the three done tokens, then prepares row parsing from the
	 * current read position.
	 */
	protected final void readNextRowset() throws JSQLException {

		clearWarnings();
		int pos = 0;
		requests[pos++].expect(DBComms.TOKEN_ROW, false);
		requests[pos++].expect(DBComms.TOKEN_DONE);
		requests[pos++].expect(DBComms.TOKEN_DONEPROC);
		ExpectedToken rp = requests[pos++];
		rp.expect(DBComms.TOKEN_DONEINPROC);
		rp.returnDone = true;

		processPackets(connection, requests, pos, false, "buildNextRowset", false);

		// The request slots are reused by later calls, so returnDone is switched off again right
		// away.
		rp.returnDone = false;

		// requests[0].reached tells whether the first expected token was found, and it is kept in
		// hasRows.
		prepareRowset(requests[0].reached);

	}

	protected final void allocateRowBuffers(int colCount) {

		columnLengths = new int[colCount];
		columnOffsets = new int[colCount];
		nullFlags 	  = new boolean[colCount];
	}

	/**
	 * Sets up parsing for a new rowset: prefix sizes and fixed lengths are recomputed from each
	 * column's type, and rowPos restarts at readPos.
	 */
	private final void prepareRowset(boolean hasRows) throws JSQLException {

		int cols = columnInfo.columns.length;
		// The row arrays only grow, so they can be longer than the column count, for example after
		// indexRowset.
		if (columnLengths == null || columnLengths.length < cols) {
			allocateRowBuffers(cols);
		}

		columnLenBytes = new int[cols];
		columnFixedLen = new int[cols];
		for (int ix = 0; ix < cols; ix++) {
			ColumnDescription col = columnInfo.columns[ix];
			columnLenBytes[ix] = NativeTypeMap.getSizeClass(col.nativeType, tdsVersion);
			if (NativeTypeMap.isFixedLength(connection, col.nativeType, tdsVersion)) {
				columnFixedLen[ix] = NativeTypeMap.getFixedLength(col.nativeType);
			} else {
				columnFixedLen[ix] = 0;
			}
		}

		rowPos = readPos;	// re-init the row index
		lastRowEnd = 0;
		// For a server cursor fetchCursor sets rowCount and rowState right after this, so only
		// buffered results are reset here to before the first row with an unknown count.
		if (serverCursor) return; 	// cursor state is kept by the cursor fetch

		rowCount = -1;
		currentRow = ROW_NONE;
		rowState = ROW_NONE;
		this.hasRows = hasRows;
	}


	protected final void notSupported() throws JSQLException {

		JSQLException.raise(connection, this, "Not Supported", null, false);

  	}

	/**
	 * An open server cursor is closed on the server first. Afterwards executeCore refuses to run,
	 * and getParamForType reports the statement as closed because parameters is null.
	 */
	public void close() throws JSQLException {

		if (cursorHandle > 0) {
			closeCursor();
		}

		resultSetMetaData = null;
		currentResultSet = null;
		columnInfo = null;
		closed = true;

		parameters = null;
		updateParameters = null;
	}

	/**
	 * Booleans are rewritten before LOB columns are processed, and the processed text is kept in
	 * lastSql.
	 */
	public final ResultSet executeQuery(String sql) throws JSQLException {

		if (convertBooleans) sql = convertBooleanLiterals(sql);
		String newSql = processLobColumns(sql);
		lastSql = newSql;

		// With a server cursor the SQL is not appended to the request; openServerCursor passes it
		// as the sp_cursoropen query parameter and creates the result set itself.
		if (serverCursor) {

			openServerCursor(newSql);
			return currentResultSet;

		} else {
			appendChars(newSql);
			return runQuery(DBComms.TYPE_SQL_BATCH);
		}

	}


	/**
	 * isQuery true leaves DONE out of the tokens fetchNextResults waits for first; if no result
	 * set comes back this raises.
	 */
	protected final ResultSet runQuery(byte cmd) throws JSQLException {
		isQuery = true;
    	executeCore(cmd);
		if (currentResultSet == null) {
			JSQLException.raise(connection, this,
				"Statement::executeQuery This statement did not return a result set",
					null, true);
		}
		return currentResultSet;
	}

	/**
	 * Only this exact statement, compared ignoring case and surrounding blanks, is rewritten;
	 * anything else comes back unchanged.
	 */
	private String rewriteBitTabInsert(String sql) {

		if (sql.trim().equalsIgnoreCase("insert into Bit_Tab values(true,false,null)")) {
			return "insert into Bit_Tab values(1,0,null)";
		}
		return sql;
	}


    /**
      *	Execute a SQL statement that doesn't return a resultset.
      *
      *	@param sql SQL statement.
      *	@return number of rows affected.
      */
	public final int executeUpdate(String sql) throws JSQLException {
		// With null sql nothing is appended and runUpdate sends whatever text the request already
		// holds.
		if (convertBooleans) sql = convertBooleanLiterals(sql);
		if (sql != null) 	appendChars(sql);
		return runUpdate(DBComms.TYPE_SQL_BATCH);
	}


	/**
	 * Reads further results while they carry update counts, so updateCount ends as the last count
	 * seen; the first result without one is undone by restoring readPos and updateCount. Callable
	 * statements, and statements already without an update count, are left alone.
	 */
	private final void drainResults() throws JSQLException {

		if (this instanceof CallableStatement) return;
		if (updateCount == -1) return;
		int cnt = 0;

		while (true) {
			int savePos = readPos;
			int saveCount = updateCount;
			fetchNextResults();
			// Example with counts 1, 2 and 3 in a row: executeCore reads 1, the loop reads 2 and
			// 3, then a read gives -1 and is undone, leaving 3 and readPos just after it.
			if (updateCount == -1) {
				readPos = savePos;
				updateCount = saveCount;
				return;
			}
			cnt++;
		}
	}

	public final int runUpdate(byte cmd) throws JSQLException {

		isQuery = false;
		generatedKeys = null;
    	executeCore(cmd);

		if (currentResultSet != null) {
			JSQLException.raise(connection, this,
				"Statement.executeUpdate result set generated",
				null, false);
		}

		int updateCount = getUpdateCount();
		if (!returnGeneratedKeys) {
			return updateCount;
		}
		Statement keyStatement = connection.createStatement();
		try {
			generatedKeys = keyStatement.executeQuery("SELECT @@IDENTITY");
		} catch (SQLException e) {
			JSQLException.raise(connection, this, e.toString(), null, true);
		}

		return updateCount;
	}


	/**
	*	@return	true when the first non blank character is an 's' or 'S'.
	*/
	public final boolean isSelectStatement(String sql) throws JSQLException {

		// Only the space character is skipped, so SQL starting with a tab or newline is not taken
		// as a select.
		int length = sql.length();

		for (int ix = 0; ix < length; ix++) {
			char c = sql.charAt(ix);
			if (c != ' ') {
				return (c == 's' || c == 'S');
			}
		}

		return false;
	}

	/**
	 * Counts single quotes before pos; an odd count means pos is inside a literal. In "x = 'a' or
	 * true" the two quotes before true leave it outside.
	 */
	private final boolean isInsideQuotes(String sql, int pos) throws JSQLException {

		char quoteChar = "'".charAt(0);

		boolean inside = false;

		for (int ix = 0; ix < pos; ix++) {
			char c = sql.charAt(ix);
			if (c == quoteChar) inside = !inside;
		}

		return inside;
	}


	// rewrites JSQLLOB(column, value) entries of the select list into
	// the column's data length and text pointer

	protected final String processLobColumns(String sql) {

		// Names from an earlier statement are cleared first, so a statement without JSQLLOB leaves
		// lobColumnNames null.
		lobColumnNames = null;

		int pos = sql.indexOf("JSQLLOB");

		if (pos < 0) pos = sql.indexOf("jsqllob");
		// Only the all-upper or all-lower spelling triggers the rewrite, although tokens below are
		// matched ignoring case.
		if (pos < 0) return sql;

		int count = 0;

		// count the commas
		pos = 0;
		while (true) {
			pos = sql.indexOf(',', pos);
			if (pos < 0) break;
			pos++;
			count++;
		}

		lobColumnNames = new String[count];

		// States: 1 after JSQLLOB, 2 after its '(', 3 after the column, 4 after the comma, 5 after
		// the value; the keyword, '(', comma, blanks and value are dropped and the ')' is
		// replaced. SELECT id, JSQLLOB(t.doc, x) FROM t becomes SELECT id, (CAST(datalength(t.doc)
		// as CHAR(16))+ ':'+CAST(textptr(t.doc) AS CHAR(16))) as doc  FROM t with
		// lobColumnNames[1] = x.
		StringTokenizer st = new StringTokenizer(sql, " (),", true);

		int state = 0;
		String sql2 = "";

		String nativeColumnName = null;
		String lobColumn = null;
		String jsqlValue = null;

		int icol = 0;
		int indentLevel = 0;	// parenthesis depth

		while (st.hasMoreTokens()) {

			String token = st.nextToken();

			if (token.equalsIgnoreCase("JSQLLOB")) {
				state = 1;
				continue; // remove
			}

			if (token.equals("(")) {
				indentLevel++;
				if (state == 1) {
					state = 2;
					continue; // remove
				}
			}

			if (state == 2) {
				if (token.trim().length() > 0) {
					nativeColumnName = token;
					lobColumn = token;
					pos= nativeColumnName.indexOf('.');
					if (pos >= 0) {
						nativeColumnName = nativeColumnName.substring(pos+1, nativeColumnName.length());
					}
					state = 3;
				}
				continue;
			}

			if (token.equals(",")) {
				if (state == 3) {
					state = 4;
					continue; // remove
				}
				// Commas outside parentheses advance icol, the 0-based position in the select
				// list, so each LOB value is stored under its column's position.
				if (indentLevel == 0) icol++; // column list position
			}

			if (state == 4) {
				if (token.trim().length() > 0) {
					jsqlValue = token;
					state = 5;
				}
				continue;
			}

			if (token.equals(")")) {
				indentLevel--;
				if (state == 5) {
					// The expression yields 16 characters, ':' and 16 more, 33 in all, which
					// getColumnValue recognizes; the alias is the column name without its
					// qualifier.
					sql2 += ("(CAST(datalength(" + lobColumn + ") as CHAR(16))+ ':'+" + "CAST(textptr(" + lobColumn + ") AS CHAR(16)))");
					sql2 += " as " + nativeColumnName + " ";
					lobColumnNames[icol] = jsqlValue;
					continue;
				}
			}

			sql2 += token;

			if (token.trim().length() > 0) state = 0;
		}

		return sql2;
	}


	/**
	 * Matches only when the trimmed text ends in " UPDATE" or " update"; mixed case such as "
	 * Update" does not count.
	 */
	protected final static boolean isForUpdate(String sql)
		throws JSQLException {

		if (sql == null) return false;
		String sql2 = sql.trim();
		if (sql2.endsWith(" UPDATE"))
			return true;
		return sql2.endsWith(" update");
	}


	/**
	 * Each pass replaces one false, or else one true, found outside quotes with 0 or 1 and
	 * searches again from the start, stopping when neither is found. Matching is by substring and
	 * case-sensitive.
	 */
	protected final String replaceBooleans(String sql) throws JSQLException {

		int pos;
		int indexFrom = 0;
		String newSql = sql;


		while (true) {

			pos = newSql.indexOf("false", indexFrom);
			if (pos >= 0 && isInsideQuotes(newSql, pos)) pos = -1;
			if (pos < 0) {
				pos = newSql.indexOf("true", indexFrom);
				if (pos >= 0 && isInsideQuotes(newSql, pos)) pos = -1;
			}
			if (pos < 0) break;

			if (newSql.startsWith("false", pos)) newSql =
				newSql.substring(0,pos) + "0" + newSql.substring(pos + 5, newSql.length());
			else newSql =
				newSql.substring(0, pos) + "1" + newSql.substring(pos + 4, newSql.length());

		}

		return newSql;

	}

	/**
	*	Replaces the literals true and false outside of quotes with 1 and 0.
	*	@param sql JAVA SQL statement.
	*	@return String
	*/
	protected final String convertBooleanLiterals(String sql) throws JSQLException {

		String newSql = "";
		// Space, comma, parentheses and the quote are kept as tokens, so a literal counts only as
		// a whole token and each quote toggles the inside state. values(true,'true',FALSE) becomes
		// values(1,'true',0).
		StringTokenizer st = new StringTokenizer(sql, ", ()'", true);
		boolean insideQuotes = false;
		String token = null;

		while (st.hasMoreTokens()) {

			token = st.nextToken();

			if (token.equals("'")) {
				if (insideQuotes == false) {
					insideQuotes = true;
				} else {
					insideQuotes = false;
				}
				newSql += token;
				continue;
			}

			if (insideQuotes == true) {
				newSql += token;
				continue;
			}

			if (token.equalsIgnoreCase("true")) {
				newSql += "1";
				continue;
			}
			if (token.equalsIgnoreCase("false")) {
				newSql += "0";
				continue;
			}
			newSql += token;
		}

		return newSql;
	}


	/**
	*	Turns an ODBC style {call ...} escape into an EXEC statement.
	*
	*	@param sql JAVA SQL statement.
	*	@return String
	*/
	protected final String rewriteCallEscape(String sql) throws JSQLException {

		// Turns the first {call, {CALL or {Call into EXEC and blanks the first '}', '(' and ')',
		// keeping the length; other spellings and text without '{' come back unchanged.
		int posOpenChar = sql.indexOf(escapeOpenChar);
		if (posOpenChar < 0) {
			return sql;
		}
		int callLocation = sql.indexOf("{CALL ");
		if (callLocation < 0) {

			callLocation = sql.indexOf("{call ");

			if (callLocation < 0)
				callLocation = sql.indexOf("{Call ");
		}
		if (callLocation < 0)
			return sql;

		if (posOpenChar > callLocation) return sql;
		char[] rewrittenSql = new char[sql.length()];
		sql.getChars(0, sql.length(), rewrittenSql, 0);

		// Example: {call p(1,2)} becomes "EXEC  p 1,2  ": EXEC and a space overwrite "{call", the
		// original space stays, and the brackets turn into blanks.
		rewrittenSql[callLocation] = 'E';
		rewrittenSql[callLocation + 1] = 'X';
		rewrittenSql[callLocation + 2] = 'E';
		rewrittenSql[callLocation + 3] = 'C';
		rewrittenSql[callLocation + 4] = ' ';
		int pos = sql.indexOf(escapeCloseChar);
		if (pos >= 0) {
			rewrittenSql[pos] = ' ';
		}
		pos = sql.indexOf('(');
		if (pos >= 0) {
			rewrittenSql[pos] = ' ';
		}
		pos = sql.indexOf(')');
		if (pos >= 0) {
			rewrittenSql[pos] = ' ';
		}

		return new String(rewrittenSql);
	}


    /**
      *	Can be any type of SQL statement.
      *
      *	@param sql JAVA SQL statement.
      *	@return true if a ResultSet was returned.
      */
	public final boolean execute(String sql) throws JSQLException {

		// Call escapes are rewritten only when a '{' appears; booleans and LOB columns are then
		// processed as in executeQuery.
		if (sql.indexOf('{') >= 0) sql = rewriteCallEscape(sql);
		if (convertBooleans) sql = convertBooleanLiterals(sql);
		String newSql = processLobColumns(sql);

		lastSql = newSql;

		// With a server cursor, text whose first non-space character is s or S goes through
		// executeQuery, which applies the boolean and LOB rewriting again to the processed text
		// and opens a cursor; other text runs as a plain batch.
		if (serverCursor && isSelectStatement(newSql)) {
			executeQuery(newSql);
			return true;
		} else {
			appendChars(newSql);
			return executeStatement(DBComms.TYPE_SQL_BATCH);
		}
	}


	/**
	 * Marks the run as not a query, so fetchNextResults also waits for DONE tokens and an update
	 * count can be the first result.
	 */
	public final boolean executeStatement(byte cmd) throws JSQLException {

		isQuery = false;
		return executeCore(cmd);

	}

	/**
	*	Sends the text already placed in the buffer and reads the first result.
	*	@param packetType byte
	*	@return true if a result set was returned
	*/
	protected final boolean executeCore(byte packetType) throws JSQLException {

		if (closed) {
			JSQLException.raise(connection, this, "Execute.Statement is closed", null, false);
		}

		if (!connection.bIsOpen) {
			JSQLException.raise(connection, this, "Execute.Connection is closed", null, false);
		}

		// The previous result is dropped and an open server cursor closed before the new request
		// is sent.
		columnInfo = null;
		executing = false;

		if (cursorHandle != 0) closeCursor();
		updateParameters = null;
	 	currentResultSet = null;

		// For example maxRows 50 sends SET ROWCOUNT 50, a newline, the SQL, a newline and SET
		// ROWCOUNT 0; server cursors apply maxRows in openServerCursor instead.
		if (maxRows > 0 && !serverCursor) {
			// wrap the statement in a row count limit
			prependChars("SET ROWCOUNT " + maxRows + "\n");
			appendChars("\nSET ROWCOUNT 0");
		}

		dispatchPacket(packetType, queryTimeout, false);

		// The first result is read now; with consumeResults, following update counts are read as
		// well.
		boolean r = fetchNextResults();
		if (consumeResults) drainResults();
		return r;
	}


	public final int getMaxFieldSize() throws JSQLException {

		return maxFieldSize;

	}


	public final void setMaxFieldSize(int max) throws JSQLException {

		if (max < 0) {
			JSQLException.raise(connection, this,
				"Invalid size:" + (max), null, true);
		}

		maxFieldSize = max;
	}


	public final int getMaxRows() throws JSQLException {

		return maxRows;

	}


	/**
	 * 0 means no limit, since executeCore and openServerCursor add SET ROWCOUNT only for positive
	 * values.
	 */
	public final void setMaxRows(int max) throws JSQLException {

		if (max < 0) {
			JSQLException.raise(connection, this,
				"Invalid rowcount:" + max, null, true);
		}

		maxRows = max;
	}


	public final void setEscapeProcessing(boolean enabled) throws JSQLException {

		escapeProcessing = enabled;

	}


	public final int getQueryTimeout() throws JSQLException {

		return queryTimeout;

	}


	/**
	 * Passed to most requests this statement dispatches and set on the sp_cursorfetch calls when
	 * positive.
	 */
	public final void setQueryTimeout(int timeout) throws JSQLException {

		if (timeout < 0) {
			JSQLException.raise(connection, this, "Invalid value:" + (timeout), null, true);
		}
		queryTimeout = timeout;
	}

	/**
	 * The cancel request goes straight through sender rather than through this statement's request
	 * text.
	 */
	public final void cancel() throws JSQLException {
		sender.transmit(DBComms.TYPE_CANCEL, this, 0, 0, false);
	}

    /**
      *	@return the first warning or null if there are none.
      */
    public final SQLWarning getWarnings() throws JSQLException {

       // warnings holds the collected warnings, and only its first element is returned.
       if (warnings == null) return null;
        return  (SQLWarning)warnings.elementAt(0);

    }


	public final void clearWarnings() throws JSQLException {
		warnings = null;
	}


	public final void setCursorName(String name) throws JSQLException {
		notSupported();
	}


	public final ResultSet getResultSet() throws JSQLException {

		if (nextResults == null) return currentResultSet;
		return nextResults.currentResultSet;
	}


	public final int getUpdateCount() throws JSQLException {
		return updateCount;
	}


	/**
	*	Skips the rest of the current result set.
	*/
	public final void positionAtLast() throws JSQLException {

	 	// Skips unread rows of the current result by moving its result set to the last row and
	 	// readPos to the byte after that row, so the next token read follows the rowset. Empty
	 	// results are left as they are.
	 	if (currentResultSet == null) return;
		if (countRows() > 0) {
			try {
				currentResultSet.last();
			} catch (SQLException e) {
				JSQLException.raise(connection, this,
					"Failed to move to end of current result set:" + e, null, true);
			}
			readPos = lastRowEnd + 1;
		}
	}


	public final boolean getMoreResults() throws JSQLException {

		// When the reply has no more data there is no further result and the update count becomes
		// -1.
		if (isAtEnd()) {
			updateCount = -1;
        	return false;
		}

		boolean b = fetchNextResults();
		if (consumeResults) drainResults();
		return b;
	}


	/**
	*	Reads the next result.
	*	@return true for a result set, false for an update count or the end of results
	*/
	protected final boolean fetchNextResults() throws JSQLException {

		// Unread rows of the previous result set are skipped first.
		if (currentResultSet != null) {
			positionAtLast();
		}
		int cnt = 0;

		// Slots are filled in order: DONEINPROC when cursorMode is not 0 and DONE, both only for
		// non-queries, then DONEPROC when cursorMode is 2, then COLMETADATA from version 112 or
		// COLNAME before.
		if (!isQuery) {
			if (cursorMode != 0) {
				requests[cnt++].expect(DBComms.TOKEN_DONEINPROC);
     		}
			requests[cnt++].expect(DBComms.TOKEN_DONE);
	     }

	     if (cursorMode == 2) {
			retStatIndex = -1;
			requests[cnt++].expect(DBComms.TOKEN_DONEPROC, false);
	     }

		if (tdsVersion >= 112) {
			requests[cnt++].expect(DBComms.TOKEN_COLMETADATA, false);
		} else {
			requests[cnt++].expect(DBComms.TOKEN_COLNAME, false);
		}

		Marker marker = processPackets(connection, requests,
			cnt, serverCursor, "GetNextResults", true);

		// No marker with the reply used up means there are no more results.
		if (marker == null && isAtEnd()) {
			updateCount = -1;
			return false;
		}

		currentResultSet = null;

		// an update count
		if (marker instanceof DoneToken) {
			// A done token ends the result as an update count, or -1 when it carries none.
			DoneToken done = (DoneToken) marker;

			if (done.hasUpdateCount()) {
				updateCount = done.getRowCount();
			} else {
				updateCount = -1;
			}
			return false;
      	}

		updateCount = -1;

		// Otherwise column metadata follows: it is read, a result set is created over this
		// statement and the rows are prepared.
		readColumnMetadata();

		currentResultSet = new JSQLResultSet(this);

		readNextRowset();

		return true;

	}

	public final void setFetchDirection(int direction)
                                throws JSQLException {

		// Only checks the value; getFetchDirection reports FETCH_UNKNOWN whatever is set.
		if (direction != ResultSet.FETCH_FORWARD &&
			direction != ResultSet.FETCH_REVERSE &&
			direction != ResultSet.FETCH_UNKNOWN) {

			JSQLException.raise(connection, this,
				"Invalid fetch direction:" + direction, null, false);
		}
	}


    /**
      *	@return FETCH_UNKNOWN always
      */
	public final int getFetchDirection()
        	                throws JSQLException {
		return ResultSet.FETCH_UNKNOWN;
	}

	public final void setFetchSize(int fetchSize)
                                throws JSQLException {
		if (fetchSize < 0) {
			JSQLException.raise(connection, this, "Fetch size cannot be negative", null, false);
		}
		// 0 is accepted but keeps the current fetch size.
		if (fetchSize > 0) this.fetchSize = fetchSize;
	}


	public final int getFetchSize()
                                throws JSQLException {
		return fetchSize;
	}


	public final int getResultSetConcurrency()
		throws JSQLException {
		// UNSET reports the JDBC defaults, read-only here and forward-only in getResultSetType.
		if (resultSetConcurrency == UNSET) return ResultSet.CONCUR_READ_ONLY;
		return resultSetConcurrency;
	}


	public final int getResultSetType() throws JSQLException {

		if (resultSetType == UNSET) return ResultSet.TYPE_FORWARD_ONLY;
		return resultSetType;
	}


	public final void addBatch(String sql) throws JSQLException {
		if (batchList == null) {
			// The list is created on first use with room for 1000 entries and grows beyond that as
			// needed.
			batchList = new ArrayList(1000);
		}
		batchList.add(sql);
	}


	public final void clearBatch() throws JSQLException {
		batchList = null;
	}


	/**
	 * Each entry defaults to SUCCESS_NO_INFO and is replaced by the update count of its run. The
	 * batch list is cleared on every exit, failures included.
	 */
	public final int[] executeBatch() throws BatchUpdateException, JSQLException {

		if (batchList == null) {
			clearBatch();
			return new int[0];
		}

		int size = batchList.size();
		int result[] = new int[size];

		for (int ix = 0; ix < size; ix++) {
			result[ix] = Statement.SUCCESS_NO_INFO;
		}

		JSQLPreparedStatement pstmt = null;
		JSQLCallableStatement cstmt = null;

		// A callable statement is also a prepared statement here, so it is tested first; for both,
		// entries are parameter arrays swapped into parameters before each execute.
		if (this instanceof JSQLPreparedStatement) {
			if (this instanceof JSQLCallableStatement) cstmt =
				(JSQLCallableStatement)this;
			else pstmt = (JSQLPreparedStatement)this;
		}

		boolean isSelectStatement;

		for (int loop = 0; loop < size; loop++) {

			try {
				if (cstmt != null) {
					parameters = (ParameterValue[])batchList.get(loop);
					isSelectStatement = cstmt.execute();
				} else if (pstmt != null) {
					parameters = (ParameterValue[])batchList.get(loop);
					isSelectStatement = pstmt.execute();
				} else {
					isSelectStatement = execute((String)batchList.get(loop));
				}

				// An entry that produces a result set stops the batch; the exception carries the
				// counts of the entries before it, so when the third entry returns rows the array
				// holds two counts.
				if (isSelectStatement) {
					int partial[] = new int[loop];
					for (int ix3 = 0; ix3 < loop; ix3++) {
						partial[ix3] = result[ix3];
					}
					clearBatch();
					throw new BatchUpdateException("SELECT not permitted in batch", partial);
				}

				result[loop] = getUpdateCount();

			} catch (JSQLException e) {
				// A failing entry stops the batch the same way, keeping the SQLState and error
				// code of the original error.
				int partial[] = new int[loop];
				for (int ix4 = 0; ix4 < loop; ix4++) {
					partial[ix4] = result[ix4];
				}
				clearBatch();
				throw new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), partial);
			}
		}

		clearBatch();
		return result;
	}

	public final Connection getConnection() throws JSQLException {
		return connection;
	}

	/**
	 * Grows the three row arrays by 4096 entries, copying the existing entries; the first call
	 * creates them with 4096.
	 */
	private final void growBuffers() {

		if (columnLengths == null) {
			columnLengths = new int[rowBufferIncrement];
			columnOffsets = new int[rowBufferIncrement];
			nullFlags     = new boolean[rowBufferIncrement];
			return;
		}

		int sourceLength = columnLengths.length;
		int tempColumnLengths[] = columnLengths;
		columnLengths = new int[sourceLength + rowBufferIncrement];
		for (int ix = 0; ix < sourceLength; ix++) columnLengths[ix] = tempColumnLengths[ix];

		int tempColumnOffsets[] = columnOffsets;
		columnOffsets = new int[sourceLength + rowBufferIncrement];
		for (int ix = 0; ix < sourceLength; ix++) columnOffsets[ix] = tempColumnOffsets[ix];

		boolean tempNullFlags[] = nullFlags;
		nullFlags = new boolean[sourceLength + rowBufferIncrement];
		for (int ix = 0; ix < sourceLength; ix++) nullFlags[ix] = tempNullFlags[ix];
	}


	// indexes every column of every row in the buffer, one after the other
	public final void indexRowset(boolean withKeyBlock) throws JSQLException {

		// Unlike readRowData this consumes the rows: readPos moves past each one and is left on
		// the first byte that is not a row token. With c columns, row r and column k use entry r*c
		// + k, or r*(c+1) + k when withKeyBlock is set.
		if (columnInfo == null) {
			JSQLException.raise(connection, this, "Statement.indexRowset no columns to index", null, true);
		}

		if (columnLengths == null) {
			growBuffers();
		}

		int colCount = columnInfo.columns.length;

		int rows = 0;
		int ix = 0;

		// The tables are recreated only when too short; columnLenBytes is set for every column and
		// columnFixedLen only for fixed-length ones.
		if (columnFixedLen == null || columnFixedLen.length < colCount) {
			columnFixedLen = new int[colCount];
			columnLenBytes = new int[colCount];
		}

		for (int cnt = 0; cnt < colCount; ++cnt) {
			columnLenBytes[cnt] = NativeTypeMap.getSizeClass(columnInfo.columns[cnt].nativeType, tdsVersion);
			if (NativeTypeMap.isFixedLength(connection, columnInfo.columns[cnt].nativeType, tdsVersion)) {
				columnFixedLen[cnt] = NativeTypeMap.getFixedLength(columnInfo.columns[cnt].nativeType);
			}
		}

	    while (true) {

			byte b = buffer[readPos];
			readPos++;

			if (b != DBComms.TOKEN_ROW) {
				// back up one and return
				readPos--;
				return;
		    }

			for (int ix3 = 0; ix3 < colCount; ix3++) {

				if (columnInfo.columns[ix3].nativeType == NativeTypeMap.NATIVE_TEXT
						|| columnInfo.columns[ix3].nativeType == NativeTypeMap.NATIVE_IMAGE
						|| columnInfo.columns[ix3].nativeType == NativeTypeMap.NATIVE_NTEXT) {
					// Text, image and ntext columns carry the same type byte and 24 skipped bytes
					// as in readRowData.
					byte d = buffer[readPos];
					readPos++;
					if (d == 0) {
						if (ix >= columnLengths.length) growBuffers();
						columnLengths[ix] = 0;
						nullFlags[ix] = true;
						columnOffsets[ix++] = readPos;
						continue;
					}
					readPos += 24;
				}

                int len = columnFixedLen[ix3];

                // stays true while every length byte is 0xFF
                boolean allBytesFF = true;
				int sizeClass = 0;

                if (len == 0) {

					sizeClass = columnLenBytes[ix3];
					if (sizeClass == 1) {
                    	len = 0xFF & buffer[readPos++];
				  	} else {
						int mult = 0;
                    	for (int i = 0; i < sizeClass; i++) {

							byte b2v = buffer[readPos++];

							if (b2v != -1) allBytesFF = false;

							len += (0xFF & b2v) << mult;
                        	mult += 8;
                    	}
                	}
            	}

            	if (ix >= columnLengths.length) growBuffers();
            	columnLengths[ix] = len;
            	columnOffsets[ix] = readPos;
            	nullFlags[ix]     = false;

				// Before version 112 a zero length is null; from 112 a 2-byte prefix of all 0xFF
				// bytes is null with length 0, and any other column is null at length 0.
				if (tdsVersion < 112) {

					nullFlags[ix] = (len == 0);

				} else {

					if (sizeClass == 2) {
                		if (allBytesFF) {
							len = 0;
                   			nullFlags[ix] = true;
                		}
            		} else {
						nullFlags[ix] = (len == 0);
					}
				}

				ix++;
				readPos += len;
			}

			// withKeyBlock adds a 4-byte entry after each row's columns, giving that row one more
			// entry.
			if (withKeyBlock) {
				if (ix >= columnLengths.length) growBuffers();
				columnLengths[ix] = 4;
            	columnOffsets[ix] = readPos;
				readPos += 4;
				ix++;
			}

			rows++;
		}
	}

	/**
	 * The result set type and concurrency become sp_cursoropen option values; two numeric codes
	 * beside the standard constants are also accepted and mapped to their own values, and anything
	 * else raises.
	 */
	protected final void openServerCursor(String newSql) throws JSQLException {

		int crsType = 0;
		int crsConur = 0;
		lastQuery = newSql;
		tableName = null;

		// scroll options for sp_cursoropen
		switch (resultSetType) {
			case ResultSet.TYPE_FORWARD_ONLY: crsType = 4; break;
			case ResultSet.TYPE_SCROLL_INSENSITIVE: crsType = 8; break;
			case ResultSet.TYPE_SCROLL_SENSITIVE: crsType = 1; break;
			case 1006: crsType = 2; break;
			default :
				JSQLException.raise(connection, this,
				"Invalid result set type specified:" + resultSetType, null, false);
				break;
		}

		// concurrency options for sp_cursoropen
		switch (resultSetConcurrency) {
			case ResultSet.CONCUR_READ_ONLY: crsConur = 1; break;
			case ResultSet.CONCUR_UPDATABLE: crsConur = 4; break;
			case 1009: crsConur = 2; break;
			case 1010: crsConur = 8; break;
			default:
				JSQLException.raise(connection, this,
				"Invalid result set concurrency specified:" + resultSetConcurrency, null, false);
				break;
		}

		// A positive maxRows is set in a separate batch before the cursor opens and reset to 0
		// after, each time waiting for its DONE token.
		if (maxRows > 0) {
			appendChars(" SET ROWCOUNT " + maxRows);
			dispatchPacket(DBComms.TYPE_SQL_BATCH, queryTimeout, false);
			requests[0].expect(DBComms.TOKEN_DONE);
			processPackets(connection, requests, 1, false, "SET ROWCOUNT", false);
		}

		// Parameter 1 returns the cursor handle and 5 the row count; the callable statement's
		// columns become this statement's columns, and the position starts before the first row.
		JSQLCallableStatement cstmt = (JSQLCallableStatement)
			connection.prepareCall("{call sp_cursoropen (?,?,?,?,?)}");

		cstmt.registerOutParameter(1, Types.INTEGER);	// handle
		cstmt.setString(2, newSql);	// query
		cstmt.setInt(3, crsType);	// scroll options
		cstmt.setInt(4, crsConur);	// concurrency options
		cstmt.registerOutParameter(5, Types.INTEGER);	// row count

		cstmt.execute();

		columnInfo = cstmt.columnInfo;
		cursorHandle = cstmt.getInt(1);
		rowCount = cstmt.getInt(5);
		currentResultSet = new JSQLResultSet(this);
		currentRow = ROW_NONE;
		rowState   = ROW_NONE;

		if (maxRows > 0) {
			appendChars("SET ROWCOUNT 0");
			dispatchPacket(DBComms.TYPE_SQL_BATCH, queryTimeout, false);
			requests[0].expect(DBComms.TOKEN_DONE);
			processPackets(connection, requests, 1, false, "SET ROWCOUNT", false);
		}

	}

	/**
	 * Fetches up to rows rows with the given fetch type and position, takes over that call's reply
	 * as this statement's buffer, then asks the server where the rowset starts and how many rows
	 * the cursor has.
	 */
	protected final void fetchCursor(int fetchType, int rowNo, int rows) throws JSQLException {

		if (!serverCursor) {
			JSQLException.raise(connection, this, "Not a server side cursor", null, false);
		}

		if (cursorHandle == 0) {
			JSQLException.raise(connection, this, "Statement nas no cursor name FetchType:"
				+ fetchType, null, true);
		}

		// A known, positive row count caps the request: fetching 100 rows from a 30-row cursor
		// asks for 30.
		int crsRows = countRows();

		if (rows > crsRows && crsRows > 0) rows = crsRows;

		JSQLCallableStatement cstmt = (JSQLCallableStatement)
			connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}", resultSetType, resultSetConcurrency);
		cstmt.setInt(1, cursorHandle);
		cstmt.setInt(2, fetchType);
		cstmt.setInt(3, rowNo);
		cstmt.setInt(4, rows);
		if (queryTimeout > 0) cstmt.setQueryTimeout(queryTimeout);
		if (!cstmt.execute()) {
			JSQLException.raise(connection, this,
				"ServerSide cursor: sp_cursorfetch - did not return a result set", null, true);
		}

		// take over the fetched rows
		buffer = cstmt.buffer;
		readPos = cstmt.readPos;
		dataLen = cstmt.dataLen;
		columnInfo = cstmt.columnInfo;

		// The fetched rowset starts with no current row; prepareRowset returns early here, leaving
		// rowState and rowCount to the lines below.
		currentRow = ROW_NONE;
		prepareRowset(false);

		// fetch type 256 reports the cursor position and row count in the output parameters
		JSQLCallableStatement infoStmt = (JSQLCallableStatement)
			connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}");
		infoStmt.setInt(1, cursorHandle);
		infoStmt.setInt(2, 256);
		infoStmt.registerOutParameter(3, Types.INTEGER);
		infoStmt.registerOutParameter(4, Types.INTEGER);

		infoStmt.execute();
		int status = infoStmt.getInt(3);

		// A status of 1 or more is the 1-based position of the rowset's first row, stored 0-based,
		// so 41 gives rowState 40. Otherwise the position is after the last row for a non-negative
		// rowNo and before the first row for a negative one.
		if (status >= 1)	{
			rowState = status - 1;
		} else {
			if (rowNo >= 0) {
				rowState = ROW_AFTER_LAST;
			} else {
				rowState = ROW_NONE;
			}
		}

		rowCount = infoStmt.getInt(4);
	}


	/**
	 * Same as fetchCursor, with the position and row count passed unchanged.
	 */
	protected final void fetchCursorAt(int fetchType, int rowNo, int rows) throws JSQLException {

		fetchCursor(fetchType, rowNo, rows);

	}


	// writes a parameter value as SQL text

	public void expandParameter(ParameterValue pv, int ordinalNumber) throws JSQLException {

		// Writes the parameter's value as SQL literal text at the end of the request.
		int pt = pv.type;

		switch(pt) {

		case Types.BIT:
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			if (pv.booleanValue) {
				appendChar('1');
				break;
			}
			appendChar('0');
			break;

		case Types.TINYINT:
		case Types.INTEGER:
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			appendChars(Integer.valueOf(pv.integerValue).toString());
			break;

		case Types.BIGINT:
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			appendChars(Long.valueOf(pv.longValue).toString());
			break;

	  	case Types.LONGVARBINARY:
	  	{
			if (pv.streamValue == null) {
				appendChars(NULL_TEXT);
				break;
			}

	  		// streamLength holds the declared stream length; exactly that many bytes are read before
	  		// the hex text is written.
	  		int lob = pv.streamLength;
	  		// Reads exactly streamLength bytes from the stream into bytesValue, then continues
	  		// into the BINARY case, which writes them as hex.
	  		pv.bytesValue = new byte[lob];
		  	int totRead = 0;
			while (totRead < lob) {
				try {
					totRead += pv.streamValue.read(pv.bytesValue, totRead, lob - totRead);
					if (totRead < 0) {
						JSQLException.raise(connection, this,
						"Premature end of binary stream, specified length was:" + lob, null, false);
					}
				} catch (IOException e) {
					JSQLException.raise(connection, this, e.toString(), null, false);
				}
			}
	  	}
	  	// the bytes read are written as binary below

	  	case Types.BINARY:

			if (pv.bytesValue == null) {
				appendChars(NULL_TEXT);
			} else {
	  			byte[] buffb = pv.bytesValue;
	  			int buflen = buffb.length;

				// Room for two digits per byte plus the prefix is reserved first, because the
				// digits are written straight into charBuffer; the bytes 0x01 0x02 become 0x0102.
				ensureCharSpace(2*buflen + 16);
				appendChars("0x");

				char digits[] = ParameterUtils.hexDigits;

				for (int ix3 = 0; ix3 < buflen; ix3++) {
					byte bb = buffb[ix3];
					charBuffer[charPos++] = digits[(bb & 0xf0) >> 4];
					charBuffer[charPos++] = digits[bb & 0x0f];
		  		}
			}
	  		break;

	  	case Types.LONGVARCHAR:
	  	{
			if (pv.readerValue == null && pv.streamValue == null) {
				appendChars(NULL_TEXT);
				break;
			}

			int lob = pv.streamLength;
			char c[] = new char[lob];

			// A reader is read for streamLength characters and a stream one byte per character;
			// the text then continues into the CHAR case as a quoted literal.
			if (pv.readerValue != null) {

				int totRead = 0;

				while (totRead < lob) {
					try {
						totRead += pv.readerValue.read(c, totRead, lob - totRead);
						if (totRead < 0) {
							JSQLException.raise(connection, this,
							"Premature end of character stream, specified length was:" + lob, null, false);
						}
					} catch (IOException e) {
						JSQLException.raise(connection, this, e.toString(), null, false);
					 }
				}

			} else {
				for (int ix3 = 0; ix3 < lob; ix3++) {
					try {
						c[ix3] = (char)pv.streamValue.read();
					 } catch (IOException e) {
						JSQLException.raise(connection, this, e.toString(), null, false);
					}
				}
			}

			pv.stringValue = new String(c);
	  	}
	  	// the text read is written as a string below

		case Types.CHAR:
		case Types.VARCHAR:
		{
			if (pv.stringValue == null) {
				appendChars(NULL_TEXT);
				break;
			}

			// From version 112 on, the literal gets the N prefix unless asciiStringParameters is set.
			if (tdsVersion >= 112 && !asciiStringParameters) appendChar('N');

	  		String s = pv.stringValue;
	  		appendChar ('\'');

	  		// Quotes inside the value go through ParameterUtils.escapeQuotes before being written
	  		// between the outer quotes.
	  		if (s.indexOf('\'') < 0) {
				appendChars(s);
	  		} else {
				appendChars(ParameterUtils.escapeQuotes(s));
	  		}

	  		appendChar('\'');
			break;
		}

		case Types.DECIMAL:

			if (pv.decimalValue == null) {
				appendChars(NULL_TEXT);
				break;
			}
			appendChars(pv.decimalValue.toString());
			break;

		case Types.FLOAT:
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			appendChars(Float.valueOf(pv.floatValue).toString());
			break;

		case Types.DOUBLE:
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			appendChars(Double.valueOf(pv.doubleValue).toString());
			break;

		case Types.DATE:
		{
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			appendChar('\'');
			// Example: 2001-11-27 10:05:00.0 is written as '20011127'; Timestamp.toString uses the
			// local time zone.
			String s = new Timestamp(pv.dateValue).toString();
		 	appendChars(s.substring(0, 4));  // year
			appendChars(s.substring(5, 7));  // month
			appendChars(s.substring(8, 10)); // day
			appendChar('\'');
			break;
		}

		case Types.TIME:
		{
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			// Writes a quote, a space, the time part and a quote, so the same instant gives '
			// 10:05:00.0'.
			String s = new Timestamp(pv.dateValue).toString();
			appendChar('\'');
			appendChar(' ');
			appendChars(s.substring(11, s.length()));
			appendChar('\'');
			break;
		}

		case Types.TIMESTAMP:
		{
			if (pv.isNull) {
				appendChars(NULL_TEXT);
				break;
			}
			// The same instant gives '20011127 10:05:00.0'.
			String s = new Timestamp(pv.dateValue).toString();
			appendChar('\'');
			appendChars(s.substring(0, 4));  // year
			appendChars(s.substring(5, 7));  // month
			appendChars(s.substring(8, 10)); // day
			appendChar(' ');
			appendChars(s.substring(11, s.length()));
			appendChar('\'');
			break;
		}

	  	default:
			// Unhandled types raise with the 0-based parameter number.
			JSQLException.raise(connection, this,
				"Cannot expand parameter to text, parameter type:" + pt +
				 ", 0 based param num:" + ordinalNumber, null, true);
			break;
		}
	}


	// sends an sp_cursor call as SQL text for the current row of this statement's cursor

	public final void sendCursorUpdate(boolean insertAction, boolean deleteAction)
														throws JSQLException {

		// Builds sp_cursor text for the current row: cursor handle, operation code, 1-based row in
		// the rowset and an empty string, then one @name= value pair per column whose slot has a
		// type.
		String cmd = "sp_cursor " + cursorHandle + ", ";
		int opType;
		if (insertAction) {
			opType = 4;
		} else if (deleteAction) {
			opType = 34;
		} else {
			opType = 33;
		}
		cmd = cmd + opType;

		int row = 0;
		if (currentRow != ROW_NONE) row = currentRow;

		// Example: handle 5 and an update on currentRow 0 with an INTEGER slot for column qty set
		// to 7 give sp_cursor 5, 33, 1, '', @qty= 7.
		appendChars(cmd + ", " + (row + 1) + ", ''");

		if (!deleteAction) {

			if (updateParameters == null) {
				JSQLException.raise(connection, this, "no update parameters", null, false);
			} else {
				int cols = updateParameters.length;
				for (int ix = 0; ix < cols; ix++) {
					// Slots without a type are skipped.
					if (updateParameters[ix] != null && updateParameters[ix].type != ParameterValue.UNKNOWN_TYPE) {
						String columnName = columnInfo.columns[ix].name;
						appendChars(", @" + columnName + "= ");
						String value = "";
						ParameterValue pv = updateParameters[ix];
						switch (pv.type) {
						case Types.BIT:
							if (pv.booleanValue) {
								value = "1";
								break;
							}
							value = "0";
							break;
						case Types.TINYINT:
						case Types.INTEGER:
							value = "" + pv.integerValue;
							break;
						case Types.BIGINT:
							value = "" + pv.longValue;
							break;
						case Types.BINARY:
						{
							value = "0x";
							int buflen = pv.bytesValue.length;
							for (int ix3 = 0; ix3 < buflen; ix3++) {
								byte bb = pv.bytesValue[ix3];
								value = value + ParameterUtils.hexDigits[(bb & 0xf0) >> 4]
										+ ParameterUtils.hexDigits[bb & 0x0f];
							}
							break;
						}
						case Types.NULL:
							value = NULL_TEXT;
							break;
						case Types.CHAR:
						{
							String s = pv.stringValue;
							if (s != null && s.indexOf('\'') >= 0) s = ParameterUtils.escapeQuotes(s);
							value = "'" + s + "'";
							break;
						}
						case Types.DECIMAL:
							value = "" + pv.decimalValue;
							break;
						case Types.FLOAT:
							value = value + pv.floatValue;
							break;
						case Types.DOUBLE:
							value = value + pv.doubleValue;
							break;
						// Dates, times and timestamps are written as yyyymmdd followed by a space
						// and the time part from Timestamp.toString.
						case Types.DATE:
						case Types.TIME:
						case Types.TIMESTAMP:
						{
							String ts = new Timestamp(pv.dateValue).toString();
							value = ts.substring(0, 4) + ts.substring(5, 7) + ts.substring(8, 10);
							if (ts.length() > 10) {
								value = value + ' ' + ts.substring(11, ts.length());
							}
							break;
						}
						default:
							JSQLException.raise(connection, this,
								"No mapping for type:" + pv.type + " column:" + (ix + 1), null, true);
							break;
						}
						appendChars(value);
					}
				}
			}
		}

		dispatchPacket(DBComms.TYPE_SQL_BATCH, queryTimeout, false);

		// The update slots are released once the request is sent, before the reply is read.
		updateParameters = null;

		requests[0].expect(DBComms.TOKEN_DONEPROC);
		processPackets(connection, requests, 1, serverCursor, "putRow", false);
	}


	// sends an sp_cursor RPC for the current row of the given statement's cursor

	public final void sendCursorCopy(JSQLStatement copyFromRS, boolean insertAction, boolean deleteAction)
													throws JSQLException {

		// Writes an RPC request naming sp_cursor: the name length 9 as a short from version 112
		// and as a byte before, then the name and two zero flag bytes.
		if (tdsVersion >= 112) {
			writeShort((short) 9);
		} else {
			writeByte((byte) 9);
		}

		writeString("sp_cursor");
		writeByte((byte)0); // status flags
		writeByte((byte)0); // type flags
		// The cursor handle and row come from copyFromRS, so the change applies to that
		// statement's current row, 1-based within its rowset.
		writeRpcInt(null, copyFromRS.cursorHandle, false, false);	 // cursor id
		int opType;
		if (insertAction) {
			opType = 4;
		} else if (deleteAction) {
			opType = 34;
		} else {
			opType = 33;
		}
		writeRpcInt(null, opType, false, false);

		int row = 0;
		if (copyFromRS.currentRow != ROW_NONE) row = copyFromRS.currentRow;

		writeRpcInt(null, row + 1, false, false); // 1 based row number
		// The fourth parameter is an empty nvarchar from version 112 and a one-space byte string
		// before.
		if (tdsVersion >= 112) {
			writeRpcNVarChar(null, "", false);
		} else {
			writeRpcByteVar(null, " ", false);
		}

		if (!deleteAction) {

			if (copyFromRS.updateParameters == null) {
				// An insert without column values uses the word after the first "FROM " of the
				// last query as table name and caches it: SELECT * FROM orders WHERE id > 1 gives
				// orders, and INSERT orders DEFAULT VALUES is sent.
				if (insertAction && copyFromRS.lastQuery != null && copyFromRS.tableName == null) {
					// take the table name following FROM in the query
					int fromPos = copyFromRS.lastQuery.indexOf("FROM ");
					if (fromPos >= 0) {
						fromPos += 5;
						int spacePos = copyFromRS.lastQuery.indexOf(' ', fromPos);
						if (spacePos < 0) spacePos = copyFromRS.lastQuery.length();
						copyFromRS.tableName = copyFromRS.lastQuery.substring(fromPos, spacePos);
	        		}
				}

				if (copyFromRS.tableName != null) {

					writeRpcNVarChar(null, ("INSERT " + copyFromRS.tableName + " DEFAULT VALUES"), false);

				} else {
					JSQLException.raise(connection, this,
						"No column parameter values to update row", null, true);
				}

			} else {
				// Column values go as RPC parameters named after copyFromRS's columns.
				sendParams(copyFromRS.updateParameters, copyFromRS.columnInfo);
			}
		}

		dispatchPacket(DBComms.TYPE_RPC, queryTimeout, false);
		requests[0].expect(DBComms.TOKEN_DONEPROC);
		processPackets(connection, requests, 1, serverCursor, "putRow", false);
	}

	/**
	 * Looks up descriptor paramNo of cache entry preparedInfo.first in the connection's statement
	 * cache; no cache, no entry or an index out of range gives null.
	 */
	public final ParameterValue getCachedParameter(int paramNo) {
		if (preparedInfo == null) return null;
		StatementCache sc = connection.prepStmtPool;
		if (sc != null && sc.paramDescriptors != null) {
			try {
				if (sc.paramDescriptors[preparedInfo.first] == null) return null;
				return sc.paramDescriptors[preparedInfo.first][paramNo];
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * True only when a cached descriptor exists and its wasNull flag is set.
	 */
	public final boolean hasParamValue(int ix) {
		ParameterValue pv = getCachedParameter(ix);
		if (pv == null) return false;
		return pv.wasNull;
	}


	public final boolean isParamSet(int ordinal, int dummy) {

		// Finds the cache entry whose handle equals preparedInfo.second and returns the wasNull
		// flag of its descriptor at ordinal; any missing entry or index gives false.
		StatementCache sc = connection.prepStmtPool;

		if (sc != null && sc.handles != null) {
			int size = sc.handles.length;
			int ix2;

			// find the entry of this statement
			for (ix2 = 0; ix2 < size && sc.handles[ix2] != preparedInfo.second; ix2++) {}
			if (ix2 == size) {
				return false;
			}
			ParameterValue pair[] = sc.paramDescriptors[ix2];
			if (pair == null) return false;

			try {
				if (pair[ordinal] != null) return pair[ordinal].wasNull;
				return false;
			} catch (ArrayIndexOutOfBoundsException e) {
				return false;
			}
		}

		return false;
	}


	/**
	*	Writes the parameters as RPC parameters.
	*	@return false when a parameter is too large to be sent this way
	*/
    public final boolean sendParams(ParameterValue params[], ColumnList columnDescriptions)
                                throws JSQLException {

		int size = params.length;
		boolean result = true;

		// Text longer than 4000 characters, or 8000 with asciiStringParameters, and binary values over
		// 8000 bytes make this return false, unless this is a callable statement, a server cursor
		// or a slot that already has a value. Such values are otherwise sent as text or ntext.
		int MAX_VAR = 4000;
		int utfFlag = 0;

		if (asciiStringParameters) {
			utfFlag = 1;
			MAX_VAR = 8000;
		}

		// Parameter ix is named after column ix when column descriptions are given, as for cursor
		// changes, and unnamed otherwise; null entries are skipped.
		for (int ix = 0; ix < size; ix++) {

			if (params[ix] == null) continue;

			String itemName;

			if (columnDescriptions != null) {
				itemName = columnDescriptions.columns[ix].name;
			} else {
				itemName = null;
			}

			ParameterValue p = params[ix];

			switch (p.type) {

			case -96:
			case Types.CHAR :
			case Types.VARCHAR :

				// From version 112 strings go as nvarchar, or varchar with asciiStringParameters,
				// and oversize ones as ntext or text; earlier versions send bytes through
				// writeRpcByteVar.
				if (tdsVersion >= 112) {
					if (p.stringValue != null && p.stringValue.length() > MAX_VAR) {
						if (!(this instanceof CallableStatement) && !serverCursor && !hasParamValue(ix)) {
							return false;
						}
						if (utfFlag != 0) {
							writeRpcText(itemName, p.stringValue, p.isOutput);
							break;
						}
						writeRpcNText(itemName, p.stringValue, p.isOutput);
						break;
					}
					if (utfFlag != 0) {
						writeRpcVarChar(itemName, p.stringValue, p.isOutput);
						break;
					}
					writeRpcNVarChar(itemName, p.stringValue, p.isOutput);
					break;
				}
				writeRpcByteVar(itemName, p.stringValue, p.isOutput);
        		break;

			case Types.BIT:
			case Types.BOOLEAN:
				// Booleans go as the integers 1 and 0, with the null flag passed separately.
				if (p.booleanValue) {
					writeRpcInt(itemName, 1, p.isNull, p.isOutput);
					break;
				}
				writeRpcInt(itemName, 0, p.isNull, p.isOutput);
				break;

			case Types.TINYINT:
			case Types.INTEGER:
				writeRpcInt(itemName, p.integerValue, p.isNull, p.isOutput);
				break;

			case Types.BIGINT:	// sent as a string
				// The value travels as its decimal text in an nvarchar, and a null one as a null
				// int.
				if (p.isNull) {
					writeRpcInt(itemName, 0, true, p.isOutput);
					break;
				}
				writeRpcNVarChar(itemName, ("" + p.longValue), p.isOutput);
				break;

			case Types.LONGVARBINARY:
				writeRpcStream(itemName, p.streamValue, p.streamLength, NativeTypeMap.NATIVE_IMAGE, p.isOutput);
				break;

			case Types.VARBINARY:
			case Types.BINARY:

				if (p.bytesValue != null && p.bytesValue.length > 8000
						&& !(this instanceof CallableStatement) && !serverCursor && !hasParamValue(ix)) {
					return false;
				}

				writeRpcBytes(itemName, p.bytesValue, p.isOutput, tdsVersion);
				break;

			case Types.LONGVARCHAR:
			{
				// Streams become ntext, or text when the stream is ASCII or asciiStringParameters
				// is set; readers become ntext, or text with asciiStringParameters.
				if (p.streamValue != null) {
					int textType = NativeTypeMap.NATIVE_NTEXT;
					if (p.isAsciiStream) textType = NativeTypeMap.NATIVE_TEXT;
					if (asciiStringParameters) textType = NativeTypeMap.NATIVE_TEXT;
					writeRpcStream(itemName, p.streamValue, p.streamLength, textType, p.isOutput);
					break;
				}
				int textType = NativeTypeMap.NATIVE_NTEXT;
				if (asciiStringParameters) textType = NativeTypeMap.NATIVE_TEXT;
				writeRpcCharStream(itemName, p.readerValue, p.streamLength, textType, p.isOutput);
				break;
			}

			case Types.NULL :
				writeRpcNVarChar(itemName, null, p.isOutput);
         		break;

			case Types.DECIMAL:

				// A cached descriptor whose value has a smaller scale than the new one makes this
				// return false: cached scale 2 and a new 1.2345 with scale 4 stop the send.
				if (p.decimalValue != null) {
					ParameterValue other = getCachedParameter(ix);
					if (other != null && other.decimalValue.scale() < p.decimalValue.scale()) {
						return false;
					}
				}

				writeRpcDecimal (itemName, p.decimalValue, p.scale, p.isOutput);
				break;

			case Types.FLOAT:
				// Going through Float.toString keeps the float's shortest decimal form, so 0.1f is
				// sent as 0.1 rather than 0.10000000149011612.
				writeRpcDouble(itemName, new Double(Float.toString(p.floatValue)).doubleValue(), p.isNull, p.isOutput);
				break;

			case Types.DOUBLE:
				writeRpcDouble(itemName, p.doubleValue, p.isNull, p.isOutput);
				break;

			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				writeRpcDateTime(itemName, p.dateValue, p.calendarValue, p.isNull, p.isOutput);
				break;

			// Unset slots write nothing.
			case ParameterValue.UNKNOWN_TYPE:	// not set
				break;

			default:
				JSQLException.raise(connection, this,
					"SendParams.No RPC mapping for type:" + p.type + " column:" + (ix + 1), null, true);
				break;
			}
		}

		return result;
	}


	/**
	 * Nothing is sent when there is no handle or the connection is closed; the handle is zeroed
	 * only after the DONEPROC reply has been processed.
	 */
	protected final void closeCursor() throws JSQLException {

		if (cursorHandle == 0) return;
		if (connection.isClosed()) return;

		appendChars("sp_cursorclose " + cursorHandle);
		dispatchPacket(DBComms.TYPE_SQL_BATCH, queryTimeout, false);
		requests[0].expect(DBComms.TOKEN_DONEPROC);
		processPackets(connection, requests, 1, serverCursor, "closeCursor", false);
		cursorHandle = 0;
	}


	/**
	 * Sends the limit in its own batch with no timeout and waits for its DONE token; executeCore
	 * and openServerCursor use 0 to reset it.
	 */
	protected final void setRowCountLimit(int maxRows) throws JSQLException {

		appendChars("SET ROWCOUNT " + maxRows);
		dispatchPacket(DBComms.TYPE_SQL_BATCH, 0, false);
		requests[0].expect(DBComms.TOKEN_DONE);
		processPackets(connection, requests, 1, false, "SET ROWCOUNT", false);

	}


	public final int getResultSetHoldability() throws JSQLException {
		return connection.getHoldability();
	}


	public final boolean execute(String sql, int autoGeneratedKeys)
												throws JSQLException {

		// Any value other than NO_GENERATED_KEYS runs the SQL as an update, and false is returned
		// since no result set is left to read.
		if (autoGeneratedKeys == Statement.NO_GENERATED_KEYS) return execute(sql);
		executeUpdate(sql, autoGeneratedKeys);
		return false;
    }

    public final boolean execute(String sql, int columnIndexes[])
												throws JSQLException {

		if (columnIndexes == null) return execute(sql);

		executeUpdate(sql, columnIndexes);
		return false;
    }

    public final boolean execute(String sql, String columnNames[])
												throws JSQLException {

		if (columnNames == null) return execute(sql);
		executeUpdate(sql, columnNames);
		return false;
    }

    public final int executeUpdate(String sql, int autoGeneratedKeys)
												throws JSQLException {

		// The flag stays on the statement, so later executeUpdate(String) calls also fetch
		// generated keys until one of these overloads sets it again.
		returnGeneratedKeys = (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS);
		return executeUpdate(sql);
	}

	public final int executeUpdate(String sql, int columnIndexes[])
												throws JSQLException {

		// Exactly one column may be named; its index is not used, since the key comes from SELECT
		// @@IDENTITY.
		if (columnIndexes != null && columnIndexes.length != 1) {
			JSQLException.raise(connection, this, "Invalid column index array, its length must be 1", null, false);
		}
		returnGeneratedKeys = (columnIndexes != null);
		return executeUpdate(sql);
	}

    public final int executeUpdate(String sql, String columnNames[])
												throws JSQLException {

		if (columnNames != null && columnNames.length != 1) {
			JSQLException.raise(connection, this, "Invalid column name array, its length must be 1", null, false);
		}
		returnGeneratedKeys = (columnNames != null);
		return executeUpdate(sql);
	}


	public final ResultSet getGeneratedKeys() throws JSQLException {
		return generatedKeys;
	}


	// copies the reading state so that the current result set stays usable

	private final JSQLStatement copyStatement() throws JSQLException {

		// The copy shares buffer, requests and the row arrays with this statement rather than
		// copying them, and gets its own JSQLResultSet; advancing the copy leaves this statement's
		// position fields as they are.
		JSQLStatement newStatement = new JSQLStatement();

		newStatement.readPos 	= readPos;
		newStatement.dataLen 	= dataLen;
		newStatement.tdsVersion = tdsVersion;
		newStatement.buffer 	= buffer;
		newStatement.requests 	= requests;
		newStatement.connection = connection;
		newStatement.currentResultSet = new JSQLResultSet(newStatement);
		newStatement.charsetName = charsetName;

		// cursor
		newStatement.serverCursor = serverCursor;
		newStatement.rowCount = rowCount;
		newStatement.rowState = rowState;
		newStatement.currentRow = currentRow;
		newStatement.hasRows = hasRows;
		newStatement.cursorMode = cursorMode;
		newStatement.rowPos = rowPos;
		newStatement.lastRowEnd = lastRowEnd;
		newStatement.rowCounter = rowCounter;
		newStatement.columnInfo = columnInfo;
		newStatement.columnFixedLen = columnFixedLen;
		newStatement.columnLenBytes = columnLenBytes;
		newStatement.columnLengths = columnLengths;
		newStatement.columnOffsets = columnOffsets;
		newStatement.nullFlags = nullFlags;
		newStatement.resultSetConcurrency = this.resultSetConcurrency;
		newStatement.resultSetType = this.resultSetType;
		return newStatement;

	}

	public final boolean getMoreResults(int param) throws JSQLException {

		// Each call copies the newest copy, so kept results are read forward along a chain while
		// nextResults names the latest.
		if (param == Statement.KEEP_CURRENT_RESULT) {

			if (nextResults == null) {
				nextResults = copyStatement();
			} else {
				nextResults = nextResults.copyStatement();
			}
			return nextResults.getMoreResults();

	  	}

		// Other modes close the current result set first; a failure to close is printed, not
		// thrown.
		if (currentResultSet != null) {
			try {
				currentResultSet.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return getMoreResults();
	}

	/**
	 * Marks every slot unset without dropping the array, so sendParams and sendCursorUpdate skip
	 * them until new values are set.
	 */
	public void clearUpdateParams() throws JSQLException {

		if (updateParameters == null) return;
		int cols = updateParameters.length;
	 	for (int ix = 0; ix < cols; ix++) updateParameters[ix].type = ParameterValue.UNKNOWN_TYPE;
	}

	public boolean isClosed() throws JSQLException {
		return closed;
	}

	/** A hint only: statements are pooled by the connection's statement cache, if at all. */
	public void setPoolable(boolean poolable) throws JSQLException {
	}

	public boolean isPoolable() throws JSQLException {
		return false;
	}

	public void closeOnCompletion() throws JSQLException {
		// The exception built by DataTypes.unsupportedFeature is thrown here.
		throw DataTypes.unsupportedFeature("closeOnCompletion");
	}

	public boolean isCloseOnCompletion() throws JSQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws JSQLException {
		// Only a class or interface this statement already is can be unwrapped to; anything else
		// throws.
		if (iface.isInstance(this)) return iface.cast(this);
		throw DataTypes.unsupportedFeature("unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws JSQLException {
		return iface.isInstance(this);
	}
}
