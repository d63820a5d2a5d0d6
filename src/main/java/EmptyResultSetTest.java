/*
 * Creates the EmptyResultSet table and, without inserting anything, runs a parameterized select
 * for FLD1 = 10; any row returned is reported as a failure along with the count.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Test that a query without matching rows returns an empty result set.

class EmptyResultSetTest extends TestBase {

  public EmptyResultSetTest(TestLogger reporter) {
    super(reporter);
  }

  public void runTest(DbConnection dbs) {
    
    createTable(dbs, "EmptyResultSet", "(FLD1 INTEGER, FLD2 FLOAT, FLD99 CHAR(16))" );

    ResultSet rows = null;

    try {
      String sql = "SELECT * FROM EMPTYRESULTSET WHERE FLD1 = ?";

      PreparedStatement statement = dbs.connection.prepareStatement(sql);
      statement.setInt(1, 10);
      rows = statement.executeQuery();

      int rowCount = 0;

      // Counts every row rather than stopping at the first, so the failure message shows how many
      // unexpected rows came back.
      while (rows.next()) {
        rowCount++;
      }
      if (rowCount > 0)
        reporter.reportFailure(this, "Result set not empty:" + rowCount);

    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }
}
