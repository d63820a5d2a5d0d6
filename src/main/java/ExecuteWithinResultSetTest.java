/*
 * Checks that a driver can run a second query on the same connection while an earlier result set
 * is still open. It inserts 20 rows. For each row read through ps1, it re-executes ps2 over the
 * whole table and expects 20 rows each time. Finally it expects 20 rows from ps1 itself. Any
 * SQLException ends the test as an error.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Test executing a second query while reading a result set.

class ExecuteWithinResultSetTest extends TestBase {

  public ExecuteWithinResultSetTest(TestLogger reporter) {
    super(reporter);
  }

  public void runTest(DbConnection dbs) {

    createTable(dbs, "ExecuteWithinResultSet", "(FLD1 CHAR(30), FLD2 Char(30), FLD99 CHAR(16))" );

    ResultSet rows = null;

    int rowsToInsert = 20;

    try {
      // Add test rows
      String sql = "INSERT INTO ExecuteWithinResultSet (FLD1, FLD2) VALUES (?, ?)";

      PreparedStatement ins = dbs.connection.prepareStatement(sql);
      for (int i = 0; i < rowsToInsert; i++) {

        ins.setString(1, "StrValue1_" + i);
        ins.setString(2, "StrValue2_" + i);

        ins.executeUpdate();
      }

      // Now select
      PreparedStatement ps1 = dbs.connection.prepareStatement("SELECT * FROM ExecuteWithinResultSet");

      PreparedStatement ps2 = dbs.connection.prepareStatement("SELECT * FROM ExecuteWithinResultSet");

      rows = ps1.executeQuery();

      int rowCount1 = 0;

      while (rows.next()) {
        String value1 = rows.getString(1);
        String value2 = rows.getString(2);

        rowCount1++;

        // Execute another statement here
        ResultSet rs2 = ps2.executeQuery();
        int rowCount2 = 0;

        while (rs2.next()) {
          String value21 = rs2.getString(1);
          String value22 = rs2.getString(2);
          rowCount2++;
        }
        if (rowCount2 != rowsToInsert)
          reporter.reportFailure(this, "Wrong count rs2:" + rowCount2);

        rs2.close();

      }
      if (rowCount1 != rowsToInsert)
        reporter.reportFailure(this, "Wrong count rs1:" + rowCount1);

      rows.close();
      ps2.close();
      ps1.close();

    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }
}
