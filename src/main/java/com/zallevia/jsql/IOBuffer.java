/*
 * Builds outgoing request packets in a growable byte array and parses the reply tokens that are
 * later read back from that same array. Write methods append little-endian integers, text and RPC
 * parameter descriptors at outPos, growing buffer as needed, while appendChars and its siblings
 * collect SQL text in a separate char array. dispatchPacket sends the packet through the shared
 * sender and, except for cancel packets, asks it to receive the reply. processPackets then walks
 * the token stream from readPos up to dataLen and returns the first expected marker. Both
 * positions, the reusable done token and the warning chain are per-instance state, so one buffer
 * serves one exchange at a time.
 */
package com.zallevia.jsql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Calendar;
import java.util.Vector;

public class IOBuffer
{
  /**
   * outPos is the next write index into buffer and charPos the next index into charBuffer; readPos
   * and dataLen bound the received bytes, which are read from the same buffer array that requests
   * are written into.
   */
  public int outPos, readPos, charPos, dataLen;

  /**
   * Compared against 112 and 113 throughout to choose between one and two bytes per character,
   * whether collation bytes are written and how column info is parsed.
   */
  int            tdsVersion;
  public DBComms sender;
  /**
   * One instance is overwritten by every DONE, DONEINPROC and DONEPROC token, so a marker returned
   * from processPackets changes when a later call reads another such token.
   */
  private DoneToken doneToken;
  public byte[]  buffer;
  public char[]  charBuffer;
  private boolean logEnabled;
  /**
   * Holds the index of the last RETURNSTATUS tag found by processPackets, or -1 when that call saw
   * none.
   */
  protected int  retStatIndex;
  /**
   * Rebuilt on each processPackets call from INFO tokens, each SQLWarning linked to the one before
   * it.
   */
  protected Vector warnings;
  
  public IOBuffer()
  {
    // Starts at 256 bytes; the char buffer ends up 1024 chars because ensureCharCapacity raises
    // any request below 1024.
    growBuffer(256);
    ensureCharCapacity(256);
    tdsVersion = 113;
    doneToken = new DoneToken( DBComms.TOKEN_DONE);
  }
  /** Constructor.
   * @param size initial capacity
   * @param logEnabled if true informational messages are sent to the log file
   */
  public IOBuffer( int size, boolean logEnabled)
  {
    growBuffer(size);
    ensureCharCapacity(256);
    tdsVersion = 113;
    doneToken = new DoneToken( DBComms.TOKEN_DONE);
    this. logEnabled = logEnabled;
  }

  public final void resetOutPos() {outPos = 0;}
  /**
   * Return the current thread, JSQLConnection, and IO buffer as a debugging string.
   * Only the last 5 chars of each instance are printed.
   */
  public final String toDebugString()
  {
     // Only the last five characters of each toString are kept; a string shorter than five has its
     // length raised to 5 so substring starts at 0 and returns the whole string. For example
     // "IOBuffer@1a2b3c" gives "a2b3c".
     String local = (""+this);
     int localLen = local.length();
     String sender2 = ""+sender;
     int senderLen = sender2.length();
     if (senderLen < 5) senderLen = 5; if (localLen < 5) localLen = 5;
     return ( new StringBuffer("[").append( Thread.currentThread()).append( ", IO:").append( local.substring( localLen - 5)).append( ", Dbc:").append( sender2.substring( senderLen - 5)).append( "]").toString());
  }
  /**
   * Return connection if buffer is either a statement or a connection
   */
  private final JSQLConnection getOwnerConnection()
  {
    // Works only when this buffer is itself a connection or a statement subclass; for any other
    // instance the result is null.
    if (this instanceof JSQLConnection) return ( (JSQLConnection) this);
    if (this instanceof JSQLStatement) return ( ( (JSQLStatement) this).connection);
    return ( null);
  }
  public void growBuffer( int size)
  {
    int oldLen = 0; if (buffer != null) oldLen = buffer.length;

    // Adds size bytes to the current capacity rather than setting it, then copies the old contents
    // so bytes already written before outPos are kept.
    byte[] ib = new byte[ oldLen + size];
    if (oldLen > 0)
    {
      System.arraycopy( buffer, 0, ib, 0, oldLen);
      buffer = null;
    }
    buffer = null; buffer = ib;  ib = null;
  }
  protected final boolean expandViaTempFile( int size) throws SQLException
  {
    int oldLen = buffer.length;
    Throwable ome = null;
    Throwable err = null;
    File aFile = null;
    try
    {
      // The current bytes are parked in a temp file so the old array can be released before the
      // larger one is allocated, keeping both from being live at once.
      aFile = File.createTempFile( "JSQL", null);
    
      FileOutputStream fo = new FileOutputStream( aFile);
      fo.write( buffer); fo.close();
      buffer = null;
      try
      {
        // New capacity is the old length plus size; the saved bytes are read back into its start.
        buffer = new byte[ oldLen + size];
        FileInputStream fi = new FileInputStream( aFile);
        fi.read( buffer); fi.close();
      }
      catch (OutOfMemoryError e) {ome = e;}
    }
    catch (Exception e) {ome = e;}
    finally
    {try
    {
      // The temp file is deleted whether or not the reload worked; a failed delete is reported
      // only if the expansion also failed.
      if (aFile != null)
      {
        if ( !aFile.delete())
            err = new Throwable( "Cannot delete buffer file:"+aFile.toString());
      }
    }catch( Exception deleteError){err = deleteError;}}
    // Success returns true; otherwise the message joins the allocation or IO failure with any
    // delete error before throwing.
    if (ome == null) return true;
    String text = "OutOfMemoryError:";
    if (ome != null) text += ome.toString();
    if (err != null) text += " "+err;
    throw new SQLException( text);
  }
  public void ensureCharCapacity( int size)
  {
    // Growth is at least 1024 chars, so small appends do not reallocate each time; appendChar
    // asking for 10 still adds 1024.
    if (size < 1024) size = 1024;
    int oldLen = 0; if (charBuffer != null) oldLen = charBuffer.length;

    char[] ic = new char[ oldLen + size];
    if (oldLen > 0)
    {
      System.arraycopy( charBuffer, 0, ic, 0, oldLen);
      charBuffer = null;
    }
    charBuffer = null; charBuffer = ic;  ic = null;
  }

