/*
 * Checks the return value and output parameters of a stored procedure call. It recreates a
 * procedure that doubles its second argument into the first, sets the third to NULL and returns
 * the second. It calls the procedure with return-value syntax. It then confirms that no result set
 * came back, that the return value and the doubled value match, and that the char output reads as
 * SQL NULL.
 */
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class ProcedureOutParamTest extends TestBase
{
    public ProcedureOutParamTest(TestLogger logger)
	{
		super(logger);
	}
    
	public void runTest(DbConnection context)
	{
        try
        {
            Statement stmt = context.connection.createStatement();
        
            try
            {
                // Dropping first lets reruns recreate the procedure; the error raised when it does
                // not exist is ignored.
                stmt.executeUpdate("DROP PROCEDURE " + getTableName());
            }
            catch(SQLException exc)
            {} // ignore

            String createProc = 
                "Create procedure " + getTableName()+ " " +
                "@p1 int OUTPUT, @p2 int, @p3 char(8) output as " +
                    "Select @p1 = 2 * @p2 " +
                    "select @p3 = null " + 
                    "return @p2 ";
                    ;
            stmt.executeUpdate(createProc);

            int lastValue = 20;

            // Index 1 is the return value, and indexes 2 to 4 map to @p1, @p2 and @p3.
            CallableStatement cstmt = context.connection.prepareCall(
                "{?=call " + getTableName()+ "(?,?,?)}");

            cstmt.registerOutParameter(1, Types.INTEGER);
            // @p1 is both set and registered, which makes it an in/out parameter; the procedure
            // overwrites its input value of 2.
            cstmt.setInt(2, 2);
            cstmt.registerOutParameter(2, Types.INTEGER);
            cstmt.setInt(3, lastValue);
            cstmt.registerOutParameter(4, Types.CHAR);
            
            if(cstmt.execute())
            {
                reporter.reportFailure(this, "Should be no result set");
            }

            // With lastValue 20 the procedure returns @p2, so index 1 should read 20 and index 2
            // should read 2 × 20 = 40.
            int newRetVal = cstmt.getInt(1);
            if(newRetVal != lastValue)
            {
                reporter.reportFailure(this, "Wrong param out value:" +newRetVal+" " + lastValue);
            }

            int newVal = cstmt.getInt(2);
            if(newVal != lastValue * 2)
            {
                reporter.reportFailure(this, "Wrong param out value:" +newVal+" " + lastValue * 2);
            }
            String nullOut = cstmt.getString(4);
            // The check requires both a null string and wasNull() returning true, and wasNull
            // reports on the getter just called.
            if(nullOut != null || (!cstmt.wasNull()))
            {
                reporter.reportFailure(this, "String out was not null:" + nullOut);
            }
        }
        catch(SQLException exc)
        {
            reporter.reportError(this, exc);
        }
	}
}
