/*
 * Drops and recreates a table with an identity column. It then sends an insert plus SELECT
 * @@IDENTITY in one batch ten times, checking the insert's update count and that the selected
 * identity runs 1 through 10.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

////////////////////////////////////////////////////////////////////////////////////
// Test for identity column and @@IDENTITY syntax 
//
class IdentityTest extends TestBase
{
	
	public IdentityTest( TestLogger i_log)
	{
		super( i_log);
		
	}
	
		////////////////////////////////////////////////////////////////////////////////////

	
	public void	runTest( DbConnection dbCon)
	{	
			
		try
		{
				Statement st =  dbCon.connection.createStatement();

				try
				{
					st.executeUpdate( "DROP TABLE " + getTableName());
				}
				catch( SQLException ex)
				{	// Caused if table does not exist
				}
				
				st.executeUpdate( "create table " + getTableName() + " (col1 int identity , col2 char(32))");
				
				for ( int i = 0; i < 10; i ++)
				{	
					// The batch yields two results in order: the insert's update count, then the
					// select's result set, which getMoreResults moves to.
					st.execute( "Insert into " + getTableName() + " (col2) Values('1') SELECT @@IDENTITY");
					int count = st.getUpdateCount();		
					
					if ( count != 1)
					{
						reporter.reportFailure( this, "Bad update count");
						return;
					}
					
					st.getMoreResults();
				
					ResultSet set = st.getResultSet();
					
					set.next();
					int id = set.getInt( 1);
					// The table starts empty, so pass i expects identity i+1: the first insert
					// gets 1 and the tenth gets 10.
					if ( id != i+1)
					{
						reporter.reportFailure( this, "Bad identity value: "  + id);
						break;
					}						
					
				}
			
			}
			
			catch ( SQLException ex)
			{
				reporter.reportError( this, ex);
			}
	}
}
