package com.zallevia.jsql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/** DBComms class, used internally for raw database communication.
 * This performs the actual physical communication of data
 * with the database, over TCP/IP.
 * A connection is established at construction time, and
 * packet level formatting is handled internally, so that the
 * upper layers of the driver can transmit and receive logical data
 * buffers directly.
 * The DBComms does not know/care about the data contents, it just
 * transmits and receives physical packets.
 */
public final class DBComms extends Socket implements Runnable
{
    /**
     * Every packet starts with this 8 byte header: byte 0 is the type, byte 1 is 1 on the last
     * packet of a message, bytes 2 and 3 hold the packet length including the header, high byte
     * first, and bytes 4 to 7 are sent as zero.
     */
    public static final int HEADER_SIZE = 8;
    public static final int PROTO_NONE    =  0;
    public static final int PROTO_LONG    =  2;
    /** Packet types, sent in the first byte of the 8 byte header */
    public static final byte TYPE_SQL_BATCH =  1;     // Character data
    public static final byte TYPE_LOGIN   =  2;
    public static final byte TYPE_LOGIN7  = 16;
    public static final byte TYPE_RPC     =  3;
    public static final byte TYPE_TABULAR_RESULT = 4;

    // Sent to cancel a running query
    public static final byte TYPE_CANCEL  =  6;
    
    /** Large network I/O buffer size */
    public static final int LARGE_BUFFER_SIZE = 4096;
    
    private JSQLConnection connection;
    private int packetsSent;
    private int transmitCount;
    private int spareCount;
    private int receiveCount;
    private byte[] buffer;

    public boolean open;            // true while the communication stream is open
    public OutputStream output;
    public InputStream  input;
    private volatile int timeoutSeconds; // Seconds the watchdog thread waits before cancelling a read
    private boolean cancelled;
    private int serverVersion;
    private static int debugIterations;

    public Socket delegate = null;

    static final byte TOKEN_RETURNSTATUS  = (byte)'y';
    static final byte TOKEN_PROCID        = (byte)'|';
    static final byte TOKEN_COLMETADATA   = (byte)0x81;
    static final byte TOKEN_TABNAME       = (byte)0xA4;
    static final byte TOKEN_COLINFO       = (byte)0xA5;
    static final byte TOKEN_ALTNAME       = (byte)0xA7;
    static final byte TOKEN_ALTFMT        = (byte)0xA8;
    static final byte TOKEN_ORDER         = (byte)0xA9;
    static final byte TOKEN_ERROR         = (byte)0xAA;
    static final byte TOKEN_INFO          = (byte)0xAB;
    static final byte TOKEN_RETURNVALUE   = (byte)0xAC;
    static final byte TOKEN_LOGINACK      = (byte)0xAD;
    static final byte TOKEN_CONTROL       = (byte)0xAE;
    static final byte TOKEN_ROW           = (byte)0xD1;
    static final byte TOKEN_CAPABILITY    = (byte)0xE2;
    static final byte TOKEN_ENVCHANGE     = (byte)0xE3;
    static final byte TOKEN_EED           = (byte)0xE5;
    static final byte TOKEN_ROWFMT        = (byte)0xEE;
    static final byte TOKEN_DONE          = (byte)0xFD;
    static final byte TOKEN_DONEPROC      = (byte)0xFE;
    static final byte TOKEN_DONEINPROC    = (byte)0xFF;
    static final byte TOKEN_COLNAME       = (byte)0xA0;
    static final byte TOKEN_COLFMT        = (byte)0xA1;

