package com.zallevia.jsql;

import java.sql.SQLException;

/**
 * The driver's SQLException. The server's error number is the vendor code. The SQLState is the
 * caller's, else it is mapped from the error number. The connection, used for logging and for
 * the SQLState style, may be null.
 */
public class JSQLException extends SQLException
{
  /** True when the failure leaves the connection unusable (protocol, I/O or internal state). */
  public boolean fatal;

  public JSQLException( JSQLConnection conn, String reason, String sqlState, int vendorCode, boolean fatal)
  {
    // An error of the driver's own has no server number (0, which a server message uses for
    // information only), so it takes the general error state.
    super( reason, sqlState != null ? sqlState : mapSqlState( conn, vendorCode == 0 ? -1 : vendorCode, 0), vendorCode);
    this.fatal = fatal;
    if (conn != null) conn.log( (fatal ? "Fatal error:" : "Error:") + reason + " SQLState:" + getSQLState() + " code:" + vendorCode);
  }
  /**
   * Never returns normally: it always throws the exception it builds.
   *
   * @param context the buffer, connection or statement the error arose in, for the log; may be null
   */
  public static void raise( JSQLConnection conn, IOBuffer context, String msg, String sqlState, boolean fatal) throws JSQLException
  {
    if (conn != null && conn.isLogging && context != null) conn.log( context.toDebugString() + " " + msg);
    throw new JSQLException( conn, msg, sqlState, 0, fatal);
  }
  public static void throwError( JSQLConnection conn, IOBuffer context, String msg, String sqlState, boolean fatal) throws JSQLException
  {
    raise( conn, context, msg, sqlState, fatal);
  }
  public static void raiseError( JSQLConnection conn, IOBuffer context, String msg, String sqlState, boolean fatal) throws JSQLException
  {
    raise( conn, context, msg, sqlState, fatal);
  }
  /**
   * Raises a server ERR token: number is the error number, state the state and severity the class.
   */
  public static void raiseServerError( JSQLConnection conn, IOBuffer context, String msg, ServerMessage ci, boolean fatal) throws JSQLException
  {
    if (conn != null && conn.isLogging && context != null) conn.log( context.toDebugString() + " " + msg);
    throw new JSQLException( conn, msg, mapSqlState( conn, ci.number, ci.state), ci.number, fatal);
  }
  /**
   * Maps a SQL Server error number to a SQLState, in the X/Open style when the connection asks
   * for it and in the SQL99 style otherwise.
   */
  public static String mapSqlState( JSQLConnection conn, int number, int state)
  {
    boolean xopen = conn != null && conn.xopenStates;
    switch (number)
    {
      case 0: case 5701: case 5703: case 8153: return "01000";
      case 102: case 156: case 170: case 2812: return xopen ? "37000" : "42000";
      case 207: return xopen ? "S0022" : "42S22";
      case 208: case 3701: return xopen ? "S0002" : "42S02";
      case 2714: return xopen ? "S0001" : "42S01";
      case 515: case 547: case 2601: case 2627: return "23000";
      case 8152: return "22001";
      case 220: case 232: case 8115: return "22003";
      case 241: case 242: return "22008";
      case 245: return "22018";
      case 1205: return "40001";
      case 4060: case 18456: return "28000";
      default: return xopen ? "S1000" : "HY000";
    }
  }
}