  /**
   * dispatchPacket
   *
   * @param packetType byte
   * @param timeout int
   * @param allowReconnect boolean
   */
  protected final void dispatchPacket( byte packetType, int timeout, boolean allowReconnect)
   throws JSQLException
  {
    // Holding the sender's lock keeps the transmit and its matching receive together when several
    // buffers share one sender.
    synchronized( sender)
    {
      if (logEnabled)
      {
        if (packetType == DBComms.TYPE_RPC)
        {
          String rpcName = null;
          try
          {
            rpcName = "Not first RPC packet";
            // For version 112 and up the procedure name length is a two-byte little-endian count
            // at the start, and each name character occupies two bytes, so only the low byte at
            // every even offset from 2 is copied; names of 100 or more are not decoded.
            if (tdsVersion >= 112)
            {
              int proclen = (buffer[ 0] + ((buffer[ 1] & 0xff) * 256));
              if (proclen < 100)
              {
                byte[] nameb = new byte[ proclen];
                for (int i2 = 0; i2 < proclen; i2++)
                  nameb[ i2] = buffer[ 2 + i2 * 2];
                rpcName = new String( nameb);
              }
            }
            else
            {
              // Older versions use a one-byte length followed by one byte per name character.
              byte proclen = buffer[ 0];
              byte[] nameb = new byte[ proclen];
              for (int i2 = 0; i2 < proclen; i2++)
                nameb[ i2] = buffer[ 1 + i2];
              rpcName = new String( nameb);
            }
          } catch (IndexOutOfBoundsException ob) { /* ignore */}
          // An index error while decoding leaves rpcName as the placeholder set earlier.
          getOwnerConnection().log( toDebugString() + " RPC:" + rpcName);
        }
        if (packetType == DBComms.TYPE_SQL_BATCH)
          getOwnerConnection().log( toDebugString() + " " + new String( charBuffer, 0, charPos));
      }
      sender.transmit( packetType, this, timeout, 0, allowReconnect);
      // Cancel packets are sent without waiting for a reply; every other type receives into this
      // buffer.
      if (packetType != DBComms.TYPE_CANCEL)
        sender.receive( packetType, this, timeout, allowReconnect);
    }
  }
  /**
   * Clearing dataLen with readPos makes isAtEnd true until the next receive fills the buffer.
   */
  public final void resetReadPos(){dataLen =  readPos = 0;}