    /** Constructor.
     * Used on client,to create connection */
    public DBComms(JSQLConnection conn, String hostName, int port, int serverVersion) throws IOException, JSQLException
    {
        // The socket connects before initialize runs, so a failed connect throws before any field
        // is set.
        super(hostName, port);
        initialize(conn, serverVersion);

        // Each option is a tuning hint. If a setter is missing from the runtime or rejected by the
        // socket, the remaining setters are skipped and construction still succeeds.
        try
        {
            // getBufferSize depends on serverVersion, so this must come after initialize.
            int bufferSize = getBufferSize();
            
            setReceiveBufferSize(bufferSize);
            setSendBufferSize(bufferSize);
            setTcpNoDelay(true);
            setKeepAlive(true);
        }
        catch (NoSuchMethodError nsme)
        {
            // Ignored, the socket options are optional
        }
        catch (SocketException se)
        {
            // Ignored, the socket options are optional
        }

        // Only this constructor takes the socket streams. An instance from the other constructor
        // has null streams until the caller assigns input and output.
        output = getOutputStream();
        input  = getInputStream();
    }

    /** Constructor.
     * Creates an unconnected instance.
     * The input and output streams are assigned separately */
    public DBComms(JSQLConnection conn, int serverVersion)
    {
        initialize(conn, serverVersion);
    }
    
    /** Logic common to both constructors */
    private void initialize(JSQLConnection conn, int serverVersion)
    {
        // serverVersion is set first because getBufferSize reads it.
        this.serverVersion  = serverVersion;
        int bufferSize      = getBufferSize();
        this.connection     = conn;
        // The packet buffer holds one full packet including the header, so it is 4096 or 512
        // bytes.
        buffer              = new byte[bufferSize];
        // open starts true even for an unconnected instance, so close() still acts on it.
        open                = true;
        // debugIterations is static, so every new instance resets it for all instances.
        debugIterations     = DataTypes.timeZoneCode;
    }

    public void finalize()
    {
        // Calling close from finalize is harmless after an explicit close, since close returns at
        // once when open is false.
        close();
    }

    public void close()
    {
        if (!open)
        {
            return;
        }
        
        try
        {
            // When a delegate socket is set, it is closed instead of this one.
            if (delegate == null)
            {
                super.close();
            }
            else
            {
                delegate.close();
            }

            // open is only cleared after a successful close, so a close that threw can be retried.
            open = false;
        }
        catch (IOException ioex)
        {
        }
    }

    public int getBufferSize()
    {
        // Versions from 112 on use 4096 byte packets and earlier ones use 512. Both sizes include
        // the 8 byte header.
        return serverVersion >= 112 ? LARGE_BUFFER_SIZE : 512;
    }
  
    public int getMaxDataSize()
    {
        // This is the payload per packet, e.g. 4096 - 8 = 4088 bytes, or 504 for older servers.
        return getBufferSize() - HEADER_SIZE;
    }
    
