import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class UpdatableResultSetTest3 extends TestBase
{

  public UpdatableResultSetTest3(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    try {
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
