/*
 * Calls the stored procedure testproc with one string input and one CHAR output parameter and
 * prints the output between brackets; SQL errors are printed with their vendor code and SQL state
 * instead of going to a reporter.
 */
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class CallableStatementTest extends TestBase
{
	
	
	public CallableStatementTest( TestLogger i_log)
	{
		super( i_log);
	}	
	
	////////////////////////////////////////////////////////////////////////////////////
	// utility
	
	static void printAndWait( String msg)
	{
		try
		{
		System.out.println( msg);
		// Blocks until one byte is read from standard input; any exception is ignored.
		System.in.read();
		}
		catch ( Exception ex) 
		{		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////

	public void	runTest( DbConnection dbCon)
	{	
		
		Statement stat = null;
		
		int v1 = 0;
		
				
		try
		{
									
		CallableStatement pst = dbCon.connection.prepareCall( "{call testproc(?, ?)}");
		
									

		//////////////////// Test 1:
		pst.setString( 1,	    	"param ");
		
		// The output parameter must be registered before execute so that getString can fetch it
		// afterwards.
		pst.registerOutParameter( 2, Types.CHAR);
		
		pst.execute();
				
		
		System.out.println( "===>[" + pst.getString( 2) + "]" );
			
	}
	catch( SQLException ex)
	{
		System.out.print( "Code=" + ex.getErrorCode());
		System.out.print( ", State=" + ex.getSQLState() + " ");
		System.out.println( ex);			
	}
		
		return;
	}
}