    /** Transmit a data buffer (internal use)
     * @param type Protocol type
     * @param iout Buffer holding the data to send
     * @param spare Not used
     * @param more Zero if this is the last buffer of the transmission
     * @param allowReconnect Passed on, negated, to the error raised when the transmission fails
     */
    public void transmit(byte type,
                         IOBuffer iout,
                         int spare,
                         int more,
                         boolean allowReconnect) throws JSQLException
    {
int iii, jjj, kkk;
        // Busy loop, only runs when debugIterations is set
        if (debugIterations > 0)
        {
            for(kkk=0; kkk<debugIterations; kkk++)
            {
                Integer I= new Integer(kkk);
                jjj =0;
                for(iii=0; iii<10; iii++)
                {
                    jjj = I.intValue() * I.intValue();
                }
            }
        }
        int pos     = 0;        // Position in the char buffer
        int sendLen = 0;
        int pstart  = 0;

        // cancelled was left set by an earlier cancel. The pending reply is discarded, reading at
        // least one byte, so it cannot be taken for the reply to this request.
        if (cancelled)
        {
            // If a query (or fetch) was cancelled, discard its pending
            // input before sending anything new
            discardInput(true);
        }
        
        // The flag stays set only after a cancel, so that receive can report the cancellation.
        cancelled = type == TYPE_CANCEL;

        int lenToSend = 0;
        
        if (type == TYPE_SQL_BATCH)
        {
            // For character data the length is counted in chars. From version 112 each char takes
            // two bytes, e.g. 10 chars become 20 bytes.
            lenToSend = iout.charPos;
            if (serverVersion >= 112)
            {
                lenToSend *= 2;     // Adjust for double byte
            }           
        }
        else
        {
            lenToSend = iout.outPos;
        }

        // An empty buffer is rejected before any header is written, except for an attention,
        // which is a header alone.
        if (lenToSend == 0 && type != TYPE_CANCEL)
        {
            JSQLException.throwError(connection, null, "No data to transmit", null, false);
        }
            
        // Positions are reset before sending, so the buffer is empty afterwards whether or not the
        // send succeeds.
        iout.outPos  = 0;
        iout.charPos = 0;
        
        // This is the payload room per packet: 4088 or 504 bytes, depending on the server version.
        int bufferLength = buffer.length - HEADER_SIZE;
        int kLastP = 0;
        try
        {
            // A cancel enters the loop once even with no data, and leaves after a single packet.
            while (lenToSend > 0 || type == TYPE_CANCEL)   // Send one or many blocks
            {
                sendLen = 0;
                if (lenToSend > bufferLength)
                {
                    sendLen = bufferLength;
                }
                else
                {
                    sendLen = lenToSend;

                    // The last-packet flag is set only on the final chunk, and only when the
                    // caller passed more == 0. Otherwise further buffers belong to the same
                    // message.
                    if (more == 0)
                    {
                        kLastP = 1;    //Last packet of transmission
                    }
                }
                                              
                buffer[0] = (byte)(0xFF & type);
                buffer[1] = (byte)(0xFF & kLastP);
                // The length includes the header and is sent high byte first, e.g. 4088 data bytes
                // give 4096, sent as 0x10, 0x00.
                buffer[2] = (byte)(0xFF & ((sendLen + HEADER_SIZE) >> 8));
                buffer[3] = (byte)(0xFF & ((sendLen + HEADER_SIZE) >> 0));
                buffer[4] = (byte)0;                                       
                buffer[5] = (byte)0;
                buffer[6] = (byte)0;
                buffer[7] = (byte)0;

                if (type == TYPE_SQL_BATCH)
                {
                    // Character data, written as single or double byte chars
                    char[] chBuffer = iout.charBuffer;
                    char ch;

                    int ii = 0;

                    // pos keeps its value across packets, so each packet continues where the
                    // previous one stopped. From version 112 each char is sent low byte first;
                    // before that only the low byte is sent.
                    while (ii < sendLen)
                    {
                        ch = chBuffer[pos++];
                        buffer[HEADER_SIZE + ii++] = (byte)(0xFF & (ch)); //Lower byte
                        if (serverVersion >= 112)
                        {
                            buffer[HEADER_SIZE + ii++] = (byte)(0xFF & (ch >> 8)); //Upper byte
                        }
                    }
                }
                else
                {
                    // Unfiltered data, just copy it
                    System.arraycopy(iout.buffer, pstart, buffer, HEADER_SIZE, sendLen);
                }

                // The header and payload go out in one write.
                output.write(buffer, 0, sendLen + HEADER_SIZE);

                if (type == TYPE_CANCEL)
                {
                    // Only one packet is required for a cancel
                    break;
                }

                // pstart advances by the payload sent, so the next packet copies the following
                // bytes of iout.buffer.
                pstart   += sendLen;
                lenToSend -= sendLen;      // Reduce #bytes to send by chunk

                // Only data packets are counted here; a cancel packet leaves the loop before this
                // line.
                packetsSent++;
            }
            
            // One flush after all packets, so a multi-packet message leaves as one burst.
            output.flush();
        }
        catch (IOException ex)
        {
            // The pooled connection is told about the failure before the error is raised.
            if (connection != null)
            {
                connection.notifyPooledConnection(ex);
            }
            
            String context = "";
            if (connection != null)
            {
                context += "(" + connection.nConnectionId + ") " + connection.getConnectionLabel();
            }
            // allowReconnect is passed negated as the last argument, together with SQL state
            // 08006.
            JSQLException.throwError(connection, null, "DBComms.transmit exception:[" + ex + "] context:[" + context + "]", "08006", ! allowReconnect);
        }
        // This counts transmissions, not packets.
        transmitCount++;
    }

