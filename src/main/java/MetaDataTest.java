/*
 * Builds a table through SqlTypeTable with MODE_ALL and one row, selects the FNCHAR and FNVARCHAR
 * columns, and reads every column of the first row both as a string and as an object.
 */
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

////////////////////////////////////////////////////////////////////////////////
// Test of metadata functionality 

// Use this test on table with a "SqlTypeTable" structure

 class MetaDataTest extends TestBase
{
		
	////////////////////////////////////////////////////////////////////////////////////

	public MetaDataTest( TestLogger i_log)
	{
		super( i_log);
	}
	
	////////////////////////////////////////////////////////////////////////////////////

	public void	runTest( DbConnection dbCon)
	{	
		
		SqlTypeTable typeTab = new SqlTypeTable( this, reporter);
	
		typeTab.createTable( SqlTypeTable.MODE_ALL);
		typeTab.insertRows( SqlTypeTable.MODE_ALL, 1);
		
		try
		{
		
			ResultSet res = dbCon.connection.createStatement().executeQuery( "SELECT FNCHAR, FNVARCHAR FROM " + getTableName());
			
			ResultSetMetaData md = res.getMetaData();
			
			int nFields = md.getColumnCount();
			
			res.next();
			
			// No values are compared; an error is reported only if a getter throws an
			// SQLException, which includes the case where no row exists.
			for ( int i = 0; i < nFields; i++)
			{
				String val = res.getString( i + 1);
				
				Object obj = res.getObject( i + 1);
			}
		}
		catch( SQLException ex)
		{
			reporter.reportError( this, ex);
		}	
		
	}
}
