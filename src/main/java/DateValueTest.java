/*
 * Checks that DATETIME values round-trip as text. It recreates its table, inserts the 15th of each
 * month of 2001 at 01:02:03, then reads the rows back with getString and compares each against the
 * zero-padded form expected. Mismatches are reported as failures, and an SQLException ends the
 * test as an error.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class DateValueTest extends TestBase {

  public DateValueTest(TestLogger logger) {
    super(logger);
  }

  public void runTest(DbConnection context) {
    try {
      createTable(context, getTableName(), "(COl1 DATETIME)");
      Statement stmt = context.connection.createStatement();
      int nLimit = 12;
      int nStart = 10;

      // Months are written unpadded, e.g. i = 0 gives '2001-1-15 01:02:03'.
      for (int i = 0; i < nLimit; i++) {
        stmt.executeUpdate(
          "INSERT INTO "
            + getTableName()
            + " VALUES ('2001-"
            + (i + 1)
            + "-15 01:02:03')");
      }
      ResultSet rs =
        context.connection.createStatement().executeQuery(
          "SELECT * FROM " + getTableName());

      // Row i is compared with month i + 1, so rows must come back in insertion order; e.g. i = 8
      // expects 2001-09-15 01:02:03.0 and i = 9 expects 2001-10-15 01:02:03.0.
      for (int i = 0; i < nLimit; i++) {
        String expect;
        if (i < 9) {
          expect = "2001-0" + (i + 1) + "-15 01:02:03.0";
        } else {
          expect = "2001-" + (i + 1) + "-15 01:02:03.0";
        }
        rs.next();
        String sDate = rs.getString(1);
        if (!sDate.equals(expect)) {
          logger.reportFailure(
            this,
            "bad date got:" + sDate + " expect:" + expect);
        }
      }
    }
    catch (SQLException e) {
      logger.reportError(this, e);
      e.printStackTrace();
    }
  }
}
