/*
 * Inserts 120 rows through one prepared statement as a single batch. It then checks the update
 * count for each row and reads the table back to compare every row with what was bound. Failures
 * go to the reporter, and an SQLException ends the test and is reported as an error.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

////////////////////////////////////////////////////////////////////////////////////
// Test adding and executing batches of rows with a prepared statement
//
class BatchPreparedTest extends TestBase
{
	
	public BatchPreparedTest( TestLogger i_log)
	{
		super( i_log);
	}	
	
	
	////////////////////////////////////////////////////////////////////////////////////

	public void	runTest( DbConnection dbCon)
	{	
		
		// Create table, use default values 

		createTable( dbCon, "BatchPrepared", "(FLD1 INTEGER, FLD2 CHAR(50))");

		// Insert rows as a batch

		int nRows = 120;
		
		String baseVal = "Value";
		
		try
		{
			PreparedStatement prepStmt = dbCon.connection.prepareStatement( 
			"INSERT INTO BATCHPREPARED (FLD1, FLD2) VALUES (?, ?)");	
			
			
			for ( int i = 0; i < nRows; i ++)
			{
				prepStmt.setInt( 1, i);
				// Row i gets "Value" followed by i, so row 7 holds "Value7"; the read-back check
				// builds the same string from its own row counter.
				prepStmt.setString( 2, baseVal + (i+0))	;
				prepStmt.addBatch();
			}
			
			int [] retArray = prepStmt.executeBatch();
			
			if ( retArray.length != nRows)
			{	reporter.reportFailure( this, "Result array wrong size " + retArray.length);
			}

			
			for ( int i = 0; i < nRows; i ++)
			{
				// Each batched insert adds exactly one row, so every count must be 1; the first
				// mismatch is reported and the rest are skipped.
				if ( retArray[i] != 1)
				{	reporter.reportFailure( this, "Result value wrong " + retArray[i]);
					break;
				}
			}

			
			prepStmt.close();
			
			ResultSet res = dbCon.connection.createStatement().executeQuery( "SELECT * FROM BATCHPREPARED");
			
			
			int irow = 0;
			
			while( res.next())
			{
			
				int iVal = res.getInt("FLD1");
				
				if ( iVal != irow)
				{	reporter.reportFailure( this, "Wrong number value " + iVal + " at row " + irow);
					break;
				}
				
				
				// FLD2 is CHAR(50), so "Value7" comes back padded with 44 spaces and must be
				// trimmed before comparing.
				String sVal = res.getString("FLD2").trim();
				
				if ( !sVal.equals( baseVal + irow))
				{	reporter.reportFailure( this, "Wrong string value " + sVal + " at row " +irow);
					break;
				}
				
				irow ++;
			}
			
			// This also catches a result that was cut short by one of the breaks above.
			if ( nRows != irow)
			{	reporter.reportFailure( this, "Wrong number of resultset rows " + irow);
			}
			
			
		}
		catch( SQLException ex)
		{
			reporter.reportError(this, ex);
		}
		
	}
}
