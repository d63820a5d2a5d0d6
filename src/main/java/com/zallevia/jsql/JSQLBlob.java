/*
 * Keeps a byte array as the blob value and offers reading, searching, overwriting and truncating
 * with 1-based positions. A pending setBinaryStream buffer is copied in by syncFromStream before
 * other operations use the bytes.
 */
package com.zallevia.jsql;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * In-memory Blob with 1-based positions. Bytes written through setBinaryStream replace the
 * contents, ignoring pos, only when getBinaryStream, setBytes or truncate is next called.
 */
public class JSQLBlob implements java.sql.Blob, java.io.Serializable {

	private byte[] bytes;
	private java.io.ByteArrayOutputStream outputStream;
	JSQLConnection connection;

	public JSQLBlob(JSQLConnection conn, byte[] inVal) {
		connection = conn;
		bytes = inVal;
	}

	/**
	 * Copies the stream each time it is called, so data written after one sync is picked up by the
	 * next.
	 */
	private void syncFromStream() {
		if (outputStream != null) {
			bytes = outputStream.toByteArray();
		}
	}

	public java.io.InputStream getBinaryStream() throws JSQLException {
		syncFromStream();
		if (bytes == null)
			return null;
		// Passes the whole length, so getBytes may return the internal array itself rather than a
		// copy.
		return new java.io.ByteArrayInputStream(getBytes(1, bytes.length));
	}

	public byte[] getBytes(long pos, int length) throws JSQLException {
		if (pos <= 0) {
			JSQLException
					.raise(connection, null, "Invalid position index:"
							+ pos, null, false);
		}
		if (bytes == null)
			return null;

		long start = pos - 1;
		if (start == 0 && length >= bytes.length)
			return bytes;
		long bufLength = 0;
		// Clamps at the end. Example: 5 bytes, pos 3, length 10 gives start 2 and a 3-byte result.
		if (start + length > bytes.length)
			bufLength = (long) bytes.length - start;
		else
			bufLength = length;
		byte[] buffer = new byte[(int) bufLength];

		System.arraycopy(bytes, (int) start, buffer, 0, (int) bufLength);

		return buffer;
	}

	public long length() throws JSQLException {
		if (bytes == null)
			return 0;
		return (long) bytes.length;
	}

	public long position(Blob s, long start) throws JSQLException {
		if (s == null)
			return -1;

		try {
			return position(s.getBytes(1, (int) s.length()), start);
		} catch (SQLException e) {
			JSQLException.raise(connection, null, e.toString(),
					null, false);
		}
		return 0;

	}

	public long position(byte[] s, long start) throws JSQLException {
		if (start <= 0) {
			JSQLException
					.raise(connection, null, "Invalid start index:"
							+ start, null, false);
		}
		if (bytes == null)
			return -1;
		if (s == null)
			return -1;
		long begin = start - 1;
		if (begin >= bytes.length)
			return -1;

		long size = s.length;

		// Checks every start in turn; a match running past the end throws and counts as a
		// mismatch. Example: bytes {1,2,3,4}, s {3,4}, start 1 returns 3. An empty s matches at
		// start.
		for (int i = (int) begin, max = bytes.length; i < max; i++) {
			boolean mismatch = false;
			try {
				for (int k = 0; k < size; k++) {
					if (bytes[i + k] != s[k]) {
						mismatch = true;
						break;
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				mismatch = true;
			}
			if (mismatch == false)
				return (long) i + 1;
		}
		return -1;
	}

	public void truncate(long len) throws SQLException {
		syncFromStream();
		outputStream = null;
		// A len at or above the current length leaves the value unchanged.
		if (bytes == null || bytes.length < len)
			return;

		byte[] newBytes = new byte[(int) len];
		System.arraycopy(bytes, 0, newBytes, 0, (int) len);
		bytes = newBytes;
	}

	public java.io.OutputStream setBinaryStream(long pos)
			throws java.sql.SQLException {
		outputStream = new java.io.ByteArrayOutputStream();
		return outputStream;

	}

	public int setBytes(long pos, byte[] buff) throws java.sql.SQLException {
		return setBytes(pos, buff, 0, buff.length);

	}

	public int setBytes(long pos, byte[] buff, int offset, int len)
			throws java.sql.SQLException {
		// An empty buffer returns 0 before pos is checked.
		if (buff == null || buff.length == 0)
			return 0;
		if (pos <= 0) {
			JSQLException.raise(connection, null, "Invalid position index:"
					+ pos, null, false);
		}

		syncFromStream();
		outputStream = null;
		if (bytes == null)
			bytes = new byte[0];
		for (;;) {

			int lengthThatWeWouldBe = (int) pos - 1 + len;
			int excess = (lengthThatWeWouldBe - bytes.length);

			if (excess <= 0)
				break;

			// Grows by the whole excess in one pass, so the loop ends after it. Example: 4 bytes,
			// pos 6, len 3 gives 8 bytes, and the byte at index 4 stays 0.
			byte[] newBytes = new byte[bytes.length + excess];
			System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
			bytes = newBytes;
		}

		System.arraycopy(buff, offset, bytes, (int) pos - 1, len);
		return len;
	}

	public void free() throws JSQLException {
	}

	public java.io.InputStream getBinaryStream(long pos, long length) throws JSQLException {
		throw DataTypes.unsupportedFeature("getBinaryStream(pos, length)");
	}
}
