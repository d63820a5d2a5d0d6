import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

class NullValueTest2 extends TestBase {

  public NullValueTest2(TestLogger logger) {
    super(logger);
  }

  /**
   * Inserts a single row with values in the not-null columns alone, then checks null reporting
   * against each column's declared nullability.
   */
  public void runTest(DbConnection context) {
    SqlTypeTable table = new SqlTypeTable(this, logger);
    table.createTable(SqlTypeTable.MODE_ALL);
    table.insertRows(SqlTypeTable.MODE_SUBSET, 1);
    try {
      ResultSet rs =
        context.connection.createStatement().executeQuery(
          "SELECT * FROM " + getTableName());
      ResultSetMetaData rsmd = rs.getMetaData();
      int nColCount = rsmd.getColumnCount();
      boolean more = rs.next();

      int nRows = 1;
      for (int nColumn = 0; nColumn < nColCount; nColumn++) {
        // A null type entry ends the scan.
        if (table.typeInfos[nColumn] == null) {
          break;
        }
        // getObject must come before wasNull, since wasNull reports on the last getter called.
        Object value = rs.getObject(nColumn + 1);
        if (!table.typeInfos[nColumn].nullable) {
          if (value == null) {
            logger.reportFailure(
              this,
              "Column "
                + table.typeInfos[nColumn].getFieldName()
                + " should not be null");
          }
          if (rs.wasNull()) {
            logger.reportFailure(
              this,
              "Column "
                + table.typeInfos[nColumn].getFieldName()
                + " wasNull() should be false");
          }
        } else {
          // Null expectations apply only to types the table supports, and not to a column no
          // insert writes (caseSensitive false), such as TIMESTAMP, which the server fills.
          if (table.isSupported(table.typeInfos[nColumn].sqlType)
            && table.typeInfos[nColumn].caseSensitive) {
            if (value != null) {
              logger.reportFailure(
                this,
                "Column "
                  + table.typeInfos[nColumn].getFieldName()
                  + " should be null");
            }
            if (!rs.wasNull()) {
              logger.reportFailure(
                this,
                "Column "
                  + table.typeInfos[nColumn].getFieldName()
                  + " wasNull() should be true");
            }
          }
        }
      }
    } catch (Exception e) {
      // Every exception, including setup errors inside the try, is reported as a failure, not an
      // error.
      logger.reportFailure(this, "General Exception:" + e.toString());
    }
  }
}