  /**
   * isAtEnd
   *
   * @return boolean - true means end of buffer
   */
  public final boolean isAtEnd() {return ( readPos >= dataLen); }
  private final String tokenName( byte token)
  {
    String name = "";
    switch (token)
    {
      case -127:  name ="COL_INFO"; break;
      case -96:   name ="COL_NAME(v6)"; break;
      case -95:   name ="COL_INFO(v6)"; break;
      case -92:   name ="TABNAME"; break;
      case -91:   name ="UNKNOWN_165"; break;
      case -87:   name ="ORDER"; break;
      case -86:   name ="ERR"; break;
      case -85:   name ="MSG"; break;
      case -84:   name ="RET_VAL"; break;
      case -47:   name ="ROW"; break;
      case -3:    name ="DONE"; break;
      case -2:    name ="DONEPROC"; break;
      case -1:    name ="DONEINPROC"; break;
      case 121:   name ="RET_STAT"; break;
      case 124:   name ="PROCID"; break;
      default:       break;
    }
    // Unlisted tokens produce "TDS_(n)" with the signed byte value.
    return ( "TDS_" + name + "(" + token + ")");
  }
  /**
   * processPackets
   *
   * @param conn owning connection
   * @param ks tokens that are expected
   * @param count number of entries of ks to check
   * @param jdb not used here
   * @param jwhere context for error messages
   * @param okExhaust if true, running out of input returns null
   * @throws JSQLException
   * @return Marker
   */
  public final Marker processPackets( JSQLConnection conn, ExpectedToken[] ks, int count, boolean jdb, String jwhere, boolean okExhaust)
    throws JSQLException
  {
     boolean ready_flg = false;
     Marker srp = null;
     int llen = 0; byte tag = 0;
     int expected = count; int ksi = -1; RecordParser lastrr = null;
     // Only the first count entries of ks are matched. A token matched with consume off sets
     // reached, rewinds readPos to the token start and returns null; otherwise the first non-null
     // marker built from a matched token is returned.
     retStatIndex = -1; warnings = null;
     while ( !ready_flg)
     {
       // With okExhaust the caller treats running out of data as a normal end; otherwise the
       // expected token names are reported, the buffer dumped and the pool notified before
       // raising.
       if (readPos >= dataLen) //Check to see that we're not at the end of the buffer
       {
         if (okExhaust) return null;
         String errormsg = "Exhausted input. Context:"+jwhere+" - did not receive expected packet of type:";
         for (int ig = 0; ig < expected; ig++)
         {
           ExpectedToken ks2 = ks[ig];
           errormsg += tokenName( (byte) ks2.token)+" ";
         }
         SQLException sqle = new SQLException( errormsg);
         sqle.printStackTrace();
         dumpBuffer( jwhere+" "+errormsg, buffer, readPos); //Dump the buffer to the log file for analysis
         conn.notifyPooledConnection( sqle); //connpool notification
         JSQLException.raise( getOwnerConnection(), this, errormsg, null, true);
       }
       // tag is signed, so high token values compare as negative bytes, matching the negative
       // cases in tokenName.
       tag = buffer[readPos++]; ksi = -1;
       for (int ig = 0; ig < expected; ig++) { if (tag == ks[ig].token) { ksi = ig; break;}}
       switch( tag)
       {
         case DBComms.TOKEN_COLMETADATA:
         case DBComms.TOKEN_COLFMT:
         {
           // Expected but not to be consumed: step back and stop
           if (ksi >= 0 && !ks[ksi].consume)
           {
             ks[ksi].reached = true; readPos--; srp = null; ready_flg = true;
             break;
           }
           RecordParser rr = new RecordParser();
           int parsed = rr.parseColumns( tag, getOwnerConnection(), buffer, readPos, tdsVersion);
           readPos += parsed;
           if (ksi >= 0)
           {
             srp = rr;
             // Before TDS 7 the column info carries no names. It must be merged with the names
             // kept from a preceding COL_NAME token, which the TOKEN_COLNAME case stores in lastrr.
             if (tdsVersion < 112)
             {
               if (lastrr == null) {String emsg = "No result set column names to merge"; conn.notifyPooledConnection( new SQLException( emsg)); JSQLException.raise( conn, this, emsg, null, true); }
               rr.columns.merge( lastrr.columns);
             }
           }
           break;
         }
         case DBComms.TOKEN_COLNAME:
         {
           llen = (buffer[readPos++] & 0x000000ff) + ( (buffer[readPos++] & 0x000000ff) << 8);
           checkTokenLength( conn, llen, jwhere);
           if (ksi >= 0)
           {
             if (!ks[ksi].consume)
             {
               // Rewinds three bytes, the tag plus its two-byte length, so a later call sees this
               // token again from its start.
               ks[ksi].reached = true; readPos -= 3; srp = null; ready_flg = true;
               break;
             }
             byte[] colnamebytes = new byte[ llen];
             System.arraycopy( buffer, readPos, colnamebytes, 0, llen);
             lastrr = new RecordParser();
             lastrr.parseColumns( tag, getOwnerConnection(), colnamebytes, readPos, tdsVersion);
           }
           readPos += llen;
           break;
         }
         case DBComms.TOKEN_TABNAME:
         case DBComms.TOKEN_ORDER:
         {
           llen = (buffer[readPos++] & 0x000000ff) + ( (buffer[readPos++] & 0x000000ff) << 8); // Get a TDS 2 byte long
           readPos += llen;
           break;
         }
         case DBComms.TOKEN_COLINFO:
         case DBComms.TOKEN_ALTNAME:
         case DBComms.TOKEN_ALTFMT:
         case DBComms.TOKEN_CAPABILITY:
         {
           // Skipped packets
           llen = (buffer[readPos++] & 0x000000ff) + ( (buffer[readPos++] & 0x000000ff) << 8);
           readPos += llen;
           break;
         }
         case DBComms.TOKEN_ERROR:
         case DBComms.TOKEN_INFO:
         {
           llen = (buffer[readPos++] & 0x000000ff) + ( (buffer[readPos++] & 0x000000ff) << 8);
           checkTokenLength( conn, llen, jwhere);
           byte[] colnamebytes = (new byte[ llen]);
           System.arraycopy( buffer, readPos, colnamebytes, 0, llen);
           // An ERROR token becomes the result marker and is raised after the switch, while an
           // INFO token only adds a warning and parsing continues.
           if (tag == DBComms.TOKEN_ERROR) srp = new ServerMessage( colnamebytes, tdsVersion); else
           {
             // Messages are collected as warnings
             ServerMessage mi = new ServerMessage( colnamebytes, tdsVersion);
             // The message text comes from getMessage and the vendor code from number. number and
             // state together are mapped to the SQLState.
             SQLWarning msg = new SQLWarning( mi.getMessage(), JSQLException.mapSqlState( getOwnerConnection(), mi.number, mi.state), mi.number);
             // The new warning is attached to the current last element before being added, keeping
             // the Vector and the setNextWarning chain in the same order.
             if (warnings == null) warnings = new Vector(); else { int vc = warnings.size();((SQLWarning) warnings.elementAt( vc-1)).setNextWarning( msg);}
             warnings.add( msg);
           }
           readPos += llen;
           break;
         }
         case DBComms.TOKEN_RETURNVALUE:
         {
           // Return param packet - used for reading output params
           llen = (buffer[readPos++] & 0x000000ff) + ( (buffer[readPos++] & 0x000000ff) << 8);
           checkTokenLength( conn, llen, jwhere);
           if (ksi >= 0)
           {
             if (!ks[ksi].consume)
             {
               ks[ksi].reached = true; readPos -= 3; srp = null; ready_flg = true;
               break;
             }
             byte[] colnamebytes = new byte[ llen];
             System.arraycopy( buffer, readPos, colnamebytes, 0, llen);
             // Output parameter values are returned one per call, so a caller loops to collect
             // several.
             srp = new TdsColumn( colnamebytes, tdsVersion);
           }
           readPos += llen;
           break;
         }
         case DBComms.TOKEN_LOGINACK:
         {
           llen = (buffer[readPos++] & 0x000000ff) + ( (buffer[readPos++] & 0x000000ff) << 8);
           checkTokenLength( conn, llen, jwhere);
           if (ksi >= 0)
           {
             byte[] colnamebytes = new byte[ llen];
             System.arraycopy( buffer, readPos, colnamebytes, 0, llen);
             // The LOGINACK payload becomes a ServerVersion marker only when it was expected;
             // otherwise its bytes are skipped.
             srp = new ServerVersion( colnamebytes);
           }
           readPos += llen;
           break;
         }
         case DBComms.TOKEN_ROW:
         {
           if (ksi >= 0 && !ks[ksi].consume)
           {
             ks[ksi].reached = true; readPos--; srp = null; ready_flg = true;
             break;
           }
           String emsg = "processPackets.found unexpected row packet";
           conn.notifyPooledConnection( new SQLException( emsg));
           JSQLException.raise( conn, this, emsg, null, true);
         }
         // falls through
         case DBComms.TOKEN_RETURNSTATUS:
           // A consumed RETURNSTATUS records where its tag sits, then skips the four status bytes
           // that follow the tag.
           if (ksi >= 0 && !ks[ksi].consume)
           {
             ks[ksi].reached = true; readPos--; srp = null; ready_flg = true;
           } else {retStatIndex = readPos - 1; readPos += 4;}
           break;
         case DBComms.TOKEN_ENVCHANGE:
         {
           llen = (buffer[readPos++] & 0x000000ff) + ( (buffer[readPos++] & 0x000000ff) << 8);
           readPos += llen;
           break;
         }
         case DBComms.TOKEN_DONE: case DBComms.TOKEN_DONEINPROC:
         {
           if (ksi >= 0)
           {
             // readFrom parses at readPos without moving it; the eight payload bytes are skipped
             // below regardless of whether the token matched.
             doneToken.readFrom( tag, buffer, readPos);
             if (doneToken.isFinal()) srp = doneToken;
             if (doneToken.hasUpdateCount()) srp = doneToken;
           }
           // returnDone makes any matched DONE a result, even one that is neither final nor
           // carries an update count.
           if (ksi >= 0 && ks[ksi].returnDone) srp = doneToken;
           readPos += 8;
           break;
         }
         case DBComms.TOKEN_DONEPROC:
         {
           if (ksi >= 0)
           {
             doneToken.readFrom( tag, buffer, readPos);
             // DONEPROC is returned only when final, so a stored procedure's intermediate
             // completions do not end the wait.
             if (doneToken.isFinal()) srp = doneToken;
           }
           readPos += 8;
           break;
         }
         case DBComms.TOKEN_PROCID:
           // PROCID carries a fixed eight bytes after the tag and is skipped.
           readPos += 8;
           break;
        default:
        {
          String emsg = "IOBuffer.processPackets Unknown packet type:"+tag+" at index:"+(readPos-1)+", end at:"+dataLen+" "+"Looking for packets:";
          for (int ig = 0; ig < expected; ig++)
          {
            ExpectedToken ks2 = ks[ig];
            emsg += tokenName( (byte) ks2.token)+" ";
          }
          System.out.println("Dumping in buffer to driver log file..");
          SQLException sqle = new SQLException( emsg);
          dumpBuffer( jwhere+" "+emsg, buffer, readPos-1); //Dump the buffer to the log file for analysis
          conn.notifyPooledConnection( sqle); //Notify any connpool
          JSQLException.raise( getOwnerConnection(), this, emsg, null, true);
          break;
        }
      }
      // An ERROR marker is thrown through raiseServerError instead of being returned.
      if (srp instanceof ServerMessage) {ServerMessage ci = (ServerMessage) srp; JSQLException.raiseServerError( conn, this, ci.getMessage(), ci, false);}
      // A rewound token returns null with ready_flg set; any built marker is returned immediately,
      // so srp is null at the start of every iteration.
      if (srp != null || ready_flg) {return srp;}
    }
    return null;
  }
  private final void checkTokenLength( JSQLConnection conn, int len, String jwhere) throws JSQLException
  {
    // Comparing len with dataLen - readPos, rather than readPos + len with dataLen, avoids int
    // overflow when the length is huge.
    if (len < 0 || readPos > dataLen || len > dataLen - readPos)
    {
      String emsg = "IOBuffer.processPackets Token length:"+len+" at index:"+readPos+" exceeds end at:"+dataLen+" Context:"+jwhere;
      conn.notifyPooledConnection( new SQLException( emsg));
      JSQLException.raise( conn, this, emsg, null, true);
    }
  }
  protected final void dumpBuffer( String where, byte[] array, int index)
  {
    JSQLConnection conn = getOwnerConnection();
    if (array == null) return; if (array.length == 0) return;
    conn.log( "==>IOBuffer.In buffer dump. Context:"+where+" Buffer Capacity:"+array.length+" Buffer Data Len:"+dataLen+" Current Index:"+index);
    int increment = 0;
    String data = "";
    // Logs each byte as index=value, sixteen pairs per log line, with a final line for any
    // remainder.
    for (int di = 0; di < dataLen+1; di++)
    {
      data += ( ""+di+"="+((array)[ di])+" ");
      if (++increment < 16) continue; conn.log( data); data = ""; increment = 0;
    }
    if (data.length() > 0) conn.log( data); conn.log( "-----End in packet dump -----:");
  }
  public final void dumpOutBuffer()
  {
    System.out.println("dumpOut --------------------");
    for (int dm = 0; dm < outPos; dm++)
    {
      System.out.print( dm+"="+ ( (buffer)[ dm])+" ");
      // The newline check uses dm % 24 == 0, so a break follows index 0 and then every 24th index.
      if ( (dm % 24) == 0) System.out.println( "");
    }
    System.out.println("dumpOut --------------------");
  }
  public final void appendChars( String data)
  {
    int slen = data.length();
    int elen = charBuffer.length;
    // Growth adds slen characters (at least 1024) to capacity, which always covers charPos + slen.
    if (charPos + slen > elen) ensureCharCapacity( slen);
    data.getChars( 0, slen, charBuffer, charPos);
    charPos += slen;
  }

