import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ResultSetUpdateTest extends TestBase
{

  public ResultSetUpdateTest(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    try {
      // The cursor needs table rpc with one row to update.
      createTable(con, "rpc", "(COL1 INT PRIMARY KEY, COL2 CHAR(32))");
      PreparedStatement ins = con.connection.prepareStatement("INSERT INTO rpc VALUES (?, ?)");
      ins.setInt(1, 1);
      ins.setString(2, "1");
      ins.executeUpdate();
      ins.close();
      String sql = "SELECT COl1, COL2 FROM rpc";
      // Create a scrollable, updatable cursor on the sql statement
      PreparedStatement pstmt = con.connection.prepareStatement(sql,
                                                         ResultSet.TYPE_SCROLL_SENSITIVE,
                                                         ResultSet.CONCUR_UPDATABLE);
      ResultSet rs = pstmt.executeQuery();
      // The cursor starts before the first row, and the update calls below act on the current row,
      // so it has to be positioned first.
      rs.first();

      // now update the first row through the cursor.
      rs.updateString(2, "3");

      // write the change back to the database
      rs.updateRow();
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }
}
