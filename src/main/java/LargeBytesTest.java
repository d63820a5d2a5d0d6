/*
 * Stores a 500000-byte array in an IMAGE column in three rows, then reads the table back. It
 * checks that the first row's value has the full length and that three rows come back, and errors
 * go to the reporter.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

////////////////////////////////////////////////////////////////////////////////////
// Tests insertion and retrieval of large binary values
// 
class LargeBytesTest extends TestBase
{
	
	public LargeBytesTest( TestLogger i_log)
	{
		super( i_log);
	}
	
	////////////////////////////////////////////////////////////////////////////////////

	public void	runTest( DbConnection dbCon)
	{	
	
		
		int nBytes = 500000;
		// A new array is all zero bytes; only its length is checked on the way back.
		byte [] largeBytes = new byte[nBytes];
		String sData = new String( largeBytes);		
	
		createTable( dbCon, getTableName(), "(F0 INT, F1 IMAGE)");	
		
		try
		{
			Statement stat = dbCon.connection.createStatement();
			int nRows = 3;
			for (int i = 0; i < nRows; i ++)
			{
				String sql = "INSERT INTO " + getTableName() + "(f0, f1) values (?,?)";
				
				// A new prepared statement is made for each row; parameter 1 holds the row number.
				PreparedStatement pStat2 = dbCon.connection.prepareStatement( sql);			
					
				pStat2.setInt( 1, i);
				pStat2.setBytes( 2, largeBytes);

				pStat2.executeUpdate();
							
			}
			
			
			ResultSet res = stat.executeQuery( "SELECT * FROM " + getTableName());
			
			int row = 0;
			while (res.next())	
			{	
				if (row ==0)
				{
					byte [] bytes = res.getBytes( "f1");						
					if ( bytes.length != nBytes)
					{
						reporter.reportFailure( this, "wrong byte count:" + bytes.length);
					}	
				}
			
				row ++;				
			}
			if ( row != nRows)
			{
				reporter.reportFailure( this, "wrong row count:"  + row);
			}
		}
		catch ( SQLException ex)
		{
			reporter.reportError( this, ex);
		}
		
	
	
	}
}
