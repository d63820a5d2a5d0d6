package com.zallevia.jsql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LobInputStream extends InputStream {

	protected static final int CHUNK_SIZE = 65536;
	protected byte[] textPointer;
	protected String textPointerHex;
	protected long totalLength;
	protected String tableName;
	protected String columnName;
	protected byte[] byteBuffer;
	protected char[] charBuffer;
	protected JSQLStatement statement;
	protected JSQLConnection connection;
	protected int bufferPos;
	protected long bufferOffset;
	protected long markPos;
	protected int isCharStream; // 0 for a byte inputstream, else character inputstream
        
	
	public LobInputStream( JSQLConnection cxn, JSQLStatement stmt, byte[] pointer, int colindex, int charStream) throws JSQLException {
	    isCharStream= charStream;
	    connection = cxn;

	    //set the total length from the textpointer
	    textPointer = pointer;
	    totalLength = Integer.parseInt(
				new String(pointer).substring(0, 16).trim());
	    //convert the rest of the pointer to a hex string
	    byte[] bytes = new byte[16];
	    System.arraycopy(pointer, 16 + 1, bytes, 0, bytes.length);   // add 1 for blank in the middle
		StringBuffer sb = new StringBuffer( bytes.length * 2 );
		for (int i = 0; i < bytes.length; i++) {
    			sb.append(ParameterUtils.hexDigits[(bytes[i] & 0xf0) >> 4]);
    			sb.append(ParameterUtils.hexDigits[bytes[i] & 0x0f]);
		}    
		textPointerHex = new String(sb); 
        //create an internal statement for reading through the textpointer
	    try {
		    statement = (JSQLStatement)connection.createStatement();
	    } catch (SQLException e) {
	    	JSQLException.raise(connection, statement , e.getMessage(), null, true);	// fatal
	    }
	    columnName = stmt.columnInfo.columns[colindex].name;
	    tableName = stmt.lobColumnNames[colindex];

	    //create array to hold buffer data, initialize at zero
	    bufferPos = 0;
	    bufferOffset = 0;
	    if( charStream==0) byteBuffer = new byte[0];
	    else charBuffer= new char[0];
	}


    private void fetchChunk(long offset) throws IOException {
	    //buffer internal SQL Server calls to READTEXT for reading LOB chunks
	    //calc the number of bytes to retrieve, offset + CHUNK_SIZE or total length minus
	    //the offset if the total length is less than offset + CHUNK_SIZE so that we
	    //never get more data then the total length
	    long size = CHUNK_SIZE;
	    if ((offset + size) > totalLength) {
		size = totalLength - offset;
	    }
	
	    //use READTEXT statement to use the actual textpointer to retrieve data, this is not
	    //a valid SQL statement and will only parse correctly from the TDS engine
	    try {
	    String sql = "READTEXT " + tableName + "." + columnName + " 0x" + textPointerHex + " " + offset + " " + size;
	    ResultSet rs = statement.executeQuery(sql);
	    //progress the cursor so that we can use getBytes to get the data returned by
	    //the READTEXT
	    rs.next();
	    if( isCharStream==0) {
	            //get the data
	    	byteBuffer = rs.getBytes(1);
                if( bufferLength() != size ) {
                        throw new IOException("Wrong byte[] length, expect:"+size+" got:"+byteBuffer.length);
                }
            } else {
                charBuffer= rs.getString(1).toCharArray();
                if( bufferLength() != size ) {
                        throw new IOException("Wrong char[] length, expect:"+size+" got:"+charBuffer.length);
                }
            }
	    rs.close();
	    //set the offset at which this buffer was created (offset parameter)
	    bufferOffset = offset;
	    } catch( SQLException ex ) { throw new IOException( ex.getMessage() ); }
	}
    public int read(byte[] buf) throws IOException {
    	return read(buf, 0, buf.length);
    }

    private final int bufferLength() {
        if (isCharStream == 0) 
            return byteBuffer.length;
        return charBuffer.length;
    }

    public int read(byte[] data, int off, int len) throws IOException {
	    return readBuffer( data,off,len);
    }

    /**
     * Shared read method for binary and character inputstreams.  casts the
     * buffer object to byte[] or char[] depending on isCharStream, otherwise
     * same processing logic.
     *
     * @param data object - either a byte[] or char[]
     */
    public int readBuffer(Object data, int off, int len) throws IOException {
		    if (data == null) {
		    	throw new NullPointerException("null bufer specified");
		    }
		    byte[] buf= null;
		    char[] cbuf= null;
	            if( isCharStream==0 ) buf=(byte[]) data;
		    else cbuf= (char[]) data;

		    //buffer LOB segments into internal buffer
		    if ( bufferLength() == 0 && bufferOffset == 0)
		    {
			fetchChunk(bufferOffset + bufferLength());
		    }
		    for (int i = 0; i < 2; i++) // if not at end of buffer, funny logic here intended to reloop back after fetchchunk
		    {
			if (bufferPos < bufferLength())
			{
			    int bytesToMove = bufferLength() - bufferPos;
			    if( isCharStream==0) {
				    if( len < bytesToMove ) bytesToMove= len;
	            	            System.arraycopy(byteBuffer, bufferPos, buf, off, bytesToMove);
        	            } else {
				    if( len < bytesToMove ) bytesToMove= len;
				    System.arraycopy( charBuffer, bufferPos, cbuf, off, bytesToMove);
			    }
			    bufferPos += bytesToMove;
			    return bytesToMove;
			}
			else 
			{
			    if (bufferLength() < CHUNK_SIZE)
			    {
	            		return -1;
			    }
			    fetchChunk(bufferOffset + bufferLength());
			    bufferPos = 0;
			}
		    }
		    return -1;
    }

    public int read() throws IOException {
	    if( isCharStream==0) {
		    if (bufferPos < bufferLength()) {
		    	return byteBuffer[bufferPos++] & 0xff;
		    }
	    } else {
		    if (bufferPos < bufferLength()) {
		        return (int)(charBuffer[bufferPos++]);
		    }
	    }
	    if (bufferLength() < CHUNK_SIZE && bufferLength() > 0) {
		bufferPos = bufferLength();
		return -1;
	    }
	    fetchChunk(bufferOffset + bufferLength());
	    bufferPos = 0;
	    if (bufferLength() == 0) {
		return -1;
	    }
	    if( isCharStream==0) return byteBuffer[bufferPos++] & 0xff;
	    else return (int) charBuffer[bufferPos++];
    }

    public boolean markSupported() {
	    return true;
    }

    public void mark(int readLimit) {
    	markPos = currentPosition();
    }

    public synchronized void reset() throws IOException {
		long markPosition = markPos;
		long currentPosition = currentPosition();
		long bufferEnd = bufferOffset + bufferLength();
		if (markPosition >= bufferOffset && markPosition <= bufferEnd) {
		    bufferPos = (int) (markPosition - bufferOffset);
		} else {
		    fetchChunk(markPosition);
		    bufferPos = 0;
		}
    }

    private long currentPosition() {
	return bufferOffset + bufferPos;
    }
    public void close() throws IOException {
		super.close();
		try { statement.close(); } catch( SQLException ex ) { throw new IOException( ex.getMessage() ); }
    }

    public int available() throws IOException {
	    if (bufferPos >= bufferLength()) {
			fetchChunk(bufferOffset + bufferLength());
			return bufferLength();
	    } else {
	    	return bufferLength() - bufferPos;
	    }
    }
    public long skip(long n) throws IOException {
	    if (n <= 0) return 0;
	    if ((bufferPos + n) < bufferLength()) {
			bufferPos = (int) (bufferPos + n);
			return n;
	    }
	    if (bufferLength() < CHUNK_SIZE) {
		long skipBytes = bufferLength() - bufferPos;
		bufferPos = (int) (bufferPos + skipBytes);
		return skipBytes;
	    }
	    long newPosition = bufferOffset + bufferPos + n;
	    if (newPosition >= totalLength)
	    {
	    	return 0;
	    }
	    fetchChunk(newPosition);
	    bufferPos = 0;
	    return n;
    }
}
