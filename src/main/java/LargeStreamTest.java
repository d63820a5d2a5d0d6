/*
 * Runs two passes, one with IMAGE columns fed by binary streams and one with NTEXT columns fed by
 * character streams. Each pass creates the table and inserts 2000 rows in which the first large
 * column holds a streamed value and the other two are NULL. It then reads back the row with
 * COLINT2 = 1000 to check the streamed value's length and that COLSTR2 is null. An SQLException
 * ends both passes and is reported as an error.
 */
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

class LargeStreamTest extends TestBase
{
	
	public LargeStreamTest( TestLogger i_log)
	{
		super( i_log);
	}	
	
	////////////////////////////////////////////////////////////////////////////////////
	
	public void	runTest( DbConnection dbCon)
	{	
					
		
		try
		{
			
			for ( int mode = 0; mode < 2; mode++)
			{
				if ( mode == 0 )
				{
					createTable( dbCon, getTableName(), "(COLINT1 int, COLSTR1 IMAGE, COLINT2 INT, COLSTR2 IMAGE, COLSTR3 IMAGE, COLEND int)");
				}
				else
				{	
					createTable( dbCon, getTableName(), "(COLINT1 int, COLSTR1 NTEXT, COLINT2 INT, COLSTR2 NTEXT, COLSTR3 NTEXT, COLEND int)");
				}
			
			
				PreparedStatement pst = dbCon.connection.prepareStatement( 
					"INSERT INTO " + getTableName() + " VALUES (?, ?, ?, ?, ?, ?)");	
			
				int lgStrSize = 4008;
						
				// The ntext field is half as large because it uses 2 bytes per character
				if ( mode == 1 )
				{
					lgStrSize = lgStrSize/2;
				}
			
				// The binary value is all zero bytes; the character value is all 'A' with a final
				// 'Z'.
				byte [] bin = new byte[lgStrSize];
				
				char [] largeStr = new char[lgStrSize];
				
				for ( int i = 0; i < lgStrSize; i ++)
				{	
					largeStr[i] = 'A'; 
				}
				
				largeStr[lgStrSize-1] = 'Z';

				int nRows = 2000;
				
				
				for ( int irow = 0; irow < nRows; irow++)
				{
					
					int iPar = 1;
						
					// The columns are bound in order: the value size, the streamed value, the row
					// number in COLINT2, two nulls, and the row number again in COLEND.
					pst.setInt( iPar++, lgStrSize);	
											
					if ( mode == 0 )
					{
						// A new stream is wrapped for each row, since a stream read for one insert
						// has nothing left for the next.
						pst.setBinaryStream( iPar++, new ByteArrayInputStream( bin), lgStrSize);
					}
					else
					{		
						pst.setCharacterStream( iPar++, new StringReader( new String( largeStr)), lgStrSize);
					}
						
					pst.setInt( iPar++, irow);
					
					if ( mode == 0 )
					{
						pst.setNull( iPar++, java.sql.Types.LONGVARBINARY);
					}
					else
					{
						pst.setNull( iPar++, Types.LONGVARCHAR);
					}
										
					if ( mode == 0 )
					{
						pst.setNull( iPar++, java.sql.Types.LONGVARBINARY);
					}
					else
					{
						pst.setNull( iPar++, Types.LONGVARCHAR);
					}	
						
					pst.setInt( iPar++, irow);							
									
					pst.executeUpdate();
					
				}
			
				// nRows/2 is 1000, a row from the middle of the inserted range.
				ResultSet res = dbCon.connection.createStatement().executeQuery( "SELECT COLSTR1,COLSTR2 FROM " + getTableName() + " WHERE COLINT2 = " + nRows/2); 
				res.next();
				
				if ( mode == 0 )
				{
					byte [] retBin = res.getBytes( 1);
					
					
					if ( retBin.length != lgStrSize)
					{ 
						reporter.reportFailure( this, "Bad bin streamSize:" + retBin.length);
					}
	
				}
				else
				{
					String retStr = res.getString( 1);
					
					
					if ( retStr.length() != lgStrSize)
					{ 
						reporter.reportFailure( this, "Bad char streamSize:" + retStr.length());
					}
	
				}

				res.getString( 2);
				if ( ! res.wasNull())
				{
					reporter.reportFailure( this, "Non Null value");
				}
				
			}
		
		}
		catch ( SQLException ex)
		{
			reporter.reportError( this, ex);
		}
	}
}