  public final void prependChars( String data)
  {
    int slen = data.length();
    int elen = charBuffer.length;
    if (charPos + slen > elen) ensureCharCapacity( slen);
    // System.arraycopy copies overlapping ranges as if through a temporary, so shifting the
    // existing text right by slen before writing the prefix keeps it intact.
    System.arraycopy( charBuffer, 0, charBuffer, slen, charPos);
    data.getChars( 0, slen, charBuffer, 0);
    charPos += slen;
  }

  public final void appendChar( char c)
  {
    int elen = charBuffer.length; // Capacity of the char buffer.
    // Only one slot is needed, but ensureCharCapacity raises the request to 1024.
    if (charPos + 1 > elen) ensureCharCapacity( 10);
    charBuffer[ charPos++] = c;
  }

  public final void ensureCharSpace( int needed)
  {
    int shortfall = needed;
    int capa = charBuffer.length - charPos; // Amount of space left in the char buffer.
    shortfall -= capa;
    // shortfall is needed minus free space; for example 300 needed with 100 free asks for 210,
    // which becomes 1024.
    if (shortfall > 0) {ensureCharCapacity( shortfall + 10);}
  }
  public final String flushChars()
  {
    // Returns the collected text and rewinds charPos, so the char array is reused for the next
    // statement.
    String result = new String( charBuffer, 0, charPos);
    charPos = 0;
    return result;
  }

  protected final void writeBytes( byte[] bytes)
  {
    int len = bytes.length; // Amount of bytes to write.
    // Grows by exactly len, enough since outPos never exceeds the old capacity.
    if (outPos + len > buffer.length) growBuffer( len);
    System.arraycopy( bytes, 0, buffer, outPos, len);
    outPos += len;
  }

  public final void writeString( String data)
  {
    int strlen = data.length();
    // Two bytes per char from version 112 on, one byte before; "AB" takes 4 bytes or 2.
    int bufflen = strlen; if (tdsVersion >= 112) {bufflen *= 2;}
    if (outPos + bufflen > buffer.length) growBuffer( bufflen);
    for (int ix = 0; ix < strlen; ix++)
    {
      char c = data.charAt( ix);
      // Low byte first, high byte only for TDS 7 and later
      buffer[ outPos++] = (byte) (c & 0xff);
      if (tdsVersion >= 112) {buffer[ outPos++] = (byte) ((c >> 8) & 0xff);}
    }
  }

