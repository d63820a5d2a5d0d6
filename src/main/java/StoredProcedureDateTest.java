/*
 * Checks that a datetime passed into a stored procedure comes back unchanged through an OUTPUT
 * parameter. It runs only for connections with type code 'S' and recreates a procedure that copies
 * its first two inputs into its two outputs. It then calls the procedure with the current time and
 * a date string, and compares output 3 with input 1 to the second.
 */
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

class StoredProcedureDateTest extends TestBase {
  public StoredProcedureDateTest(TestLogger logger) {
    super(logger);
  }

  public void runTest(DbConnection context) {
    if (context.getDbTypeCode() != 'S') {
      return; // sql server specific
    }
    try {
      Statement stmt = context.connection.createStatement();
      // Dropping first lets the CREATE succeed on a rerun; the failure when no procedure exists
      // yet is expected and ignored.
      try {
        stmt.executeUpdate("DROP PROCEDURE StoredProcedureWithDate");
      } catch (SQLException e) {
        // OK - no procedure
      }
      stmt.executeUpdate(
        "CREATE PROCEDURE StoredProcedureWithDate"
          + " @t1  datetime, "
          + " @t2  datetime, "
          + " @t3  datetime OUTPUT,"
          + " @t4  datetime OUTPUT"
          + " as"
          + " begin"
          + " select @t3 = @t1"
          + " select @t4 = @t2"
          + " end");
      CallableStatement cs =
        context.connection.prepareCall(
          "{call StoredProcedurewithDate(?, ?, ?, ?)}");

      Timestamp ts = new Timestamp(System.currentTimeMillis());
      String dateString = "2000-01-31";
      cs.setTimestamp(1, ts);
      cs.setString(2, dateString);
      // Both OUTPUT parameters are registered before execute, though only parameter 3 is compared
      // below.
      cs.registerOutParameter(3, Types.TIMESTAMP);
      cs.registerOutParameter(4, Types.TIMESTAMP);
      cs.execute();

      Timestamp r = cs.getTimestamp(3); // output parameter
      // The first 19 characters of Timestamp.toString are yyyy-mm-dd hh:mm:ss, so fractional
      // seconds are left out, e.g. 10:15:42.123 and 10:15:42.127 compare equal.
      String rvalue = r.toString().substring(0, 19);
      String pvalue = ts.toString().substring(0, 19);
      if (!rvalue.equals(pvalue)) {
        logger.reportFailure(
          this,
          "Date value wrong:" + rvalue + " " + pvalue);
      }
    } catch (SQLException e) {
      logger.reportError(this, e);
    }
  }
}
