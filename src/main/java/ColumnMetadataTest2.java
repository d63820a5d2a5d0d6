/*
 * Builds a table through SqlTypeTable in MODE_ALL, inserts into it, selects everything back and
 * compares the precision and scale that ResultSetMetaData reports for each column with fixed
 * expected values chosen by the column's type name. Every mismatch is reported through the shared
 * reporter and the loop carries on to the next column, so one run can report several columns.
 */
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

class ColumnMetadataTest2 extends TestBase
{

 public ColumnMetadataTest2(TestLogger logger)
 {
	 super(logger);	
 }
 
 public void runTest(DbConnection conn)
 {
 	  try
		{
			SqlTypeTable stt = new SqlTypeTable(this, reporter);
    	// createTable must run before insertRows, and both are given the same mode constant.
    	stt.createTable(SqlTypeTable.MODE_ALL);
			stt.insertRows(SqlTypeTable.MODE_ALL,1);

			Statement stmt = conn.connection.createStatement();
			
			ResultSet rs = stmt.executeQuery("SELECT * FROM " + getTableName());
 	 		// Only the metadata is read; no row is fetched from the result set.
 	 		ResultSetMetaData rsmd = rs.getMetaData();
 	 		
 	 		// JDBC column indexes start at 1, so every metadata call uses i+1.
 	 		for(int i=0; i < rsmd.getColumnCount(); i++)
 	 		{
 	 			String typeName =  rsmd.getColumnTypeName(i+1);
 	 			int prec = rsmd.getPrecision(i+1);
 	 			int scale = rsmd.getScale(i+1);
 	 			
	 			// The message repeats the column index, name, reported type name, precision and
	 			// scale, so a report can be located without rerunning.
	 			String err = "Col:" + (i+1) + " Name:" + 
					rsmd.getColumnName(i+1) + " Type:" + 
						rsmd.getColumnTypeName(i+1) + " Prec:" + prec + " Scale:" + scale;
 	 				
 	 			
 	 			// Type names are matched with case-sensitive equals, so a column whose reported
 	 			// name is not one of these lowercase strings (for example "INT") passes every
 	 			// check without being examined.
 	 			if(typeName.equals("bit"))
 	 			{
 	 				if(prec != 1 || scale != 0)
 						reporter.report(this, "bit " + err);
 	 			}
 	 			if(typeName.equals("int"))
 	 			{
 	 				if(prec != 10 || scale != 0)
 						reporter.report(this, "int " + err);
 	 			}
 	 			if(typeName.equals("smallint"))
 	 			{
 	 				if(prec != 5 || scale != 0)
 						reporter.report(this, "smallint " + err);
 	 			}
 	 			if(typeName.equals("tinyint"))
 	 			{
 	 				if(prec != 3 || scale != 0)
 						reporter.report(this, "tinyint " + err);
 	 			}
 	 			if(typeName.equals("decimal"))
 	 			{
 	 				if(prec != 12 || scale != 4)
 						reporter.report(this, "decimal " + err);
 	 			}
 	 			if(typeName.equals("money"))
 	 			{
 	 				if(prec != 19 || scale != 4)
 						reporter.report(this, "money " + err);
 	 			}
 	 			if(typeName.equals("smallmoney"))
 	 			{
 	 				if(prec != 10 || scale != 4)
 						reporter.report(this, "smallmoney " + err);
 	 			}
 	 			if(typeName.equals("float"))
 	 			{
 	 				if(prec != 53 || scale != 0)
 						reporter.report(this, "float " + err);
 	 			}
 	 			if(typeName.equals("real"))
 	 			{
 	 				if(prec != 24 || scale != 0)
 						reporter.report(this, "real " + err);
 	 			}
 	 			if(typeName.equals("datetime"))
 	 			{
 	 				if(prec != 23 || scale != 3)
 						reporter.report(this, "datetime " + err);
 	 			}
 	 			if(typeName.equals("smalldatetime"))
 	 			{
 	 				if(prec != 16 || scale != 0)
 						reporter.report(this, "smalldatetimte " + err);
 	 			}
 	 			if(typeName.equals("char"))
 	 			{
 	 				if(prec != 32 || scale != 0)
 						reporter.report(this, "char " + err);
 	 			}
 	 			if(typeName.equals("varchar"))
 	 			{
 	 				if(prec != 32 || scale != 0)
 						reporter.report(this, "varchar " + err);
 	 			}
 	 			if(typeName.equals("nchar"))
 	 			{
 	 				if(prec != 32 || scale != 0)
 						reporter.report(this, "nchar " + err);
 	 			}
 	 			if(typeName.equals("nvarchar"))
 	 			{
 	 				if(prec != 32 || scale != 0)
 						reporter.report(this, "nvarchar " + err);
 	 			}
 	 			if(typeName.equals("binary"))
 	 			{
 	 				// A binary column named FTIMESTAMP is left out of the 32-byte check; every
 	 				// other binary column must report precision 32 and scale 0.
 	 				if(!rsmd.getColumnName(i+1).equals("FTIMESTAMP") &&
 	 					(prec != 32 || scale != 0) )
 						reporter.report(this, "binary " + err);
 	 			}
 	 			if(typeName.equals("varbinary"))
 	 			{
 	 				if(prec != 32 || scale != 0)
 						reporter.report(this, "varbinary " + err);
 	 			}
 	 			if(typeName.equals("text"))
 	 			{
 	 				// text and image must report Integer.MAX_VALUE, the largest int, as their
 	 				// precision.
 	 				if(prec != Integer.MAX_VALUE || scale != 0)
 						reporter.report(this, "text " + err);
 	 			}
 	 			if(typeName.equals("image"))
 	 			{
 	 				if(prec != Integer.MAX_VALUE || scale != 0)
 						reporter.report(this, "image " + err);
 	 			}
 	 		}
	 	}
 		catch (SQLException ex)
	 	{
	 	  // An SQLException anywhere, including during table setup, ends the whole test with a
	 	  // single report.
	 	  reporter.report(this, ex);
	 	}
 	}
};
