/*
 * Inserts five rows with keys 0 to 4, checking each insert count is 1, then updates all rows and
 * expects a count of 5. It then inserts key 0 again, which must throw. On that exception it
 * deletes every row, expects 5 deleted, and returns; if no exception occurs, the test fails.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

class DuplicateKeyTest extends TestBase
{

  public DuplicateKeyTest(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    final int maxTestRows = 5;
    final String dataVal = "Value";

    createTable(con, getTableName(),
                "(FLD1 INTEGER PRIMARY KEY, FLD2 CHAR(50))");

    int updated_rows = 0;
    try {
      PreparedStatement pstmt = con.connection.prepareStatement(
          "INSERT INTO " + getTableName() +
          " (FLD1, FLD2) VALUES (?, ?)");

      // Keys 0 to 4 with FLD2 values "Value0" to "Value4".
      for (int i = 0; i < maxTestRows; i++) {
        pstmt.setInt(1, i);
        pstmt.setString(2, dataVal + i);
        updated_rows = pstmt.executeUpdate();

        if (updated_rows != 1) {
          reporter.reportFailure(this, "Wrong update (insert) count:" +
                                 updated_rows + " row:" + i);
        }
      }

      // execute the global update.
      updated_rows = con.connection.prepareStatement("UPDATE " + getTableName() +
          " SET FLD2 = 'FRED'").executeUpdate();

      if (updated_rows != maxTestRows) {
        reporter.reportFailure(this, "Wrong update count:" + updated_rows);
      }
    } catch (SQLException e) {
      // log the exception.
      reporter.reportError(this, e);
    }

    // Now force a duplicate key exception to be thrown.
    try {
      PreparedStatement pstmt = con.connection.prepareStatement(
          "INSERT INTO " + getTableName() + " (FLD1, FLD2) VALUES (?, ?)");
      // Key 0 already exists from the first loop, so this insert should break the primary key.
      pstmt.setInt(1, 0);
      pstmt.setString(2, dataVal + 0);
      int result = pstmt.executeUpdate();
    } catch (SQLException e) {
      try {
        // we received the correct exception.
        // cleanup after our selves...
        updated_rows = con.connection.prepareStatement("DELETE FROM " +
            getTableName()).executeUpdate();

        // The count is 5 only if all five first inserts went through.
        if (updated_rows != maxTestRows) {
          reporter.reportFailure(this, "Delete count wrong:" + updated_rows);
        }
      } catch (SQLException ex) {
        // this shouldn't happen since we're cleaning up, the database
        // operations could fail though....
        reporter.reportError(this, ex);
      }
      // Returning here skips the failure report below, which runs only when the duplicate insert
      // succeeded.
      return;
    }
    // this is a failure.
    reporter.reportFailure(this, "Duplicate key exception **WAS NOT** caught");
  }
}