  public final void writeAsciiString( String data)
  {
    int strlen = data.length();
    int bufflen = strlen;
    if (outPos + bufflen > buffer.length) growBuffer( bufflen);
    for (int ix = 0; ix < strlen; ix++)
    {
      // Keeps only the low eight bits of each char, so characters above 255 lose their high byte.
      byte c = (byte) (data.charAt( ix) & 0xff);
      buffer[ outPos++] = c;
    }
  }

  public final void writePaddedString( String data, int maxlen)//Use for char fields that need to be padded to max length.
  {
    writeString( data);
    // Padding counts characters, not bytes written: "ab" with maxlen 5 appends three zero bytes
    // after however many bytes writeString used.
    int paddlen = maxlen - data.length();
    if (paddlen <= 0) {return; }
    byte[] spacebuff = new byte[ paddlen];//Init to 0
    writeBytes( spacebuff); spacebuff = null;
  }

  protected final void writeByte( byte value)
  {
    if (outPos + 1 > buffer.length) growBuffer( 1);
    buffer[ outPos++] = value;
  }

  protected final void writeShort( short value)
  {
    int bufflen = 2;
    if (outPos + bufflen > buffer.length) growBuffer( bufflen);
    // Little-endian: 300 is written as 44 then 1.
    buffer[ outPos++] = (byte) ((value >> 0) & 0xff);
    buffer[ outPos++] = (byte) ((value >> 8) & 0xff);
  }

  protected final void writeInt( int data)
  {
    int bufflen = 4;
    if (outPos + bufflen > buffer.length) growBuffer( bufflen);
    // Lowest byte first, the same order writeShort and the RPC length fields use.
    buffer[ outPos++] = (byte) ((data >> 0) & 0xff);
    buffer[ outPos++] = (byte) ((data >> 8) & 0xff);
    buffer[ outPos++] = (byte) ((data >> 16) & 0xff);
    buffer[ outPos++] = (byte) ((data >> 24) & 0xff);
  }
  protected final void writeRpcInt( String s, int value, boolean isnull, boolean outParam)
  {
    boolean unnamed = s == null;
    int datasize = 4;
    // Reserves name length, status, type, max size and actual size bytes plus four value bytes;
    // the name adds two per character including '@', so "id" gives 9 + 6 = 15.
    int lens = (5 + datasize);
    int namel = 0; if (!unnamed) {namel = s.length() + 1;lens += (namel * 2);}
    if (outPos + lens > buffer.length) growBuffer( lens);
    // The length byte counts characters including the '@' prefix, not bytes.
    buffer[ outPos++] = (byte) namel;
    // Before version 112 the '@' is one byte and writeString also writes one byte per char, so the
    // name stays single-byte.
    if (namel > 0) { buffer[ outPos++] = (byte) '@'; if (tdsVersion >= 112) buffer[ outPos++] = (byte) 0;writeString( s);}
    if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status

    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_INTN; // INTN
    buffer[ outPos++] = (byte) datasize;

    if (isnull) {buffer[ outPos++] = (byte) 0;}
    else
    {
      // The per-value length byte repeats the data size; a zero instead marks null with no value
      // bytes.
      buffer[ outPos++] = (byte) datasize;
      writeInt( value);
    }
  }

