/*
 * Creates a one-column table holding rows 0 to 9 and recreates a stored procedure named after the
 * table with the suffix _PROC1. The procedure takes an integer and inserts the value 1. It is then
 * run through a prepared EXEC statement with the argument 10.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stored procedures returning result sets
 *
 */
class ProcedureResultSetTest extends TestBase
{
    public ProcedureResultSetTest(TestLogger reporter)
    {
    	super(reporter);
    }
	
	public void runTest(DbConnection cx)
	{
		Statement st = null;
		try
		{
			// Create table
			createTable(cx, getTableName(), "(COL0 int)");
			st = cx.connection.createStatement();
			// insert 10 rows
			int recordCount=10;
			for (int count=0; count<recordCount; count++)
			{
				st.executeUpdate("INSERT INTO "+getTableName()+" VALUES ("+count+")");
			}
			for (int sproc=0; sproc<1; sproc++)
			{
				// drop stored proc if necessary
				try 
				{
					// The drop fails when the procedure does not exist yet; that error is ignored
					// so that CREATE can follow.
					st.executeUpdate("DROP PROCEDURE "+getTableName()+"_PROC1");
				} catch (SQLException excProc)
				{
				}
				
				
				
				//create stored proc
				String procDef = "CREATE PROCEDURE "+getTableName()+"_PROC1 "+
				" @p1 INTEGER AS BEGIN "+
				" INSERT INTO "+getTableName()+" VALUES (1)";
				// Add select query on alternate iterations
				if (sproc==1)
					procDef += " SELECT * FROM " + getTableName();
				
				// RETURN and END close the BEGIN block opened in the header, after any SELECT
				// appended above.
				procDef += " RETURN 0";
				procDef += " END";	
				st.executeUpdate(procDef);
				PreparedStatement stProc;
				// The argument is bound by position through the single ? placed after the
				// procedure name.
				stProc = cx.connection.prepareStatement("EXEC "+getTableName()+"_PROC1 ?");

				stProc.setInt(1, 10);
				boolean result = false;
				ResultSet rs;
				if (sproc==0)
					// Execute insert
					stProc.executeUpdate();
				else
					{
					stProc.executeUpdate();
					// Execute select query
					if (result)
						{
						rs = stProc.getResultSet();
						int count2=0;
						while (rs.next())
							count2++;
						}
					}
			}
			
			
			
		}
		catch (SQLException exc)
		{
			// Any SQLException from table setup, procedure creation or execution ends the test and
			// is reported as an error.
			reporter.reportError(this, exc);
		}
	}	//run test
}
