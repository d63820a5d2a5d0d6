/*
 * Runs a parameterized range query on a large table and checks how many rows it returns. With
 * createData set, it first fills the table with one million rows whose FLD2 runs 1 to 1000000 and
 * whose FLD1 and FLD99 hold a fixed string. With useOrderBy set, it also sorts by FLD2 and checks
 * each row's content. Both flags are false here, so the query runs on existing data and rows are
 * only counted.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

////////////////////////////////////////////////////////////////////////////////////
// Tests queries on large tables
// 
class LargeQueryTest extends TestBase
{
	
	public LargeQueryTest( TestLogger i_log)
	{
		super( i_log);
	}
	
	////////////////////////////////////////////////////////////////////////////////////

	public void	runTest( DbConnection dbCon)
	{	
	
		boolean createData = false;
		if ( createData)
		{	
	
			createTable( dbCon, getTableName(), "(FLD1 CHAR(30), FLD1A INTEGER NULL, FLD2 INTEGER NULL, FLD99 CHAR(256) NULL)");	
		}					
			
		
		try
		{
			final int nRows = 1000000;
		
			final String textVal = "charstring_test_3";
		
			
			if ( createData)
			{
				PreparedStatement pStat = dbCon.connection.prepareStatement( "INSERT INTO " + getTableName() + " (FLD1, FLD2, FLD99) VALUES (?, ?, ?)");			
						
				// Parameters 1 and 3 stay bound across executions, so only parameter 2 changes per
				// row.
				pStat.setString( 1, textVal);			
				pStat.setString( 3, textVal);			
				
				for ( int iRow = 0; iRow < nRows; iRow ++)
				{	
					pStat.setInt( 2, iRow + 1);			
					
					pStat.executeUpdate();
					
					if ( (iRow % 10000) == 0)
					{
						System.out.println( " rows:" + iRow);
					}
				}
			}
		
			boolean useOrderBy = false;
			
			String qry = null;
			if ( useOrderBy)
			{
				qry = "SELECT * from " + getTableName() + " WHERE FLD2 <= ? ORDER BY FLD2";
			}
			else
			{
				qry = "SELECT * from " + getTableName() + " WHERE FLD2 <= ?";
			}
			
			PreparedStatement stat = dbCon.connection.prepareStatement( qry);
		
			
			int arg = 50000;		

			stat.setInt( 1, arg);
			
			Runtime rt = Runtime.getRuntime();
			
			long startTime = System.currentTimeMillis();
			ResultSet res = stat.executeQuery();
				
			int nRow = 0;
			long startTime2 = System.currentTimeMillis();
			

			while ( res.next())
			{			
				nRow ++;
				
				// Unordered rows are only counted; the field checks need ORDER BY, because only
				// then should the nth row carry FLD2 = n.
				if (  ! useOrderBy  || nRow == nRows -1)
					continue;
					
				
				
				String fld1 = res.getString( 1);
				
				if ( ! fld1.trim().equals( textVal))
				{	 reporter.reportFailure( this, "String mismatch");
				}
			
				// Check the number value of FLD2
				 int fld2 = res.getInt( 3);
				
				if ( fld2 != nRow)
				{ 	reporter.reportFailure( this, "Number mismatch, row : " + nRow);					
					break;
				}		
			
			}	
			
			// With FLD2 values 1 to 1000000, the condition FLD2 <= 50000 matches exactly 50000
			// rows.
			if ( nRow !=  arg)
			{
				reporter.reportFailure( this, "Incorrect rows in result set:" + nRow);
			}
		}
		
		catch ( SQLException ex)
		{
			reporter.reportFailure( this, ex.getMessage());
			ex.printStackTrace();
		}
	
	}
}
