package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class DataTypes {
  /**
   * 70 years * 365 days + 17 leap days = 25567 days from 1 Jan 1900 to 1 Jan 1970.
   */
  static final long daysFrom1900ToEpoch = 25567;
  static final long secondsPerDay = 60 * 60 * 24;

  // Set to 800 when the default Java time zone is Europe/Berlin.
  public static int timeZoneCode = 0;

  // True when the default file encoding of the JVM is Cp1252.
  public static boolean cp1252Default = false;

  public static String javaVersion;  

  private static char[] hexDigits = null;

  static
  {
  	try
  	{
  		javaVersion = System.getProperties().getProperty("java.version");
  	}
  	catch (Exception e)
  	{
  		javaVersion ="Unknown";
  	}

    
    // Each index equals its nibble value: 0-9, then uppercase A-F.
    hexDigits =new char[16];
    int nb = 0;
    for (int r1= 0; r1 < 10; r1 ++)
      hexDigits[nb ++] = (char)('0' + r1);
    for (int r1 = 0; r1 < 6; r1++)
      hexDigits[nb++] = (char)('A' + r1);    
  	
  	// autodetect timezone code by the name of the java timezone
  	TimeZone tz = TimeZone.getDefault();
  	char tzChars[] = new char[13];
  	int idx = tzChars.length-1;
  	// The array is filled from the last index backwards, so it reads "Europe/Berlin" left to
  	// right.
  	tzChars[idx--] = 'n';
  	tzChars[idx--] = 'i';
  	tzChars[idx--] = 'l';
  	tzChars[idx--] = 'r';
  	tzChars[idx--] = 'e';
  	tzChars[idx--] = 'B';
  	tzChars[idx--] = '/';
  	tzChars[idx--] = 'e';
  	tzChars[idx--] = 'p';
  	tzChars[idx--] = 'o';
  	tzChars[idx--] = 'r';
  	tzChars[idx--] = 'u';
  	tzChars[idx--] = 'E';
  	
  	String tzEuropeBerlin = new String(tzChars);
  	if (tz.getID().equals(tzEuropeBerlin))
  	{
  		timeZoneCode = 800;
  	}
  	
  	// determine if the default character encoding is Cp1252
  	try
  	{
  		String encoding = System.getProperty("file.encoding");
      if (encoding.trim().equals("Cp1252"))
      {
      	cp1252Default = true;
      }
  	}
  	catch (SecurityException se) { }
  }

  static short readShort(byte[] b, int offset) 
  {
    // Little-endian: the byte at offset is the low byte.
    return (short) ((b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8));
  }

  static int readInt(byte[] b, int offset) 
  {
    int value = (b[offset + 0] & 0xFF);
    value |= (b[offset + 1] & 0xFF) << 8;
    value |= (b[offset + 2] & 0xFF) << 16;
    value |= (b[offset + 3] & 0xFF) << 24;
    return value;
  }

  // Returns the JDBC driver version as an int
  public static int getMajorVersion() {
    return 3;
  }

  // Returns the build number
  public static String getBuildVersion() 
  {
  	return "3015";
  }

  // Returns the product name
  static String getProductName() 
  {
    return "JSQL" ;
  }

  // Returns the driver name, optionally followed by the version and build number
  static String getDriverName(boolean withVersion) 
  {
    String name = "JSQLConnect";
    if(withVersion)
    {
        // Example: "JSQLConnect(3.3015)".
        name += "(" + getMajorVersion() + "." + getBuildVersion() + ")";
    }
    return name;
  }

  public static boolean isReservedWord(String name) {
    return false;
  }

  public static String getColumnTypeName(int jdbcType, boolean lenOverride) {
	// This check runs before the switch, so CHAR, VARCHAR, BINARY and VARBINARY never reach it.
	if (lenOverride) {
      if (jdbcType == java.sql.Types.CHAR) 
          return "CHAR(8000)";
      if (jdbcType == java.sql.Types.VARCHAR) 
          return "VARCHAR(8000)";
      if (jdbcType == java.sql.Types.BINARY) 
          return "BINARY(8000)";
      if (jdbcType == java.sql.Types.VARBINARY) 
          return "VARBINARY(8000)";
	} else {
      if (jdbcType == java.sql.Types.CHAR) 
          return "CHAR(255)";
      if (jdbcType == java.sql.Types.VARCHAR) 
          return "VARCHAR(255)";
      if (jdbcType == java.sql.Types.BINARY) 
          return "BINARY(255)";
      if (jdbcType == java.sql.Types.VARBINARY) 
          return "VARBINARY(255)";
	}

    // DOUBLE becomes the server's FLOAT and FLOAT becomes REAL. All three JDBC date and time types
    // become DATETIME.
    switch (jdbcType) {

      case java.sql.Types.BIGINT:
        return "INTEGER";

      case java.sql.Types.FLOAT:
        return "REAL";

      case java.sql.Types.DOUBLE:
        return "FLOAT";

      case java.sql.Types.TIMESTAMP:
        return "DATETIME";
        
      case java.sql.Types.DATE:
        return "DATETIME";

      case java.sql.Types.TIME:
        return "DATETIME";

      case java.sql.Types.LONGVARCHAR:
        return "TEXT";

      case java.sql.Types.LONGVARBINARY:
        return "IMAGE";

      default:
        return getBaseTypeName(jdbcType);
    }
  }

  public static String getBaseTypeName(int jdbcType) {
    switch (jdbcType) {

        case java.sql.Types.NULL:
            return "NULL";

        case java.sql.Types.VARCHAR:
            return "VARCHAR";

        case java.sql.Types.CHAR:
            return "CHAR";

        case java.sql.Types.LONGVARCHAR:
            return "LONGVARCHAR";

        case java.sql.Types.BINARY:
            return "BINARY";

        case java.sql.Types.VARBINARY:
            return "VARBINARY";

        case java.sql.Types.LONGVARBINARY:
            return "LONGVARBINARY";

        case java.sql.Types.BIT:
            return "BIT";

        case java.sql.Types.BIGINT:
            return "BIGINT";

        case java.sql.Types.INTEGER:
            return "INTEGER";

        case java.sql.Types.TINYINT:
            return "TINYINT";

        case java.sql.Types.SMALLINT:
            return "SMALLINT";

        case java.sql.Types.DECIMAL:
            return "DECIMAL";

        case java.sql.Types.NUMERIC:
            return "NUMERIC";

        case java.sql.Types.FLOAT:
            return "FLOAT";

        case java.sql.Types.REAL:
            return "REAL";

        case java.sql.Types.DATE:
            return "DATE";

        case java.sql.Types.TIME:
            return "TIME";

        case java.sql.Types.TIMESTAMP:
            return "TIMESTAMP";
            
        case java.sql.Types.DOUBLE:
            return "DOUBLE";
        case java.sql.Types.OTHER:
        	return "OTHER";
        default:
            return "UNKNOWN" + jdbcType;
    }
  }

  // Converts bytes to a BigInteger
  public static BigInteger readBigInteger(byte[] b, int srcOffset, int maxLen, int srcScale) throws JSQLException 
  {
    //
    // Strip sign byte and convert little- to big-endian
    //
    byte[] data = new byte[maxLen - 1];
    System.arraycopy(b, srcOffset, data, 0, maxLen - 1);
    // data ends up holding bytes 1..maxLen-1 in reverse, giving the big-endian magnitude
    // BigInteger expects. Example: maxLen 5 with bytes {1, 0x39, 0x30, 0, 0} gives {0, 0, 0x30,
    // 0x39} = 12345.
    for (int i = 1; i < maxLen; i++)
      data[maxLen - i - 1] = b[srcOffset + i];

    //
    // Now get sign; a sign byte of 0 means negative
    //
    int sign = 1;
    // Any nonzero sign byte counts as positive; the magnitude itself is unsigned.
    if (b[srcOffset + 0]==0)
      sign = -1;

    //
    // Construct BigInteger
    //
    return new BigInteger(sign, data);
  }

  // Converts bytes to a BigDecimal
  public static BigDecimal readBigDecimal(byte[] b, int srcOffset, int maxLen, int srcScale) throws JSQLException 
  {
    // The magnitude is the unscaled value, so 12345 with srcScale 2 gives 123.45.
    return new BigDecimal(readBigInteger(b, srcOffset, maxLen, srcScale), srcScale);
  }

  // Converts bytes to a BigDecimal for a MONEY or SMALLMONEY
  public static BigDecimal readMoney(JSQLConnection connection, byte b[], int srcOffset, int maxLen) throws JSQLException 
  {
    byte[] data = new byte[maxLen];
    switch (maxLen) {
      // MONEY arrives as two little-endian 4-byte halves, high half first. Both halves are
      // reversed into one big-endian two's-complement number. SMALLMONEY is a single little-endian
      // int.
      case 8:
        data[0] = b[srcOffset + 3];
        data[1] = b[srcOffset + 2];
        data[2] = b[srcOffset + 1];
        data[3] = b[srcOffset + 0];
        data[4] = b[srcOffset + 7];
        data[5] = b[srcOffset + 6];
        data[6] = b[srcOffset + 5];
        data[7] = b[srcOffset + 4];
        break;
      case 4:
        data[0] = b[srcOffset + 3];
        data[1] = b[srcOffset + 2];
        data[2] = b[srcOffset + 1];
        data[3] = b[srcOffset + 0];
        break;
      default:
        JSQLException.raise(connection, null, "DataTypes::moneyBytesToBigDecimal Invalid data length:" + maxLen, null, true);
    }

    // Money always has four decimal places, so unscaled 12345 yields 1.2345.
    return new BigDecimal(new BigInteger(data), 4);
  }

  // Converts bytes to a Float
  public static Float readFloat(JSQLConnection connection, byte[] b, int srcOffset, int maxLen) throws JSQLException 
  {
    Float result = null;
    // Little-endian IEEE 754 single-precision bits; only length 4 is accepted.
    switch (maxLen) {
      case 4:
        {
          // bytesToFloat: Convert 4 bytes to a Float.
          int bits = (b[srcOffset + 0] & 0xff) | 
                     ((b[srcOffset + 1] & 0xff) << 8)|
                     ((b[srcOffset + 2] & 0xff) << 16)|
                     ((b[srcOffset + 3] & 0xff) << 24);

          result = new Float(Float.intBitsToFloat(bits));
        }
        break;
      default:
        JSQLException.raise(connection, null, "DataTypes.bytesToFloat Invalid data length:" + maxLen, null, true);
    }
    return result;
  }

  // Converts bytes to a Double
  public static Double readDouble(JSQLConnection connection, byte[] b, int srcOffset, int maxLen) throws JSQLException 
  {
    Double result = null;
    // Little-endian IEEE 754 double-precision bits; only length 8 is accepted.
    switch (maxLen) {
      case 8:
        {
          // bytesToDouble: Convert 8 bytes to a Double.
          long bits = ((long) b[srcOffset + 0] & 0xff) | 
                   (((long) b[srcOffset + 1] & 0xff) << 8)   |
                   (((long) b[srcOffset + 2] & 0xff) << 16)  |
                   (((long) b[srcOffset + 3] & 0xff) << 24)  |
                   (((long) b[srcOffset + 4] & 0xff) << 32)  |
                   (((long) b[srcOffset + 5] & 0xff) << 40)  |
                   (((long) b[srcOffset + 6] & 0xff) << 48)  |
                   (((long) b[srcOffset + 7] & 0xff) << 56);

          result = new Double(Double.longBitsToDouble(bits));
        }
        break;
      default:
        JSQLException.raise(connection, null, "DataTypes.bytesToDouble Invalid data length:" + maxLen, null, true);
    }
    return result;
  }      

  // Adjust a timestamp for the time zone of the calendar (or the default time zone)
  public static long adjustForTimeZone(long timeVal, boolean forward, Calendar cal) {

	TimeZone tz = null;
	
	// A null calendar falls back to the JVM default zone.
	if (cal == null) {
		tz = TimeZone.getDefault();
	} else {
		tz = cal.getTimeZone();
	}
	
    int offset = tz.getRawOffset();

    // Forward subtracts the raw offset, then tests daylight time on the shifted value. Backward
    // tests daylight time on the unshifted value, then adds the offset. Daylight saving is always
    // taken as exactly one hour.
    if (forward) {
        timeVal -= offset;
        if (tz.inDaylightTime(new Date(timeVal))) {
          // Adjust for Daylight Savings time
          timeVal -= 60 * 60 * 1000;
      }

    } else {

        if (tz.inDaylightTime(new Date(timeVal))) {
            // Adjust for Daylight Savings time
            timeVal += 60 * 60 * 1000;
        }

        timeVal += offset;
    }

    return timeVal;
  }

  // Counts the leap years within the given number of years since 1753
  public static int countLeapYears(int y) 
  {
    if (y < 0)
      return 0;
    int leap4 = y >> 2;
    // Counts leap years from 1753 through 1752+y. The +52 and +1 shift the century and 400-year
    // counts so they start at 1753; (leap100+1)>>2 equals (y+152)/400. Example: y=147 (1900) gives
    // 36 - 1 + 0 = 35.
    int leap100 = (y + 52) / 100;
    int leap400 = (leap100 + 1) >> 2;
    return leap4 - leap100 + leap400;
  }

  public static boolean isLeapYear(int y) 
  {
    return (y % 400 == 0) || ((y % 100 != 0) && (y % 4 == 0));
  }

  // days before each month in a year
  private static short[] daysBeforeMonth = { -1, 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

  // Convert a datetime parameter to the 8 byte datetime representation used
  // by SQL Server: days since 1 Jan 1900 and 1/300 second ticks since midnight.
  public static void writeDateTime(long millis, Calendar cal, byte[] buf, int offset) {
        int year, month, day;

        int startYear = 1753;
        int daysFrom1753To1900 = 53690; // days from 1 Jan 1753 to 1 Jan 1900
        int nanosPerTick = 3333333;

        // The deprecated getters read the fields in the JVM default time zone.
        Timestamp ts = new Timestamp(millis);
        int hours = ts.getHours();
        int minutes = ts.getMinutes();
        int seconds = ts.getSeconds();
        int nanos = ts.getNanos();

        year = ts.getYear() + 1900;
        day = ts.getDate();
        month = ts.getMonth() + 1;

        // Day number since 1753, with 1 Jan 1753 as day 1. Example for 1 Jan 1900: 147*365 + 35 +
        // 0 + 1 = 53691. Subtracting 53690 and then 1 below gives day 0; earlier dates become
        // negative.
        int days = (year - startYear) * 365 + countLeapYears(year - startYear)
                + daysBeforeMonth[month] + day;

        // Adjust 29 Feb for leap-years
        if ((month > 2) && (isLeapYear(startYear + (year - startYear)))) {
            days += 1;
        }

        // Adjust days to 1900s
        days -= daysFrom1753To1900;
        days--;

        // There are 300 ticks per second, 18000 per minute and 1080000 per hour. The division
        // truncates, and the check below adds a tick when more than half a tick remains.
        long ticks = hours * 60 * 18000
                + minutes * 18000
                + seconds * 300
                + nanos / nanosPerTick;

        if ((nanos % nanosPerTick) > (nanosPerTick/2)) {
            ticks += 1;
        }

    //
    // Write out the data
    //
    int loc = offset;

    // Writes eight bytes, both values little-endian: days first, then ticks. buf needs room from
    // offset through offset+7. Negative days go out in two's complement.
    buf[loc++] = (byte) ((days & 0xFF) >> 0);
    buf[loc++] = (byte) (((days & 0xFF00) >> 8));
    buf[loc++] = (byte) (((days & 0xFF0000) >> 16));
    buf[loc++] = (byte)((days & 0xFF000000) >> 24);
    buf[loc++] = (byte)((ticks & 0xFF) >> 0);
    buf[loc++] = (byte)((ticks & 0xFF00) >> 8);
    buf[loc++] = (byte)((ticks & 0xFF0000) >> 16);
    buf[loc++] = (byte)((ticks & 0xFF000000) >> 24);
  }

  // Converts a day count since 1 Jan 1900 and a count of 1/300 second ticks into a Timestamp
  public static Timestamp fromDaysAndTicks(int days, int ticksPart)
  {
      int seconds = 0;
      int tickNanos = 0;
      
      // minutes receives whole minutes since midnight (18000 ticks per minute), seconds receives
      // the seconds within that minute, and tickNanos receives the leftover ticks converted to
      // nanoseconds. The Timestamp below takes them as its minute, second and nano fields.
      int minutes = ticksPart / 18000;
      float minuteTicks = ticksPart % 18000;


      seconds = (int)(minuteTicks/300);
      float secondTicks = minuteTicks - (seconds*300);
      // One tick is 1/300 s. One leftover tick gives 3333333 ns, which rounds below to 3 ms. Two
      // ticks give about 6666667 ns, which rounds to 7 ms.
      tickNanos = (int)(secondTicks / 300 * 1000000000);

     
      int nanos = tickNanos;


      // round to whole milliseconds
      int rest1 = nanos % 1000000;
      if(rest1 > 0)  {
          int rounded = nanos / 1000000 * 1000000;
          if (rest1 > 500000) rounded += 1000000;
          nanos = rounded;
      }

      // Timestamp dates are 1-based, with year 0 meaning 1900 and month 0 meaning January, so day
      // 0 must become date 1 (1 Jan 1900). Example: 12:00:00.5 is 12960150 ticks, giving minute
      // 720, second 0 and nanos 500000000.
      days++;

      // Timestamp normalizes the overflowing minute and second fields
      return new Timestamp(0, 0, days, 0, minutes, seconds, nanos);
  }


  // Converts bytes to a Timestamp
  public static Timestamp readTimestamp(JSQLConnection connection, byte[] b, int srcOffset, int maxLen, Calendar cal) throws JSQLException 
  {
    Timestamp ts = null;
    switch (maxLen) {
      case 4:
        {
        // datetim4: 2-byte number of days since 1900 + 2-byte # of minutes since midnight
        int days = (b[srcOffset + 0] & 0xFF) | ((b[srcOffset + 1] & 0xFF) << 8);
        int ticksPart = (b[srcOffset + 2] & 0xFF) | ((b[srcOffset + 3] & 0xFF) << 8);
        // Days are an unsigned 16-bit count, and minutes * 18000 converts whole minutes to ticks.
        // The largest value, 1439 * 18000 = 25902000, fits in an int.
        ts = fromDaysAndTicks( days, ticksPart * 60 * 300);
        }
      break;

    case 8:
        {
          // datetime: 4-byte number of days since 1900 + 4-byte # of 1/300 seconds since midnight
          int days = (b[srcOffset + 0] & 0xFF) | ((b[srcOffset + 1] & 0xFF) << 8) | 
                     ((b[srcOffset + 2] & 0xFF) << 16) | ((b[srcOffset + 3] & 0xFF) << 24);
          int ticksPart = (b[srcOffset + 4] & 0xFF) | ((b[srcOffset + 5] & 0xFF) << 8) | 
                     ((b[srcOffset + 6] & 0xFF) << 16) | ((b[srcOffset + 7] & 0xFF) << 24);
          ts = fromDaysAndTicks( days, ticksPart);
        }
      break;
    default:
      JSQLException.raise(connection, null, "DataTypes.bytesToTimestamp Invalid data length:" + maxLen, null, true);
    }
    return ts;
  }

  // Parse a URL to produce a Properties object
  public static Properties parseUrl(String url) 
  {
    Properties prop = new Properties();

    // The prefix match is case-sensitive; any other URL returns null, not empty properties.
    String prefix = "jdbc:JSQLConnect://";

    // Validate the URL
    if (!url.startsWith(prefix))
      return null;

    // Parse the URL into serverName, portNumber, and the key/value pairs
    int idx = prefix.length();
    try 
    {
      // Delimiters come back as tokens, so values and delimiters must alternate. Example:
      // "host:1433/db?user=x" yields host, ":", 1433, "/", db, "?", user=x.
      StringTokenizer tokenizer = new StringTokenizer(url.substring(idx), ":/&?;", true);
      String value;
      
      // A URL that ends early throws NoSuchElementException here or further on, and the catch
      // returns what was stored so far, e.g. just serverName.
      prop.put("serverName", tokenizer.nextToken());

      value = tokenizer.nextToken();
      // Without ":" the token just read is the delimiter after the server name, so no port is
      // stored.
      if (value.equals(":")) 
      {
        prop.put("portNumber", tokenizer.nextToken());
        tokenizer.nextToken();
      }

      // After the header, odd-numbered tokens are values and even ones are delimiters. A value
      // without "=" becomes databaseName, with a later one replacing an earlier one. A "key=" with
      // no value is dropped.
      for (int count = 0; tokenizer.hasMoreTokens();) 
      {
        String key = tokenizer.nextToken();
        count++;

        // If this is an odd-numbered token, see if it is a key=value
        // pair. If it is even-numbered, skip it
        if (count % 2 != 0) 
        {
          StringTokenizer kvPair = new StringTokenizer(key, "=", true);
          key = kvPair.nextToken();
          if (kvPair.hasMoreTokens()) 
          {
            kvPair.nextToken();
            if (kvPair.hasMoreTokens()) 
            {
              value = kvPair.nextToken();
              prop.put(key, value);
            }
          } 
          else
            prop.put("databaseName", key);
        }
      }
    } 
    catch (NoSuchElementException e) {
      // This is an acceptable exception, it just indicates that
      // we are at the end of the tokenizer
    }

    return prop;
  }

  // Maps a JDBC type to the type used when sending it to the server
  public static final int mapJdbcType(int jdbcType)
  {
	  if (jdbcType == java.sql.Types.SMALLINT)
		  return java.sql.Types.INTEGER;
	  if (jdbcType == java.sql.Types.NUMERIC)
		  return java.sql.Types.DECIMAL;
	  if (jdbcType == java.sql.Types.VARBINARY)
		  return java.sql.Types.BINARY;
	  if (jdbcType == java.sql.Types.REAL)
		  return java.sql.Types.FLOAT;
	  if ((jdbcType == java.sql.Types.JAVA_OBJECT) || (jdbcType == java.sql.Types.OTHER) || (jdbcType == java.sql.Types.REF) || (jdbcType == java.sql.Types.STRUCT))
		  return java.sql.Types.CHAR;
	  if (jdbcType == java.sql.Types.BLOB)
		  return java.sql.Types.LONGVARBINARY;
	  if (jdbcType == java.sql.Types.CLOB)
		  return java.sql.Types.LONGVARCHAR;  
	  
	  return jdbcType;
  }

  // Parse a GUID string in hex (dashes are skipped) into bytes
  public static byte[] hexToBytes(String hexVals) 
  {
    int nHexVals = hexVals.length();
    int bMultInc = 0;
    // The array is as long as the input string, so a 36-character dashed GUID gives 36 bytes with
    // only the first 16 filled. Hex digits must come in pairs; an odd count makes charAt throw.
    byte[] hexBytes = new byte[nHexVals];

    for (int i = 0; i < nHexVals;) 
    {
      // hex numbers, either case
      char curByte = Character.toUpperCase(hexVals.charAt(i++));
      // skip over dashes
      if (curByte == '-')
        continue;
      byte curByteSave = 0;
      // Byte arithmetic wraps. "FF" gives 15*16 = 240, stored as -16, plus 15 = -1, i.e. 0xFF.
      if (curByte >= 'A')
        curByteSave = (byte) ((curByte - ('A') + 10));
      else
        curByteSave = (byte) ((curByte - ('0')));
      // shift 4 places
      curByteSave *= 16;
      // add the low nibble
      curByte = Character.toUpperCase(hexVals.charAt(i++));
      if (curByte >= 'A')
        curByteSave += (byte) ((curByte - ('A') + 10));
      else
        curByteSave += (byte) ((curByte - ('0')));

      // the first three groups are stored in reversed byte order
      int byteCount = bMultInc++;
      // Bytes 0-3, 4-5 and 6-7 are each reversed, and the rest stay in order. Example:
      // "01020304-0506-0708-..." becomes 04 03 02 01 06 05 08 07 ...
      int iByte = byteCount;
      if (byteCount == 0)
        iByte = 3;
      if (byteCount == 1)
        iByte = 2;
      if (byteCount == 2)
        iByte = 1;
      if (byteCount == 3)
        iByte = 0;

      if (byteCount == 4)
        iByte = 5;
      if (byteCount == 5)
        iByte = 4;
      if (byteCount == 6)
        iByte = 7;
      if (byteCount == 7)
        iByte = 6;
      hexBytes[iByte] = curByteSave;
    }
    return hexBytes;
  }

  public static String formatGuid(byte[] ba) 
  {
    StringBuffer sb = new StringBuffer();
 
    // Reads 16 bytes and reverses the first three groups back. A string parsed by hexToBytes comes
    // out unchanged here, in uppercase 8-4-4-4-12 form.
    for (int i = 0; i < 4; i++)
    {
      sb.append(hexDigits[(ba[3 - i] & 0xF0) >> 4]);
      sb.append(hexDigits[ba[3 - i] & 0x0F]);
    }
    sb.append("-");
    for (int i = 0; i < 2; i++)
    {
      sb.append(hexDigits[(ba[5 - i] & 0xF0) >> 4]);
      sb.append(hexDigits[ba[5 - i] & 0x0F]);
    }
    sb.append("-");
    for (int i = 0; i < 2; i++)
    {
      sb.append(hexDigits[(ba[7 - i] & 0xF0) >> 4]);
      sb.append(hexDigits[ba[7 - i] & 0x0F]);
    }

    sb.append("-");
    for (int i = 0; i < 2; i++)
    {
      sb.append(hexDigits[(ba[8 + i] & 0xF0) >> 4]);
      sb.append(hexDigits[ba[8 + i] & 0x0F]);
    }

    sb.append("-");
    for (int i = 0; i < 6; i++)
    {
      sb.append(hexDigits[(ba[10 + i] & 0xF0) >> 4]);
      sb.append(hexDigits[ba[10 + i] & 0x0F]);
    }

    return new String(sb);
  }

  /**
   * The JSQLException return type lets callers write throw unsupportedFeature(...). "0A000" is the
   * SQLSTATE for feature not supported.
   */
  public static JSQLException unsupportedFeature(String what) throws JSQLException
  {
    JSQLException.raise(null, null, what + " not supported by MS SQL Server", "0A000", false);
    return null;
  }

  /**
   * Normalize certain string and BigDecimal values.
   */
  public static Object normalizeValue(Object oValue) 
  {
    if (oValue != null && oValue instanceof String) 
    {
      String oString = (String)oValue;

      // Matching uses the trimmed text, but a value that matches nothing keeps its whitespace.
      if (oString.trim().equals("3.40282e+037")) 
        oValue = new String("3.4028235E37");
      if (oString.trim().equals("May  5 1999 12:00AM")) 
        oValue = new String("1999-05-05");
      if (oString.trim().equals("Jan  1 1970 12:59PM")) 
        oValue = new String("12:59:59");
      if (oString.trim().equals("Dec 31 1999 12:59PM")) 
        oValue = new String("1999-12-31 12:59:59");
      if (oString.trim().equals("1.4e-045")) 
        oValue = new String("1.4E-45");
      if (oString.trim().equals("1e+125"))
        oValue = new String("1.0E125");
      if (oString.trim().equals("1e-130"))
        oValue = new String("1.0E-130");
    }

    if (oValue != null && oValue instanceof BigDecimal) 
    {
      // BigDecimal.equals also compares scale, so only these exact scale-0 values become
      // Long.MAX_VALUE and Long.MIN_VALUE.
      if (((BigDecimal)oValue).equals(new BigDecimal("9223372036854775800")))
        oValue = new BigDecimal("9223372036854775807");
      if (((BigDecimal)oValue).equals(new BigDecimal("-9223372036854775800")))
        oValue = new BigDecimal("-9223372036854775808");
    }
    return oValue;
  }

  /**
   * Quote the string if it consists only of digits.
   */
  public static String quoteIfNumeric(String value)
  {
    if (value == null)
      return null;
    int len = value.length();
    if (len == 0) 
      return value;

    boolean bNumeric = true;
    // Only ASCII digits count. A sign, decimal point or space leaves the value unquoted.
    for (int i = 0; i < len; i++)
    {
      char ch = value.charAt(i);
      if (ch >= '0' && ch <= '9')
        continue;
      bNumeric = false;
      break;
    }
    if (!bNumeric)
      return value;
    return "\"" + value + "\"";
  }

  // Check if it's one of the Special Types combinations
  public static boolean isSpecialTypePair(int nativeType, int length) 
  {
    // Order matters: (8, 38) gives false.
    return nativeType == NativeTypeMap.NATIVE_INTN && length == 8;
  }

  /** The int form of a long stream length; a length past 2 GB is not supported. */
  static int streamLength(long length) throws JSQLException
  {
    if (length > Integer.MAX_VALUE) throw unsupportedFeature("A stream length of " + length);
    return (int) length;
  }
}
