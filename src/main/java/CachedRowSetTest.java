/*
 * Builds a small TEST_TABLE through the JSQLConnect JDBC driver, reads it into a CachedRowSet,
 * sets COL_DATETIME to null on every cached row, writes those changes back and prints the rowset
 * before and after. run fixes the order: loadDriver fills the driver field, and openConnection
 * needs it for every later connection. The first rowset connects by URL, while the final check
 * rereads the table through an explicit connection. Any SQLException ends the run and is only
 * logged.
 */
import com.zallevia.jsql.CachedRowSet;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class CachedRowSetTest
{
  final String user = "sa";
  final String url = "jdbc:JSQLConnect://localhost/database=master/user=sa";
  final String selectSql = ("SELECT * FROM TEST_TABLE");
  final String charValueOrg = "CHAR_VALUE_ORG";
  Date dtOrig = new Date(System.currentTimeMillis());

  // Update for colData - could be any short string
  final String charValueUpd = "CHAR_VALUE_UPD";

  // Insert for colData - could be any short string
  final String charValueIns = "CHAR_VALUE_INS";
  /**
   * Null until loadDriver runs, so calling openConnection earlier throws NullPointerException.
   */
  Driver driver;

  /**
   * Number of rows createAndPopulateTable inserts, with keys 0 to rowCount - 1.
   */
  int rowCount = 1;
  /**
   * Integer division: with rowCount 1, rowCountLess1 is 0 and rowCountPlus1 is 0 + 1 = 1.
   */
  int rowCountLess1 = rowCount / 2;
  int rowCountPlus1 = rowCount / 2 + 1;

  public static void main(String args[])
  {
    new CachedRowSetTest().run();
  }

  void run()
  {

    try {
      // The driver must load first, because openConnection uses driver.
      loadDriver();

      // Create and populate the test table
      createAndPopulateTable();

      // Test getting a CachedRowSet using properties.
      CachedRowSet rowset = populateFromProperties();

      // Changes only the cached copy; the database sees nothing until acceptChanges.
      updateTimestamps(rowset);

      printRowSet(rowset, "after cached updates");

      acceptChanges(rowset);

      printRowSet(populateFromConnection(), "from database after upate");
    } catch (SQLException e) {
      log("SQL Exception:" + e.toString());
    }
  }

  private void updateTimestamps(CachedRowSet rowset) throws SQLException
  {
    // Rewinds so the loop visits every cached row, wherever execute left the cursor.
    rowset.beforeFirst();

    while (rowset.next()) {
      rowset.updateTimestamp("COL_DATETIME", null);
      System.out.print("here");
      // Stores the pending null into the cached row; in JDBC, moving the cursor before updateRow
      // drops the update.
      rowset.updateRow();
    }

    rowset.moveToCurrentRow();
  }

  private void acceptChanges(CachedRowSet rowset) throws SQLException
  {
    // acceptChanges gets its own connection, which is closed once the changes are written.
    Connection conn = openConnection();
    rowset.acceptChanges(conn);
    conn.close();
  }

  void createAndPopulateTable() throws SQLException
  {
    Connection conn = openConnection();
    Statement stmt = conn.createStatement();

    // The drop fails when the table does not exist yet, and that failure is ignored so the create
    // can still run.
    try {
      stmt.executeUpdate("DROP TABLE TEST_TABLE");
    } catch (SQLException e) {
    }

    stmt.executeUpdate(
        "CREATE TABLE TEST_TABLE (COL_INT INT PRIMARY KEY, COL_INT_DATA INT NULL, " +
        "COL_CHAR CHAR(32), COL_VARCHAR CHAR(32),COL_DATETIME DATETIME)");

    PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO TEST_TABLE (COL_INT, COL_INT_DATA, " +
        "COL_CHAR, COL_VARCHAR, COL_DATETIME) VALUES (?,?,?,?,?)");

    // COL_INT and COL_INT_DATA both get i, so the primary key stays unique across rows.
    for (int i = 0; i < rowCount; i++) {
      int index = 1;
      ps.setInt(index++, i);
      ps.setInt(index++, i);
      ps.setString(index++, charValueOrg);
      ps.setString(index++, charValueOrg);
      ps.setDate(index++, new Date(System.currentTimeMillis()));
      ps.executeUpdate();
    }
    conn.close();
  }

  private void printRowSet(CachedRowSet rowset, String s) throws SQLException
  {
    ResultSetMetaData md = rowset.getMetaData();
    int columnCount = md.getColumnCount();
    // Rewinds before printing because updateTimestamps leaves the cursor after its loop.
    rowset.beforeFirst();
    // This local shadows the rowCount field and counts only the rows printed here.
    int rowCount = 0;

    System.out.println("\nRowset contents (" + s + ") :-");
    System.out.print("Column names ");

    // JDBC columns are numbered from 1, hence i + 1.
    for (int i = 0; i < columnCount; i++) {
      System.out.print(md.getColumnName(i + 1) + "  ");
    }
    System.out.println();

    while (rowset.next()) {
      for (int i = 0; i < columnCount; i++) {
        System.out.print(rowset.getString(i + 1) + "  ");
      }
      System.out.println();
      rowCount++;
    }
    System.out.println("Row count:" + rowCount);
  }

  private CachedRowSet populateFromProperties() throws SQLException
  {
    log("\n----- Populating rowset using properties -----");
    CachedRowSet rowset = new CachedRowSet();
    rowset.setUrl(url);
    rowset.setCommand(selectSql);
    // No connection is passed, so execute connects with the URL set above.
    rowset.execute();
    return rowset;
  }

  private CachedRowSet populateFromConnection() throws SQLException
  {
    log("\n----- Populating rowset using a connection -----");
    CachedRowSet rowset = new CachedRowSet();
    Connection conn = openConnection();
    rowset.setCommand(selectSql);
    rowset.execute(conn);
    return rowset;
  }

  private void log(String str)
  {
    System.out.println(str);
  }

  Connection openConnection() throws SQLException
  {
    // The Properties are empty because the user is already given in the URL.
    return driver.connect(url, new Properties());
  }

  void loadDriver() throws SQLException
  {
    try {
      // Any failure to find or create the driver class is rethrown as an SQLException that carries
      // the original message.
      driver = (Driver) Class.forName("com.zallevia.jsql.JSQLDriver").newInstance();
    } catch (Exception e) {
      throw new SQLException(
          "Failed to load driver, probably the classpath is not set correctly. " +
          e.toString());
    }
  }

}
