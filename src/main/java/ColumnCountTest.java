/*
 * Creates a five-column table and inserts two rows with only COL1 set. It then checks that the
 * result set metadata reports five columns before iteration, on each row after a value is read,
 * and after the last row. Each mismatch is reported without stopping, and an SQLException is
 * reported as an error.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

////////////////////////////////////////////////////////////////////////////////
// Checks the result set column count before, during and after iteration
 
  class ColumnCountTest extends TestBase
{
	
	////////////////////////////////////////////////////////////////////////////////////
		
	public ColumnCountTest( TestLogger i_log)
	{
		super( i_log);
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	
	
	public void	runTest( DbConnection dbCon)
	{	
		int i1, i2;

					try
					{

						// If the table cannot be created there is nothing to query, so the test
						// ends here.
						if ( !createTable( dbCon, getTableName(), "(col1 int, col2 int, col3 int, col4 int, col5 int)"))
						{
							return;
						}
								
						Statement st = dbCon.connection.createStatement();
						
						i1 = st.executeUpdate( "INSERT INTO " + getTableName() + " (COL1) VALUES (1)");
						i2 = st.executeUpdate( "INSERT INTO " + getTableName() + " (COL1) VALUES (1)");
						
						Statement st2 = dbCon.connection.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE,
												 ResultSet.CONCUR_READ_ONLY);
						
						ResultSet res = st2.executeQuery( "SELECT * FROM " + getTableName());
						
						if ( res.getMetaData().getColumnCount() != 5)
						{
							  reporter.reportFailure( this, "Wrong column count");	
						}
						
						while ( res.next())
						{
							// A value is read first so that the column count is also checked after
							// a fetch, not only right after next.
							res.getString( 1);
							
							if ( res.getMetaData().getColumnCount() != 5)
							{
								  reporter.reportFailure( this, "Wrong column count");	
							}
						}
						if ( res.getMetaData().getColumnCount() != 5)
						{
							  reporter.reportFailure( this, "Wrong column count");	
						}									
					}
				
					catch ( SQLException ex)
					{
						reporter.reportError( this, ex);
					}
				
		
	}
}
