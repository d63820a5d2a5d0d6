/*
 * Presents a large text column as a java.io.Reader. The constructor opens a LobInputStream on the
 * given connection, statement, pointer and column, and every read, skip, mark, reset and close
 * call is forwarded to it unchanged.
 */
package com.zallevia.jsql;

import java.io.IOException;
import java.io.Reader;

public class JSQLTextReader extends Reader {
	private LobInputStream source;
	private char[] buffer;

	public JSQLTextReader(JSQLConnection con,JSQLStatement stmnt, byte[] pointerOrNull, int columnId) throws JSQLException {
		source = new LobInputStream(con,stmnt, pointerOrNull, columnId, 1);
	}
	public int read() throws IOException { return source.read(); }
	public int read(char[] buf) throws IOException {
		// Reads into the whole array from offset 0, returning readBuffer's count.
		return source.readBuffer(buf, 0, buf.length);
	}
	public int read(char[] buf, int offset, int len) throws IOException {
		return source.readBuffer(buf, offset, len);
	}
	public long skip(long l) throws IOException { return source.skip(l); }
	public void mark(int readAheadLimit) throws IOException { source.mark(readAheadLimit); }
	public void reset() throws IOException { source.reset(); }
	public void close() throws IOException { source.close(); }
}
