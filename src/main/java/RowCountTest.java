/*
 * Inserts 1030 single-column rows, each through its own prepared statement, then checks that
 * SELECT COUNT(*) returns that same number.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class RowCountTest extends TestBase
{

  public RowCountTest(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    createTable(con, getTableName(), "(COL0 int)");


    int max_rows = 1030;
    try {
      for (int i = 0; i < max_rows; i++) {
        // A new statement is prepared and closed for every row.
        PreparedStatement pstmt = con.connection.prepareStatement(
            "INSERT INTO " + getTableName() + " (COL0) VALUES (?)");
        pstmt.setInt(1, 1);
        pstmt.execute();
        pstmt.close();
      }

      Statement stmt = con.connection.createStatement();

      ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + getTableName());

      rs.next();
      // COUNT(*) returns one row with the total in column 1.
      int numRows = rs.getInt(1);

      if (numRows != max_rows) {
        reporter.reportFailure(this, "Wrong row count:" + numRows);
      }
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }
}
