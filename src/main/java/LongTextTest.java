import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Test storing and retrieving long text values

class LongTextTest extends TestBase {

  public LongTextTest(TestLogger reporter) {
    super(reporter);
  }

  /**
   * Failures are reported rather than thrown, so the caller goes on.
   */
  private void deleteAllRows(Connection con) {
    try {
      PreparedStatement statement = con.prepareStatement("DELETE FROM LONG_TEXT_TYPES");
      statement.execute();
      statement.close();
    } catch (SQLException e) {
      reporter.reportFailure(this, "Delete all rows:" + e.toString());
    }
  }

  public void runTest(DbConnection dbs) {
    int textLength = 0;
    byte[] byteArray = null;

    try {
      // The column type comes from the database's memo type, so the same test runs on each
      // database.
      createTable(dbs, "LONG_TEXT_TYPES", "(FLD1 INT,FLD2 " + dbs.getMemoType() + " NULL)");
    } catch (Exception e) {
      reporter.reportFailure(this, "Startup:" + e.toString());
    }
    ;

    // Add a long long String to a long text column
    try {

      // Oracle ('O') gets a shorter value
      if (dbs.getDbTypeCode() == 'O')
        textLength = 3500;
      else
        textLength = 100000;
      // Fills textLength bytes with A to Z repeating. For example, index 27 is 'B' because 27 % 26 =
      // 1.
      byteArray = new byte[textLength];
      for (int i = 0; i < textLength; i++)
        byteArray[i] = (byte) ('A' + i % 26);

      String longString = new String(byteArray);

      PreparedStatement statement = dbs.connection.prepareStatement("INSERT INTO LONG_TEXT_TYPES (FLD1, FLD2) VALUES (?,?)");
      // FLD1 stores the intended text length.
      statement.setInt(1, textLength);

      statement.setString(2, longString);
      statement.executeUpdate();
    } catch (Exception e) {
      reporter.reportFailure(this, "INSERT:" + e.toString());
    }

    // Check inserted long text
    try {
      Statement statement = dbs.connection.createStatement();
      String sql = "SELECT FLD1,FLD2 FROM LONG_TEXT_TYPES";
      ResultSet rs = statement.executeQuery(sql);

      int rowCount = 0;
      // Rows are fetched one at a time; one row is expected.
      rs.setFetchSize(1);

      while (rs.next()) {
        rowCount++;
        String gotString = rs.getString("FLD2");
        // Letters A to Z encode as one byte each in ASCII-compatible charsets, so the byte length
        // should equal textLength.
        byte[] stringBytes = gotString.getBytes();

        int stringLength = stringBytes.length;

        if (byteArray.length != stringBytes.length)
          reporter.reportFailure(this, "Wrong length:" + stringBytes.length + " " + byteArray.length);

        // Check that all byte have correct values
        for (int i = 0; i < textLength && i < stringLength; i++) {
          byte byteValue = (byte) ('A' + i % 26);

          // Stops at the first mismatch, so a shifted value gives one report instead of thousands.
          if (stringBytes[i] != byteValue) {
            reporter.reportFailure(this, "Wrong byte value:" + stringBytes[i] + " " + byteValue);
            break;
          }
        }

      }
      // All rows are removed afterwards so a later run starts from an empty table.
      deleteAllRows(dbs.connection);

    } catch (Exception e) {
      reporter.reportFailure(this, "SELECT:" + e.toString());
    }
  }
}
