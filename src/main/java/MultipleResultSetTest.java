/*
 * Creates a stored procedure that returns three result sets, calls it, and walks the results. It
 * checks each set's column and row count and that exactly three sets arrive.
 */
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class MultipleResultSetTest extends TestBase
{
	
	////////////////////////////////////////////////////////////////////////////////////

	public MultipleResultSetTest( TestLogger i_log)
	{
		super( i_log);
	}
	
	////////////////////////////////////////////////////////////////////////////////////

	public void	runTest( DbConnection dbCon)
	{
		try
		{
	
			Statement stat = null;
		
			try
			{
				stat = dbCon.connection.createStatement();
				
				// The drop lets the procedure be created again; its failure, such as when the
				// procedure does not exist yet, is ignored.
				stat.executeUpdate( "DROP procedure " + getTableName());
			}
				
			catch ( SQLException ex) {}		
		
			String task = "TASK";

						
			// The procedure yields, in order: one column and no rows (1=2 is never true), two
			// columns and one row, and one column holding the passed task string.
			stat.executeUpdate( "CREATE PROCEDURE " + getTableName() + " (@task varchar(15)) as begin " +
									"select 0 where 1=2 " + 
									"select 1, 'foobar' " +
									"select @task end");
		
			
			CallableStatement cst = dbCon.connection.prepareCall( "{call " + getTableName() + "(?)}");
			
			cst.setString( 1, task);
			
			boolean hasSets = cst.execute();									
				
			int nSets = 0;
			
			// execute and getMoreResults return true only while the current result is a result
			// set, so the loop ends at the first update count or at the end of the results.
			while ( hasSets)
			{
				nSets++;
												
				ResultSet res = cst.getResultSet();
								
				int nCols = res.getMetaData().getColumnCount();
				
				int expectedCols = 0;
				int expectedRows = 0;
				
				if ( nSets == 1)
				{
					expectedCols = 1;
					expectedRows = 0;
				}
				if ( nSets == 2)
				{
					expectedCols = 2;
					expectedRows = 1;
				}				
				if ( nSets == 3)
				{
					expectedCols = 1;
					expectedRows = 1;
				}

				if ( expectedCols != nCols)
				{
					reporter.reportFailure( this, "Wrong column count:" + nCols + " expect:" + expectedCols);
				}
				
				int nRow = 0;
				while ( res.next())
				{
					nRow++;
				}
				
				if ( expectedRows != nRow)
				{
					reporter.reportFailure( this, "Wrong row count:" + nRow + " expect:" + expectedRows);
				}
									
				hasSets = cst.getMoreResults(); // Go to next result set		
			}
			
			if ( nSets != 3)
			{
				reporter.reportFailure( this, "Wrong result set count:" + nSets);
			}
			

			
		}
		catch ( SQLException ex)
		{
			reporter.reportError( this, ex);
		}		
	
	}
}