    /** Logs the bytes of a packet header. */
    private void dumpHeader(byte[] header, boolean throwUpToLogs)
    {
        String str = "";

        try
        {
            // A header shorter than 8 bytes ends the loop early. Whatever was built is still
            // logged in finally.
            for (int ii = 0; ii < HEADER_SIZE; ii++)
            {
                str += "" + ii + "=" + (int) header[ii] + "  ";
            }
        }
        catch (ArrayIndexOutOfBoundsException eex)
        {
        }
        finally
        {
            connection.log("Packet header bytes:[" + str + "]");
            System.out.println("Packet header bytes:[" + str +"]");
        }
    }

    /**
     * Messages go both to the connection log and to standard output.
     */
    private void log(String msg)
    {
        connection.log(msg);
        System.out.println(msg);
    }

    /** Logs the contents of a buffer, 16 bytes per line. */
    private void dumpBuffer(String label, byte[] inBuffer, int len)
    {
        String str = "";

        int ii = 0, lines = 0;
        int PER_LINE = 16;

        log(label + " InBuffer dump start, size:" + len);
        
        try
        {    
            // If len exceeds the array, the dump stops at the array end. A line is logged every 16
            // bytes, and the remainder, possibly empty, is logged after the loop.
            for (ii = 0; ii < len; ii++)
            {
                if (ii > 0 && ii % PER_LINE == 0)
                {
                    log(str);
                    str = "";
                    lines++;
                }
                str += "" + ii + "=" + (int) inBuffer[ii] + "  ";
            }
        }
        catch (ArrayIndexOutOfBoundsException eex)
        { /* Ignored */ }

        log(str);
        log("InBuffer dump end, size:" + len);
    }
  
    /** Poll the clock to cancel reads from the stream on time out.
     * This is used to back a watchdog used for read time out control */
    public void run()
    {
        try
        {
            // timeoutSeconds is read on every pass and each pass sleeps one second, e.g. a 30
            // second timeout is 30 sleeps. An interrupt at any point ends the watchdog without
            // cancelling.
            for (int ii = 0; ii < timeoutSeconds; ii++)
            {
                if (Thread.currentThread().isInterrupted())
                {
                    return;
                }

                Thread.currentThread().sleep(1000);
            }
        }
        catch (InterruptedException intex)
        {
            // This most likely means that the timeout was cleared before it was exceeded
            return;
        }
        
        try
        {
            // On expiry a cancel packet is sent from this thread. That sets cancelled, so the
            // receive in progress raises the cancelled error once its reading ends. Failures are
            // dropped because no caller waits on this thread.
            transmit(TYPE_CANCEL, new IOBuffer(LARGE_BUFFER_SIZE, false),  0, 0, false);
        }
        catch (JSQLException jsqlex)
        {
            // Ignored
        }
    }
    
    /**
     * This is used when the stream ends mid-packet. The pool is notified before the SQL state
     * 08006 error is raised.
     */
    private void throwReadError(String msg, int packetNumber, int nReceived) throws JSQLException
    {
        if (connection != null)
        {
            connection.notifyPooledConnection(new IOException(msg));
        }
        
        JSQLException.throwError(connection, null,
            "DBComms.error reading input. Context:" + msg + ", " +
            "negative read result" + 
            ", PktNumber:" + packetNumber + ", " +
            "ReadThisPacket:" + nReceived + ", " +
            "PktDataSize:" + getBufferSize(), 
            "08006", true);       
    }
    