  protected final void writeRpcNVarChar( String fName, String value, boolean outParam)
  {
    int pktlen = 12;
    boolean isNull = value == null;
    boolean unnamed = fName == null;
    // namelen here is a byte count, two per character including '@', so the length byte below
    // divides it back to characters.
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1) * 2;pktlen += (namelen);}
    int vallen = 0; if (!isNull) {vallen = value.length() * 2;pktlen += (vallen);}
    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    // For a name "p" namelen is 4 and the byte written is 2.
    buffer[ outPos++] = (byte) (namelen / 2);
    if (namelen > 0) {buffer[ outPos++] = (byte) '@'; buffer[ outPos++] = 0; writeString( fName);}
    if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status
    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_NVARCHAR; // nvarchar
    buffer[ outPos++] = (byte) (64); // max length 8000
    buffer[ outPos++] = (byte) (31);
    if (tdsVersion >= 113) // collation
    {
      buffer[ outPos++] = (byte) (9);
      buffer[ outPos++] = (byte) (4);
      buffer[ outPos++] = (byte) (208);
      buffer[ outPos++] = (byte) (0);
      buffer[ outPos++] = (byte) (52);
    }
    // Null is a length of -1 with no data bytes; otherwise the length is the value's byte count,
    // two per char.
    if (isNull) {writeShort( (short) -1);}
    else
    {
      writeShort( (short) vallen);
      writeString( value);
    }
  }

  protected final void writeRpcVarChar( String fName, String value, boolean outParam)
  {
    int pktlen = 0;
    boolean isNull = value == null;
    boolean unnamed = fName == null;
    pktlen = 12;
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1);pktlen += (namelen * 2);}
    // Values take one byte per character, matching writeAsciiString below.
    int vallen = 0; if (!isNull) {vallen = (value.length() * 1);pktlen += (vallen);}

    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    // Here namelen is already a character count, while the '@' is always followed by a zero byte
    // regardless of version.
    buffer[ outPos++] = (byte) (namelen);
    if (namelen > 0) {buffer[ outPos++] = (byte) '@'; buffer[ outPos++] = 0; writeString( fName);} //[@][flag 0-1]
    if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status

    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_VARCHAR; // varchar
    buffer[ outPos++] = (byte) (64); // max length 8000
    buffer[ outPos++] = (byte) (31);
    if (tdsVersion >= 113) // collation
    {
      buffer[ outPos++] = (byte) (9);
      buffer[ outPos++] = (byte) (4);
      buffer[ outPos++] = (byte) (208);
      buffer[ outPos++] = (byte) (0);
      buffer[ outPos++] = (byte) (52);
    }
    if (isNull) {writeShort( (short) -1);}
    else
    {
      writeShort( (short) vallen);
      writeAsciiString( value);
    }
  }

  protected final void writeRpcByteVar( String fName, String value, boolean outParam)
  {
    int pktlen = 0;
    boolean isNull = value == null;
    boolean unnamed = fName == null;
    pktlen = 7;
    // Only seven fixed bytes are reserved because this type has a one-byte max length and one-byte
    // value length.
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1);pktlen += (namelen * 2);}
    int vallen = 0; if (!isNull) {vallen = (value.length() * 1);pktlen += (vallen);}
    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    buffer[ outPos++] = (byte) (namelen);
    if (namelen > 0) {buffer[ outPos++] = (byte) '@'; if (tdsVersion >= 112) buffer[ outPos++] = (byte) 0; writeString( fName);} //[@][flag 0-1]
    if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status

    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_CHAR_COMPAT; // type 39
    buffer[ outPos++] = (byte) (255);
    // A zero length byte encodes null; a value longer than 255 characters would not fit its
    // one-byte length.
    if (isNull) {writeByte( (byte) 0);}
    else
    {
      writeByte( (byte) vallen);
      writeAsciiString( value);
    }
  }

  protected final void writeRpcNText (String fName, String value, boolean outParam)
  {
    int pktlen = 12;
    boolean isNull = value == null;
    boolean unnamed = fName == null;
    // Same name layout as writeRpcNVarChar, but the value length below is a four-byte int, so
    // values are not limited to 65535 bytes.
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1) * 2;pktlen += (namelen);}
    int vallen = 0; if (!isNull) {vallen = value.length() * 2;pktlen += (vallen);}
    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    buffer[ outPos++] = (byte) (namelen / 2);
    if (namelen > 0) {buffer[ outPos++] = (byte) '@'; buffer[ outPos++] = 0; writeString( fName);}
    if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status
    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_NTEXT; // ntext
    buffer[ outPos++] = (byte) (255); //varlen
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (127);
    if (tdsVersion >= 113) // collation
    {
      buffer[ outPos++] = (byte) (9);
      buffer[ outPos++] = (byte) (4);
      buffer[ outPos++] = (byte) (208);
      buffer[ outPos++] = (byte) (0);
      buffer[ outPos++] = (byte) (52);
    }
    // Null is a four-byte -1 length with no data.
    if (isNull) {writeInt( -1);}
    else
    {
      writeInt( vallen);
      writeString( value);
    }
  }

  protected final void writeRpcText( String fName, String value, boolean outParam) //Handle text
  {
    int pktlen = 12;
    boolean isNull = value == null;
    boolean unnamed = fName == null;
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1) * 2;pktlen += (namelen);}
    // One byte per character, so the length written equals the string length.
    int vallen = 0; if (!isNull) {vallen = value.length() * 1;pktlen += (vallen);}
    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    buffer[ outPos++] = (byte) (namelen / 2);
    if (namelen > 0) {buffer[ outPos++] = (byte) '@'; buffer[ outPos++] = 0; writeString( fName);}
    if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status
    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_TEXT; // text
    buffer[ outPos++] = (byte) (255); //varlen
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (127);
    if (tdsVersion >= 113) // collation
    {
      buffer[ outPos++] = (byte) (9);
      buffer[ outPos++] = (byte) (4);
      buffer[ outPos++] = (byte) (208);
      buffer[ outPos++] = (byte) (0);
      buffer[ outPos++] = (byte) (52);
    }
    if (isNull) {writeInt( -1);}
    else
    {
      writeInt( vallen);
      writeAsciiString( value);
    }
  }

  protected final void writeRpcStream( String fName, InputStream value, int StreamSize, int nativeType, boolean OutParam) throws JSQLException
  {
    /*framesize is max size of value that can be contained in a TDS packet*/
    int framesize = 4088;
    boolean isNull = value == null;
    boolean unnamed = fName == null;
    int pktlen = 32;
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1) * 2;pktlen += (namelen);}
    int vallen = StreamSize;
    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    buffer[ outPos++] = (byte) (namelen / 2);
    if (namelen > 0) {buffer[ outPos++] = (byte) '@'; buffer[ outPos++] = 0; writeString( fName);}
    if (OutParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status
    buffer[ outPos++] = (byte) nativeType; // text/ image
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (127);
    if (tdsVersion >= 113 && (nativeType == NativeTypeMap.NATIVE_TEXT || nativeType == NativeTypeMap.NATIVE_NTEXT)) // Text types get a collation
    {
      buffer[ outPos++] = (byte) (9);
      buffer[ outPos++] = (byte) (4);
      buffer[ outPos++] = (byte) (208);
      buffer[ outPos++] = (byte) (0);
      buffer[ outPos++] = (byte) (52);
    }
    if (isNull) {writeInt( -1); return;}

    writeInt( vallen);
    // When the header has pushed outPos past one frame, whole frames up to the last multiple of
    // framesize are sent and the remainder moved to a fresh frame-sized array; outPos 4100 sends
    // 4088 bytes and keeps 12.
    if (outPos > framesize)
    {
      int extra = outPos % framesize;
      int newpos = outPos - extra;
      byte[] bi = new byte[ extra]; System.arraycopy( buffer, newpos, bi, 0, extra);
      outPos = newpos; flushPacket(); // Complete the first complete packet
      buffer = new byte[ framesize];  System.arraycopy( bi, 0, buffer, 0, extra); outPos = extra; bi = null; //Create new buffer
    }
    // Each pass fills up to the free space in the frame, or the remaining value if smaller.
    int bufferfree = framesize - outPos;
    while (true)
    {
      int cntback; int len;
      if (vallen > bufferfree)
      {
        len = bufferfree;
      }
      else
      {
        len = vallen;
      }
      try
      {
        int attempt = 0;
        // InputStream.read may return fewer bytes than asked, so reading repeats until len bytes
        // are in place.
        while (attempt < len)
        {
          attempt += (cntback = value.read( buffer, outPos + attempt, len - attempt));
          if ( !(cntback >= 0)) JSQLException.raise( getOwnerConnection(), this, "Premature end of binary stream, specified length was:"+StreamSize, null, false); //Early end of stream ..
        }
        outPos += len;
      }
      catch (IOException e) {JSQLException.raise( getOwnerConnection(), this, e.toString(), "08006", false);}
      vallen -= len;
      // A zero StreamSize reads nothing and leaves after the header and length.
      if (vallen == 0) { break;}
      // Full frames are sent as they fill; the last partial frame stays in the buffer for the
      // caller to send.
      flushPacket();
      bufferfree = framesize;
      continue;
    }
  }

  protected final void flushPacket() throws JSQLException
  {
    sender.transmit( DBComms.TYPE_RPC, this, 0, 2, false);
  }

  protected final void writeRpcCharStream( String fName, Reader reader, int length, int nativeType, boolean OutParam) throws JSQLException
  {
    int framesize = 4088;
   /*framesize is max size of value that can be contained in a TDS packet*/
    boolean isNull = reader == null;
    boolean unnamed = fName == null;
    // The type written below is chosen from this flag alone, so any nativeType other than TEXT is
    // sent as NTEXT.
    boolean isUnicode = nativeType != NativeTypeMap.NATIVE_TEXT; // All non text types assumed unicode
    int pktlen = 32;
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1) * 2;pktlen += (namelen);}
    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    buffer[ outPos++] = (byte) (namelen / 2);
    if (namelen > 0) { buffer[ outPos++] = (byte) '@'; buffer[ outPos++] = 0; writeString( fName);}
    if (OutParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status
    buffer[ outPos++] = (byte) (isUnicode ? NativeTypeMap.NATIVE_NTEXT : NativeTypeMap.NATIVE_TEXT); // ntext/ text
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (127);
    if (tdsVersion >= 113) // collation
    {
      buffer[ outPos++] = (byte) (9);
      buffer[ outPos++] = (byte) (4);
      buffer[ outPos++] = (byte) (208);
      buffer[ outPos++] = (byte) (0);
      buffer[ outPos++] = (byte) (52);
    }
    if (isNull) {writeInt( -1); return;}

    // The declared length is in bytes: length chars become length * 2 bytes for NTEXT.
    int rlen = isUnicode ? length * 2 : length;
    writeInt( rlen);
    if (outPos > framesize)
    {
      int extra = outPos % framesize;
      int newpos = outPos - extra;
      byte[] bi = new byte[ extra]; System.arraycopy( buffer, newpos, bi, 0, extra);
      outPos = newpos; flushPacket();
      buffer = new byte[ framesize];  System.arraycopy( bi, 0, buffer, 0, extra); outPos = extra; bi = null;
    }
    for (int k = 0; k < length; k++)
    {
      try
      {
        int i2 = reader.read();
        if (i2 == -1) JSQLException.raise( getOwnerConnection(), this, "Premature end of character stream at index:"+k+", specified length was:"+length, "08006", false);
        // Flushes before every byte once the frame is full, including between the low and high
        // bytes of one character.
        if (outPos >= framesize) {flushPacket();}

        buffer[ outPos++] = (byte) (i2 & 0xff);
        // The low byte goes first, then the high byte, matching writeString's two-byte order.
        if (isUnicode) {if (outPos >= framesize) {flushPacket();} buffer[ outPos++] = (byte) ((i2 & 0xff00) >> 8);}
      }
      catch (IOException e) {JSQLException.raise( getOwnerConnection(), this, e.toString(), "08006", false);}
    }
  }
  /**
   * Writes the same header and data layout as writeRpcCharStream, but never calls flushPacket, so
   * the whole value goes into the one buffer.
   */
  protected final void writeRpcCharStreamChecked( String fName, Reader reader, int length, int nativeType, boolean OutParam, boolean isUni) throws JSQLException
  {
    int framesize = 4088;
    /*framesize is max size of value that can be contained in a TDS packet*/
    boolean isNull = reader == null;
    boolean unnamed = fName == null;
    boolean isUnicode = nativeType != NativeTypeMap.NATIVE_TEXT; // All non text types assumed unicode
    int pktlen = 32;
    int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1) * 2;pktlen += (namelen);}
    if (outPos + pktlen > framesize) {}
    buffer[ outPos++] = (byte) (namelen / 2);
    if (namelen > 0) { buffer[ outPos++] = (byte) '@'; buffer[ outPos++] = 0; writeString( fName);}
    if (OutParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status
    buffer[ outPos++] = (byte) (isUnicode ? NativeTypeMap.NATIVE_NTEXT : NativeTypeMap.NATIVE_TEXT); // ntext/ text
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (127);
    if (tdsVersion >= 113) // collation
    {
      buffer[ outPos++] = (byte) (9);
      buffer[ outPos++] = (byte) (4);
      buffer[ outPos++] = (byte) (208);
      buffer[ outPos++] = (byte) (0);
      buffer[ outPos++] = (byte) (52);
    }
    if (isNull) {writeInt( -1);}
    else
    {
      int rlen = isUnicode ? length * 2 : length; writeInt( rlen);
      for (int k = 0; k < length; k++)
      {
        try
        {
          int i2 = reader.read();
          if (i2 == -1) JSQLException.raise( getOwnerConnection(), this, "Premature end of character stream at index:"+k+", specified length was:"+length, "08006", false);
          if (outPos >= framesize) {}
          buffer[ outPos++] = (byte) (i2 & 0xff);
          if (isUnicode) {if (outPos >= framesize) {} buffer[ outPos++] = (byte) ((i2 & 0xff00) >> 8);} // High order byte
        }
        catch (IOException e) {JSQLException.raise( getOwnerConnection(), this, e.toString(), "08006", false);}
      }
    }
  }

  protected final void writeRpcDouble( String colName, double colVal, boolean isNull, boolean outParam)
  {
  boolean unnamed = colName == null; // Out param with name
  int datasize = 8;
  int lens = (8 + datasize);
  int namel = 0; if (!unnamed) {namel = colName.length() + 1;lens += (namel * 2);}
  if (outPos + lens > buffer.length) growBuffer( lens);
  buffer[ outPos++] = (byte) namel;
  if (namel > 0) { buffer[ outPos++] = (byte) '@'; if (tdsVersion >= 112) buffer[ outPos++] = (byte) 0;writeString( colName);}
  if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status

  buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_FLOAT; // FLTN
  buffer[ outPos++] = (byte) datasize;

  if (isNull) {buffer[ outPos++] = (byte) 0;}
  else
  {
    buffer[ outPos++] = (byte) datasize;
      // The IEEE 754 bit pattern is written lowest byte first; each pass masks one byte and shifts
      // it down.
      long val = Double.doubleToLongBits(colVal );
      long mask = 255;
      int rightShift = 0;
      for (int k = 0; k < 8; k++)
      {
         // The arithmetic shift on the top byte may carry sign bits, but the byte cast keeps only
         // the low eight bits.
         buffer[ outPos++] = (byte) ((val & mask) >> rightShift);
         rightShift += 8;
         mask <<= 8;
      }
   }
  }
  protected final void writeBytesValue( byte[] bytes) throws JSQLException
  {
    // The two leading zeros take the places the named writers use for name length and status,
    // giving an unnamed input parameter.
    writeByte ((byte) (0));
    writeByte ((byte) (0));
    writeByte ((byte) NativeTypeMap.NATIVE_VARBINARY);// varbinary
    writeShort ((short) (8000)); // max length
    int len = bytes.length;
    writeShort ((short) (len));//Length of data
    for ( int i = 0; i < len; i++) {writeByte (bytes[i]);}
  }
  protected final void writeRpcBytes( String fName, byte[] value, boolean outParam, int tdsversion)
  {
  boolean isNull = value == null;
  boolean unnamed = fName == null;
  boolean isLong = false;
  if (!isNull)
  {
    // Long values switch to the image type: above 8000 bytes from version 112, above 255 before.
    if (tdsversion >= 112) {isLong = value.length > 8000;} else {isLong = value.length > 255;}
  }
  int pktlen = 30;
  int namelen = 0; if (!unnamed) {namelen = (fName.length() + 1);pktlen += (namelen * 2);}
  int vallen = 0; if (!isNull) {vallen = value.length;pktlen += (vallen);}
  if (outPos + pktlen > buffer.length) growBuffer( pktlen);
  buffer[ outPos++] = (byte) (namelen);
  if (namelen > 0) { buffer[ outPos++] = (byte) '@'; if (tdsversion >= 112) {buffer[ outPos++] = (byte) 0;}writeString( fName);} //[@][flag 0-1]
  if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status
  // Image uses a four-byte max length and a four-byte value length; shorter values use varbinary
  // with a two-byte max of 8000, or the older type with a one-byte max.
  if (isLong)
  {
    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_IMAGE; // image
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (255);
    buffer[ outPos++] = (byte) (127);
  }
  else
  {
    if (tdsversion >= 112) {buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_VARBINARY; writeShort( (short) (8000));}
    else {buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_BINARY_COMPAT; writeByte( (byte) -1);}
  }
  // Null is a two-byte -1 from version 112, a zero length byte before; a null value is never long.
  if (isNull) {if (tdsversion >= 112) writeShort( (short) (-1)); else writeByte( (byte) (0));}

  else
  {
    if (isLong) {writeInt( vallen);}
    else
    {if (tdsversion >= 112) {writeShort( (short) vallen);} else {writeByte( (byte) vallen);}}//Length of data
    // Space was reserved above including vallen, so the copy fits without growing again.
    System.arraycopy( value, 0, buffer, outPos, vallen);
    outPos += vallen;
  }
  }

  protected final void writeRpcDecimal( String fName, BigDecimal value, int nullScale, boolean outParam)
  {
    byte[] bi = null; boolean unnamed = fName == null; boolean isNeg = false;
    int dlen = 0, pktlen = 12;
      if (value == null) {dlen = 0;isNeg = false;}
      else
      {
        isNeg = value.signum() < 0;
        value.toBigInteger();
        // The sign travels in its own byte, so the magnitude is taken by negating negative
        // unscaled values.
        BigInteger unscaled = value.unscaledValue(); if (isNeg) unscaled = unscaled.negate();
        bi = unscaled.toByteArray();
        dlen = bi.length;
        pktlen += (dlen);
      }
    int namelen = 0; if (!unnamed) namelen = fName.length() + 1;
    pktlen += (namelen * 2);
    if (outPos + pktlen > buffer.length) growBuffer( pktlen);
    buffer[ outPos++] = (byte) namelen;
    if (namelen > 0) { buffer[ outPos++] = (byte) '@'; if (tdsVersion >= 112) {buffer[ outPos++] = (byte) 0;}writeString( fName);}
    if (outParam) buffer[ outPos++] = (byte) 1; else buffer[ outPos++] = (byte) 0; //Status

    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_DECIMAL; // DECIMALN
    buffer[ outPos++] = (byte) 11;
    buffer[ outPos++] = (byte) (28); // precision

    // For 12.5 the unscaled value is 125 with scale 1, toByteArray gives one byte, and the bytes
    // written are scale 1, length 2, sign 1 and then 125.
    if (value != null)
    {
      buffer[ outPos++] = (byte) value.scale();
      // The length counts the sign byte plus the magnitude bytes.
      buffer[ outPos++] = (byte) (dlen + 1);
      if (isNeg) buffer[ outPos++] = 0; else buffer[ outPos++] = 1;
      // toByteArray is big-endian, so looping from the end writes the magnitude lowest byte first.
      for (int i = dlen - 1; i >= 0; i--) buffer[ outPos++] = bi[ i];
    }
    else {buffer[ outPos++] = (byte) nullScale; buffer[ outPos++] = (byte) 0;}
  }

  protected final void writeRpcDateTime( String fName, long dateValue, Calendar cal, boolean isNull, boolean outParam)
  {
    boolean unnamed = fName == null; // Out param with name
    int lens = 50;
    int namel = 0; if (!unnamed) {namel = fName.length() + 1;lens += (namel * 2);}
    if (outPos + lens > buffer.length) growBuffer( lens);
    buffer[ outPos++] = (byte) namel;
    if (namel > 0) { buffer[ outPos++] = (byte) '@'; if (tdsVersion >= 112) {buffer[ outPos++] = (byte) 0;}writeString( fName);}
    if (outParam) {buffer[ outPos++] = (byte) 1;}
    else {buffer[ outPos++] = (byte) 0;} //Status
    buffer[ outPos++] = (byte) NativeTypeMap.NATIVE_DATETIME; // DATETIMN
    // Max size 8, then length 8 with eight data bytes, or length 0 for null.
    buffer[ outPos++] = (byte) 8;

    if (isNull) buffer[ outPos++] = (byte) 0;
    else
    {
      buffer[ outPos++] = (byte) 8;
      // DataTypes.writeDateTime fills eight bytes at outPos without moving it, so outPos is
      // advanced here.
      DataTypes.writeDateTime( dateValue, cal, buffer, outPos);
      outPos += 8;
    }
  }
}
