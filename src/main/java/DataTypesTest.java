/*
 * Inserts one row of mixed types and reads it back to check the string, the integer and that a
 * column left out of the INSERT comes back as SQL NULL. The date-time column type and the way the
 * float is bound depend on the database type reported by DbConnection.
 */
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class DataTypesTest extends TestBase
{

  public DataTypesTest(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    // FLD99 is not in the INSERT below, so it stays null and is checked with wasNull at the end.
    createTable(con, getTableName(), "(FLD1 CHAR(16), FLD2 INTEGER, FLD3 FLOAT, FLD4 " +
                con.getDateTimeType() + ", " + "FLD99 CHAR(3))");

    try {
      PreparedStatement pstmt = con.connection.prepareStatement(
          "INSERT INTO " + getTableName() +
          " (FLD1, FLD2, FLD3, FLD4) VALUES " +
          "(?, ?, ?, ?)");

      String fld1Val = "charstring";
      pstmt.setString(1, fld1Val);

      int fld2Val = 123456;
      pstmt.setInt(2, fld2Val);

      // Database type 'A' takes the float column as a double.
      if(con.getDbTypeCode() == 'A') {
          pstmt.setDouble(3, 123.00);
      }
      else {
          pstmt.setFloat(3, 123.00f);
      }
      pstmt.setDate(4, new java.sql.Date(java.lang.System.currentTimeMillis()));

      pstmt.execute();

      ResultSet rs = con.connection.createStatement().executeQuery(
          "SELECT * from " + getTableName());

      rs.next();

      // CHAR(16) pads with blanks, so the 10-character "charstring" comes back 16 long and must be
      // trimmed.
      if (!rs.getString(1).trim().equals(fld1Val)) {
        reporter.reportFailure(this, "String mismatch");
      }

      if (rs.getInt(2) != fld2Val) {
        reporter.reportFailure(this, "Number mismatch");
      }

      // JDBC matches column names regardless of case, so "fld99" finds FLD99; the value is ignored
      // and only wasNull is tested.
      int fld99 = rs.getInt("fld99");
      if (!rs.wasNull()) {
        reporter.reportFailure(this, "field was not null");
      }
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }
}