    /** Receive data to buffer (internal use). */
    public void receive(byte packetType, IOBuffer iin, int timeout, boolean allowReconnect) throws JSQLException
    {
        iin.resetReadPos();
        int packetNumber = 0;
        int nReceived    = 0;
        boolean more     = true;
        // The growth step is multiplied by four after each growth: 16K, 64K, 256K, 1M, 4M, then it
        // stays at 4M.
        int growSize     = 16 * 1024;
        
        Thread poller    = null;
        File file        = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        
        while (more)    //Get all of the data into local buffer
        {                        
            try
            {
                nReceived = 0;
                
                // A fresh watchdog is started for every packet and covers only the header read.
                if (timeout > 0)
                {
                    poller = new Thread(this);
                    poller.setDaemon(true);
                    timeoutSeconds = timeout;
                    poller.start();
                }

                //Read header and determine length
                while (nReceived < HEADER_SIZE)
                {
                    int readBytes = input.read(buffer, nReceived, HEADER_SIZE - nReceived);
                    if (readBytes < 0)
                    {
                        throwReadError("Read packet header, Unexpected end of stream, readBytes:" +
                             readBytes, packetNumber, nReceived);
                        // Only reached if not throwing
                        continue;
                    }
                    
                    nReceived += readBytes;
                }

                // The watchdog is stopped once the header is in, so the body read below is not
                // timed.
                if (poller != null)
                {
                    poller.interrupt();
                    poller = null;
                }
                
                // Check the frame header
                byte pktType = buffer[0];
                
                // Only tabular result, login and SQL batch packets are accepted from the server.
                if (pktType != TYPE_TABULAR_RESULT && pktType != TYPE_LOGIN && pktType != TYPE_SQL_BATCH)
                {
                    dumpHeader(buffer, true);
                    
                    JSQLException.throwError(connection, null,
                        "DBComms.receive, Invalid packet header type:" + pktType +
                        ", PktNum:" + packetNumber + ", " +
                        "nReceived:" + nReceived, 
                        "08006", true);
                }
                
                // The length is high byte first and includes the header, e.g. 0x10, 0x00 gives
                // 4096, which is 4088 data bytes.
                int totalLen = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                int dataLen  = totalLen - HEADER_SIZE;

                // dataLen is negative only when the stated length is below the 8 byte header.
                if (dataLen < 0)
                {
                    dumpHeader(buffer, true);
                    
                    JSQLException.throwError(connection, null,
                        "DBComms.receive, Negative data " +
                        "packet length:" + dataLen +
                        ", PktNum:" + packetNumber + ", " +
                        "nReceived:" + nReceived + ", " +
                        "PktDataSize:" + dataLen, 
                        "08006", true);
                }
                
                // A status byte of 1 marks the last packet
                more = buffer[1] != 0x1;

                // If the buffer is too small, grow it; when memory runs out,
                // spool the data to a temporary file instead
                if (file == null && dataLen + iin.dataLen > iin.buffer.length)
                {
                    // The buffer grows by one step per packet. Growth is only attempted while data
                    // is still kept in memory.
                    try
                    {
                        iin.growBuffer(growSize);
                        growSize *= 4;
                        
                        if (growSize > 4 * 1024 * 1024)
                        {
                            // Limit the growth step to 4MB
                            growSize = 4 * 1024 * 1024;
                        }
                    }
                    catch (OutOfMemoryError oome)
                    {
                        // On running out of memory, everything received so far moves to a temp
                        // file and the memory buffer is dropped. All later packets go to the file
                        // too, while iin.dataLen keeps counting the total.
                        if (file == null)
                        {
                            file = File.createTempFile("JSQL", null);
                            fos = new FileOutputStream(file);
                            bos = new BufferedOutputStream(fos);
                            
                            bos.write(iin.buffer, 0, iin.dataLen);
                            iin.buffer = null;
                        }
                    }
                }

                int batchReadBytes = 0;
                
                while (batchReadBytes < dataLen)    // Read the packet body
                {
                    if (file == null)
                    {
                        // This reads straight into the result buffer after the data already held.
                        // Partial reads loop.
                        int readBytes = input.read(iin.buffer, iin.dataLen, dataLen - batchReadBytes);
                        
                        if (readBytes < 0)
                        {
                            throwReadError("Read packet body",
                                packetNumber, batchReadBytes);
                        }
                    
                        batchReadBytes += readBytes;
                        iin.dataLen += readBytes;
                    }
                    else
                    {
                        // When spooling, the packet buffer is reused as a staging area; its header
                        // bytes were already parsed.
                        int readBytes = input.read(buffer, 0, dataLen - batchReadBytes);
                        
                        if (readBytes < 0)
                        {
                            throwReadError("Read packet body",
                                packetNumber, batchReadBytes);
                        }
                    
                        bos.write(buffer, 0, readBytes);
                        batchReadBytes += readBytes;
                        iin.dataLen += readBytes;
                    }
                }
            }
            catch (IOException iox)
            {
                // An IOException while the watchdog is still set means the header read failed, and
                // it is reported as a time out.
                if (poller != null)
                {
                    // If a read was timed out, fake an exception
                    poller = null;
                    JSQLException.throwError(connection, null, "Query timed out", null, false);
                }

                if (connection != null)
                {
                    connection.notifyPooledConnection(iox);
                }
                
                String context = "";
                if (connection != null)
                {
                    context += "(" + connection.nConnectionId + ") " + connection.getConnectionLabel();
                }
                JSQLException.throwError(connection, null, 
                    "DBComms.receive exception:[" + iox.toString() + "]" + 
                    ", Context:[" + context + "]" + 
                    ", PktNum:" + packetNumber + ", " +
                    "TotalReceived:" + iin.dataLen + ", " +
                    "PktSize:" + getBufferSize(), 
                    "08006", ! allowReconnect);
            }

            // Packet numbers only feed the error messages.
            packetNumber++;
        }

        receiveCount++;

        // If the response was spooled to disk, read it back into memory
        if (file != null)
        {
            // Clean up the original buffer, and create a new one
            // the correct size for the buffered data
            iin.buffer = null;

            try
            {
                // The file must be flushed and closed before it is read back.
                bos.flush();
                bos.close();
                
                // A cancelled response is not read back, but the file is still deleted.
                if (!cancelled)
                {
                    BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
                    try
                    {
                        // The array is allocated at the exact total received.
                        iin.buffer = new byte[iin.dataLen];
                    }
                    catch (OutOfMemoryError oome)
                    {
                        JSQLException.throwError(connection, null, 
                        "Out of memory - please use a server side cursor for large result sets:" + oome +
                        ", Result set size:" + iin.dataLen + 
                        ", JVM total memory size:" + Runtime.getRuntime().totalMemory(),
                         null, false);
                    }
                    
                    // A single read is expected to fill the array; a short read is reported as a
                    // mismatch below.
                    int readBytes = fis.read(iin.buffer);
                    fis.close();
                    
                    if (readBytes != iin.dataLen)
                    {
                        JSQLException.throwError(connection, null,
                            "Receive file buffer read mismatch: expected:" +
                            iin.dataLen + " got:" + readBytes,
                            "08006", true);
                    }
                }
                
                file.delete();
            }
            catch (IOException iox)
            {
                JSQLException.throwError(connection, null, iox.getMessage(), "08006", true);
            }
        }

        // Leftover input is discarded only if some is available, and then the cancel is reported
        // as an error.
        if (cancelled)
        {
            // Discard any input left over from the cancelled query
            discardInput(false);
            JSQLException.throwError(connection, null, "Query was cancelled or timed out", null, false);
        }
    }
    
    /** Reads and discards pending input. Unless force is set,
     * nothing is read when no input is available. */
    public void discardInput(boolean force)
    {
        try
        {
            // With force set, at least one byte is read, which blocks until input arrives or the
            // stream ends.
            if (! force && input.available() == 0)
            {
                return;
            }

            // This stops at end of stream or once nothing more is buffered, so input still in
            // transit is left unread.
            while (input.read() >= 0 && input.available() != 0)
            {
            }
        }
        catch (IOException iox)
        { }
    }
}
