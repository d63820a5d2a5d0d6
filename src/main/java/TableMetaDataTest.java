/*
 * Creates one three-column table, then walks every TABLE-type entry the metadata reports and
 * counts each entry's columns through getColumns. It checks that DBMetaNested appears with exactly
 * three columns.
 */
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

class  TableMetaDataTest extends TestBase
{
  public TableMetaDataTest(TestLogger r)
  {
	  super(r);
  }

  public void runTest(DbConnection conn)
  {
    try
    {
      int test;
      int nTables = 1;

      for (test = 0;test < nTables;test++)
        createTable(conn,"DBMetaNested","(FLD1 CHAR(10), FLD2 INTEGER, FLD3 FLOAT)");

      DatabaseMetaData md = conn.connection.getMetaData();
      ResultSet rs = md.getTables(null,null,null,new String[]{"TABLE"});

      int tables = 0;

      boolean found = false;

      while (rs.next())
      {
        int cols = 0;
        String name = rs.getString("TABLE_NAME");
        ResultSet colsrs = md.getColumns(null,null,name,null);
        while(colsrs.next())
        	cols++;

        // The name match is exact and case-sensitive, so a catalog that reports the name in
        // another case leaves found false.
        if (name.equals("DBMetaNested"))
        {
		  found = true;
          if (cols != 3)
            reporter.report(this,"Wrong Column count:"+cols);
        }
        tables++;
      }

      // The not-found report is skipped when getDbTypeCode() returns 'O'; the column-count check
      // above still applies.
      if (conn.getDbTypeCode() != 'O')
        if (!found)
        	reporter.report(this,"Table meta not found");
    }
    catch (SQLException ex)
    {
      reporter.report(this,ex);
    }
  }
}
