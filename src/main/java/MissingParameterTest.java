/*
 * Checks that executing an INSERT with unbound parameters fails. Pass i binds the first i of three
 * parameters to 10, so passes 0 to 2 must throw and pass 3 must succeed. Pass 4 returns before
 * executing.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

class MissingParameterTest extends TestBase
{

  public MissingParameterTest(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    try {
      createTable(con, getTableName(), "(F1 INT, F2 INT, F3 INT)");
      PreparedStatement pstmt = con.connection.prepareStatement(
          "INSERT INTO " + getTableName() +
          "(F1, F2, F3) VALUES (?,?,?)");

      for (int i = 0; i < 5; i++) {
        for (int j = 0; j < i; j++) {
          try {
            // Binding errors are ignored here; only the outcome of executeUpdate is judged.
            pstmt.setInt(j + 1, 10);
          } catch (SQLException e) {
          }
        }

        if (i == 4) {
          return;
        }

        try {
          int updated_rows = pstmt.executeUpdate();
          // Only pass 3 has all three parameters bound, so any other pass that gets here has
          // failed.
          if (i != 3) {
            reporter.reportFailure(this, "No missing param exception:" + i);
          }
        } catch (SQLException e) {
          String reason = e.toString();
          if (i == 3) {
            reporter.reportFailure(this, "Param exception:" + i + " " + e);
          }
        }
      }
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }
}
