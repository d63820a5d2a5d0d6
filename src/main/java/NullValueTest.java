import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Test reading null values from int and char fields.

class NullValueTest extends TestBase {

  public NullValueTest(TestLogger reporter) {
    super(reporter);
  }

  public void runTest(DbConnection dbs) {

    // Create a table that contains null values in int fields
    createTable(dbs, getTableName(), "(FROW INTEGER, FINT INTEGER NULL, FCHAR CHAR(32) NULL)");

    // Insert only null column field values
    try {
      // Only FROW gets a value, so FINT and FCHAR are stored as NULL.
      PreparedStatement stmt = dbs.connection.prepareStatement("INSERT INTO " + getTableName() + " (FROW) " + "VALUES (?)");
      stmt.setInt(1, 1);
      stmt.executeUpdate();

      // Fetch the null column field values
      String sql = "SELECT * FROM " + getTableName();
      ResultSet rs = dbs.connection.createStatement().executeQuery(sql);

      while (rs.next()) {

        // First column is int
        int value1 = rs.getInt("FROW");
        // wasNull refers to the column read just before it, so each check must directly follow its
        // getter.
        if (rs.wasNull())
          reporter.reportFailure(this, "Int value1 should not be null");

        // Second column is null int
        int value = rs.getInt("FINT");
        if (!rs.wasNull())
          reporter.reportFailure(this, "Int value2 should be null");

        // Third column
        String entry = rs.getString("FCHAR");
        if (!rs.wasNull())
          reporter.reportFailure(this, "String should be null");

        // getString returns null for SQL NULL, while getInt returns 0, so the string is checked
        // both ways.
        if (entry != null)
          reporter.reportFailure(this, "String should be null");

        // Test boolean
        boolean b = rs.getBoolean("FINT");
        if (!rs.wasNull())
          reporter.reportFailure(this, "boolean should be null");

      }
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }

  }

}
