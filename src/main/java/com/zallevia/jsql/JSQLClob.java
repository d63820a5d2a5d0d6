/*
 * Keeps a String as the clob value and offers substring reads, searching, overwriting and
 * truncating with 1-based positions. Pending writer or byte buffers are folded into the text by
 * syncText before reads and writes that depend on it.
 */
package com.zallevia.jsql;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * In-memory Clob with 1-based positions. Text written through setCharacterStream or setAsciiStream
 * replaces the value only when getCharacterStream, setString or truncate syncs it, with the
 * character stream taking precedence.
 */
public class JSQLClob implements java.sql.Clob, java.io.Serializable {

	private String text;
	JSQLConnection connection;

	public JSQLClob(JSQLConnection conn, String inVal) {
		connection = conn;
		text = inVal;
	}

	public java.io.InputStream getAsciiStream() throws JSQLException {
		if (text == null)
			return null;

		// Encodes with the platform default charset and does not sync pending buffers first.
		return new java.io.ByteArrayInputStream(text.getBytes());
	}

	private void syncText() {
		if (charBuffer != null) {
			text = charBuffer.toString();
		}
		else if (asciiBuffer != null) {
			// Decoded with the platform default charset.
			text = new String(asciiBuffer.toByteArray());
		}

	}

	public java.io.Reader getCharacterStream() throws JSQLException {
		syncText();
		if (text == null)
			return null;

		return new java.io.StringReader(getSubString(1, text.length()));
	}

	public String getSubString(long pos, int length) throws JSQLException {
		if (pos <= 0) {
			JSQLException.raise(connection, null, "Invalid position index:"
					+ pos, null, false);
		}
		if (text == null)
			return null;

		long start = pos - 1;
		// Clamps the end. Example: "hello", pos 2, length 10 gives "ello"; a pos beyond length
		// plus 1 makes substring throw.
		return text.substring((int) start, (int) Math.min(start + length, text.length()));

	}

	public long length() throws JSQLException {
		if (text == null)
			return 0;
		return (long) text.length();
	}

	public long position(Clob s, long start) throws JSQLException {
		if (s == null)
			return -1;

		try {
			return position(s.getSubString(1, (int) s.length()), start);
		} catch (SQLException e) {
			JSQLException.raise(connection, null, e.toString(),
					null, false);
		}
		return 0;
	}

	public long position(String s, long start) throws JSQLException {
		if (start <= 0) {
			JSQLException.raise(connection, null, "Invalid start index:"
					+ start, null, false);
		}
		if (s == null)
			return -1;

		if (text == null)
			return -1;

		long begin = start - 1;

		// Example: "abcabc", s "c", start 4 searches from index 3, finds index 5 and returns 6.
		int res = text.indexOf(s, (int) begin);
		if (res < 0)
			return -1;
		return (long) res + 1;

	}

	public void truncate(long length) throws SQLException {
		syncText();
		charBuffer = null;
		asciiBuffer = null;
		// A length at or above the current length leaves the text unchanged.
		if (text == null || text.length() < length)
			return;

		text = text.substring(0, (int) length);
	}

	private java.io.ByteArrayOutputStream asciiBuffer;
	private java.io.CharArrayWriter charBuffer;

	public java.io.OutputStream setAsciiStream(long pos)
			throws java.sql.SQLException {
		asciiBuffer = new java.io.ByteArrayOutputStream ();
		return asciiBuffer;
	}

	public java.io.Writer setCharacterStream(long pos) throws java.sql.SQLException {
		charBuffer = new java.io.CharArrayWriter();
		return charBuffer;
	}

	public int setString(long pos, String str) throws java.sql.SQLException {

		return setString(pos, str, 0, str.length());
	}

	public int setString(long pos, String str, int offset, int len)
			throws java.sql.SQLException {
		// A null or empty string returns 0 before pos is checked.
		if (str == null || str.length() == 0)
			return 0;
		if (pos <= 0) {
			JSQLException.raise(connection, null, "Invalid position index:"
					+ pos, null, false);
		}

		syncText();
		charBuffer = null;
		asciiBuffer = null;
		char[] buff = text == null ? new char[0] : text.toCharArray();

		for (;;) {

			int lengthThatWeWouldBe = (int) pos - 1 + len;
			int excess = (lengthThatWeWouldBe - buff.length);

			if (excess <= 0)
				break;

			// Pads in one pass. Example: "ab", pos 4, len 2 grows to 5 chars with a zero char at
			// index 2.
			char[] newChars = new char[buff.length + excess];
			System.arraycopy(buff, 0, newChars, 0, buff.length);
			buff = newChars;
		}

		System.arraycopy(str.toCharArray(), offset, buff, (int) pos - 1, len);

		text = new String(buff);
		return len;
	}

	public void free() throws JSQLException {
	}

	public java.io.Reader getCharacterStream(long pos, long length) throws JSQLException {
		throw DataTypes.unsupportedFeature("getCharacterStream(pos, length)");
	}
}
