/*
 * Checks the shape of the result sets returned by the JDBC DatabaseMetaData calls against a table
 * built for this test. runTest creates and fills that table through SqlTypeTable, stores the
 * connection's metadata in md, then calls checkResultSet once per metadata call. Each call passes
 * the expected column count, and two calls also pass an expected first-row value. checkResultSet
 * depends on md having been set first.
 */
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

class  DatabaseMetaDataResultSetTest extends TestBase
{

	  /**
	   * Set by runTest before any checkResultSet call. checkResultSet reads it without a null
	   * check.
	   */
	  protected DatabaseMetaData md;


	public DatabaseMetaDataResultSetTest(TestLogger r)
	{
		super(r);
	}


	  // checks the column count of a metadata result set and, if colName is given, the value of that column in the first row
	  public void checkResultSet(int type, int numcols, String colName, String expectedValue) throws SQLException
	  {
		  ResultSet rs;
		  int cols,rows;



		  // type picks the metadata call by number, 0 through 16. Most calls are filtered to
		  // getTableName(), but the catalog, schema, procedure, table-type and type-info calls are
		  // not. Any other number is reported and nothing is checked.
		  switch(type)
		  {
		  case 0: rs = md.getColumns(null,null,this.getTableName(),null);
		  break;
		  case 1: {
			  String[] str1 = {"table","jj"};
			  rs = md.getTables(null,null,this.getTableName(),str1);
		  }
		  break;
		  case 2: rs = md.getBestRowIdentifier(null,null,this.getTableName(),DatabaseMetaData.bestRowSession,false); 
		  break;
		  case 3: rs = md.getCatalogs();
		  break;
		  case 4: rs = md.getColumnPrivileges(null,null,this.getTableName(),null);
		  break;
		  case 5: rs = md.getCrossReference(null,null,this.getTableName(),null,null,this.getTableName());
		  break;
		  case 6: rs = md.getExportedKeys(null,null,this.getTableName());
		  break;
		  case 7: rs = md.getImportedKeys(null,null,this.getTableName());
		  break;
		  case 8: rs = md.getIndexInfo(null,null,this.getTableName(),true,false);
		  break;
		  case 9: rs = md.getPrimaryKeys(null,null,this.getTableName());
		  break;
		  case 10: rs = md.getProcedureColumns(null,null,null,null);
		  break;
		  case 11: rs = md.getProcedures(null,null,null);
		  break;
		  case 12: rs = md.getSchemas();
		  break;
		  case 13: rs = md.getTablePrivileges(null,null,this.getTableName());
		  break;
		  case 14: rs = md.getTableTypes(); 
		  break;
		  case 15: rs = md.getTypeInfo();  
		  break;
		  case 16: rs = md.getVersionColumns(null,null,this.getTableName()); 
		  break;
		  default:
			  reporter.report(this,"Invalid result set type");
			  return;
		  }


    // A wrong column count is reported, but the rows are still read.
    cols = rs.getMetaData().getColumnCount();

    if (cols != numcols)
	{
		reporter.report(this,"Type:"+type+" Wrong column count:"+cols+" Expect:"+numcols);
    }

	  rows = 0;
	  // rows only serves to spot the first row; its final value is never checked. The value check
	  // runs on that first row alone and only when colName is not null.
	  while (rs.next())
	  {
		  rows++;

		  {
			  if (rows== 1 && colName != null)
			  {
				  String val;
				  val = rs.getString(colName);

				  if (!val.equals(expectedValue))
					  reporter.report(this,"Type:"+type+" Wrong value for column "+colName+" got:"+val+" Expect:"+expectedValue);
			  }
		  }

	  }
	  
	  }

	  
	  
	  
	  public void runTest(DbConnection conn)
	  {
		  // The table is created and given one row before md is fetched, so the calls filtered by
		  // getTableName() have something to describe.
		  SqlTypeTable table = new SqlTypeTable(this,reporter);
		  table.createTable(SqlTypeTable.MODE_ALL);
		  table.insertRows(SqlTypeTable.MODE_ALL,1);

		  
	    try
		{
	      md = conn.connection.getMetaData();
		  // Arguments are the type, the expected column count and optionally a column with its
		  // first-row value. Type 0 expects the first column listed for the table to be FBIT, and
		  // type 1 expects the table's own name.
		  checkResultSet(0,19,"COLUMN_NAME","FBIT");
		  checkResultSet(1,5,"TABLE_NAME",this.getTableName());
		  checkResultSet(2,8,null,null);
		  checkResultSet(3,1,null,null);
		  checkResultSet(4,8,null,null);
		  checkResultSet(5,14,null,null);
		  checkResultSet(6,14,null,null);
		  checkResultSet(7,14,null,null);
		  checkResultSet(8,13,null,null);
		  checkResultSet(9,6,null,null);
		  checkResultSet(10,20,null,null);
		  checkResultSet(11,8,null,null);
		  checkResultSet(12,1,null,null);
		  checkResultSet(13,7,null,null);
		  checkResultSet(14,1,null,null);
		  checkResultSet(15,20,null,null);
		  checkResultSet(16,8,null,null);
	
	}
	catch(SQLException ex)
	{
	  // An SQLException from any check skips every check after it.
	  reporter.report(this,ex);
	}

	  }
}
