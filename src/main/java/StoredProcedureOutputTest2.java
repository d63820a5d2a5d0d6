import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Execute stored procedure with two params, the second an output parameter
 */
class StoredProcedureOutputTest2 extends TestBase
{
    public StoredProcedureOutputTest2(TestLogger reporter)
    {
    	super(reporter);
    }
	
	public void runTest(DbConnection cx)
	{
		Statement st = null;
		// Always true, so parameters are bound and read by their '@' names and never by position.
		boolean namedParams=true;
		try
		{
			st = cx.connection.createStatement();
			// drop stored proc if necessary
			try 
			{
				// A failed drop is ignored, because the procedure may not exist yet.
				st.executeUpdate("DROP PROCEDURE "+getTableName());
			} catch (SQLException excProc)
			{
				
			}
			String createString = "CREATE PROCEDURE "+getTableName()+" " +
			"@p1 int, @p2 int output " +
			"AS BEGIN set @p2 = 2 * @p1 end";
			st.executeUpdate(createString);
			
		    CallableStatement stProc;
		    stProc = cx.connection.prepareCall("{CALL "+getTableName()+"(?,?)}");

			int intParamValue = 10;
			
			// register out param of int type
			if (namedParams)
			{
				stProc.setInt("@p1", intParamValue);
				stProc.registerOutParameter("@p2", Types.INTEGER);
			}
			else
			{
				stProc.setInt(1, intParamValue);
				stProc.registerOutParameter(2, Types.INTEGER);
			}
			
				// Execute the stored procedure
				stProc.executeUpdate();
			
			
			// Get result value of output param
			int outputValue = 0;
			if (namedParams)
					outputValue = stProc.getInt("@p2");
			else
					outputValue = stProc.getInt(2);
			if (outputValue != (2*intParamValue) )
				{
				reporter.reportFailure(this, "Wrong value returned:"+outputValue);
				
				}
			
		}
		catch (SQLException exc)
		{
			reporter.reportError(this, exc);
		}

	}	//run test
}
