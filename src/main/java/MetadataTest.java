/*
 * Prints driver metadata for an existing TEST table to the console instead of reporting through
 * the logger. It runs a parameterized select with COL2 > 0. It then prints DATA_TYPE and TYPE_NAME
 * for each row from getColumns, and the type and class name of the first column of that getColumns
 * result. On SQLException the stack trace is printed and the method returns.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

// Print column metadata from DatabaseMetaData and ResultSetMetaData.

class MetadataTest extends TestBase {

  public MetadataTest(TestLogger reporter) {
    super(reporter);
  }

  public void runTest(DbConnection dbs) {
    ResultSet rs = null;
    ResultSetMetaData rsMD = null;
    String sqlStmt = null;
    PreparedStatement stmt = null;
    ResultSet columns = null;
  
    try {
      sqlStmt = "SELECT * FROM TEST WHERE COL2 > ?";
      stmt = dbs.connection.prepareStatement(sqlStmt);
      stmt.setInt(1, 0);
      rs = stmt.executeQuery();

      System.out.println("-----------------");
      // DatabaseMetadata
      columns = dbs.connection.getMetaData().getColumns(null,null,"TEST", null);
      while (columns.next())
      {
        System.out.println("DBMETA_TYPE"+columns.getString("DATA_TYPE"));
        System.out.println("DBMETA_TYPE_NAME"+columns.getString("TYPE_NAME"));
      }
      rsMD = columns.getMetaData();
      System.out.println("rsMD type="+rsMD.getColumnType(1));
      System.out.println("rsMD CLASSNAME="+rsMD.getColumnClassName(1));
      
      while (columns.next())
      {
        System.out.println("GetString="+columns.getString(1)+", ");
        System.out.println("GetObjectClass:"+columns.getObject(1).getClass());
      }
    } catch (SQLException e) {
      e.printStackTrace();
      return;
    }
  }
}
