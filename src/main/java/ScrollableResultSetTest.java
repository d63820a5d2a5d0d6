/*
 * Inserts 4 rows with FLD2 set to 1 through 4. It then runs one parameterised query for every
 * combination of statement kind (forward-only or scroll-sensitive updatable), parameter (matching
 * all rows or none) and eight fetch sizes. verifyResultSet walks each result set forward twice and
 * backward twice, then through last, first, absolute and relative moves, comparing getRow and FLD2
 * with the expected position. checkPosition reports any wrong before-first or after-last flag.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ScrollableResultSetTest extends TestBase
{
  /**
   * Set to true by verifyResultSet when the fetch size is below 5, and never set back to false.
   */
  boolean smallFetch = false;
  public ScrollableResultSetTest(TestLogger logger)
  {
    super(logger); 		
  }
	
	public void runTest(DbConnection conn)
 	{
 	  try
		{
			int rowCount = 4;
			createTable(conn, getTableName(), 
				"(FLD1 CHAR(10), FLD2 INTEGER, FLD3 FLOAT)");
			PreparedStatement stmt = conn.connection.prepareStatement("INSERT INTO " + getTableName()+ " (FLD1, FLD2) VALUES (?, ?)");
			String strVal = "FLD1";
			for(int i = 0; i < rowCount; i++)
			{
				stmt.setString(1, strVal + String.valueOf(i));
				stmt.setInt(2, i+1);
				stmt.executeUpdate();
			}
			stmt.close();
			
			for(int j = 0; j < 2; j++)
			{

				for(int k = 0; k < 2; k++)
				{
					stmt = null;
					String sqlQ = "SELECT * FROM " + getTableName() + " WHERE FLD2 < ? ORDER BY FLD2";
					
					String msg = "--------------------------->Execute with ";
					if(k == 0) // Forward only
					{
						stmt = conn.connection.prepareStatement(sqlQ);
						msg += "forward only rs ";
					}
					else
					{
						stmt = conn.connection.prepareStatement(sqlQ, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
						msg += "scrolling rs ";
					}
					
					// 0 returns null RS. non zero returns non null
					if(j == 0)
					{
						// FLD2 < 9999 matches all four rows; FLD2 < 0 matches none, because FLD2
						// starts at 1.
						stmt.setInt(1, 9999);
						msg += "NON_NULL result set ";
					}
					else
					{
						stmt.setInt(1, 0);
						msg += "NULL result set ";
					}

					// i runs from 0 to 9, but only 0 to 7 set a size, so 8 and 9 leave fetchSz at
					// 0 and are skipped. With rowCount 4 the sizes used are 300, 1, 3, 4, 5, 8, 7
					// and 9.
					for(int i = 0; i < 10; i++)
					{
						ResultSet rs = null;
						int fetchSz = 0;
						if(i == 0)
							fetchSz = 300;
						if(i == 1)
							fetchSz = 1;
						if(i == 2)
							fetchSz = rowCount-1;
						if(i == 3)
							fetchSz = rowCount;
						if(i == 4)
							fetchSz = rowCount + 1;
						if(i == 5)
							fetchSz = rowCount * 2;
						if(i == 6)
							fetchSz = rowCount * 2-1;
						if(i == 7)
							fetchSz = rowCount * 2 + 1;
						if( fetchSz != 0 )
						{
							stmt.setFetchSize(fetchSz);
							// The same prepared statement is executed again for each fetch size;
							// each result set is closed at the end of its iteration.
							rs = stmt.executeQuery();
						}
						else
							continue;
						
						int recCnt = 0;
						if(j == 0)
						{
							// recCnt is the expected row count: 4 when the parameter is 9999, and
							// 0 when it is 0.
							recCnt = rowCount;
						}
						
						boolean jsql = false;
						if(conn.driverClassName.indexOf("JSQL") >= 0)
							jsql = true;
							
						this.verifyResultSet(rs, recCnt, jsql, fetchSz);
		
						rs.close();
					}
				}
			} // for j
		}
		catch (SQLException ex)
		{
			reporter.report(this, ex);
		}
 	}


	/**
	 * Expects the rows in FLD2 order, with FLD2 equal to the 1-based row number, and exactly
	 * recCnt rows in total. A failed check is reported and usually ends only its own loop. Any
	 * SQLException from the scrolling calls is reported once and ends the method.
	 */
	void verifyResultSet(ResultSet rs, int recCnt, boolean jsql,  int fetchSz)
 	{ 
 	  try
 	  {
 			// test forward, the second pass after rewinding with beforeFirst
 			for(int k = 0; k < 2; k++)
 			{
 				int i = 0;
			  if(fetchSz < 5)
			  	smallFetch = true;
 						
				if (k > 0)
					rs.beforeFirst();
				
				// Before the first next(), a non-empty set must be before-first. An empty set must
				// be neither before-first nor after-last, since JDBC returns false for both flags
				// when there are no rows.
				checkPosition("Forward, Start of RS", rs, recCnt > 0, false);
				
	 			while(rs.next())
	 			{
	 				checkPosition("Forward, In RS", rs, false, false);
	 			
				 	if(rs.getRow() != i + 1)
			 		{
			 			reporter.report(this, 
			 				"Forward: Wrong getRow() value, expect:" + (i + 1) + ", got:" + rs.getRow() );
			 			break;
			 		}
			 		if(rs.getInt(2) != i+1)
			 		{ 
			 			reporter.report(this, "Forward: Wrong column value, expect:" + 
			 				(i+1) + " ,got:" + rs.getInt(2) + ", loop:" + k);
			 			break;
					}
		 			
		 			i++;
				}
				
				
				// Once next() has returned false, a non-empty set must be after-last.
				checkPosition("Forward, End of RS (loop:" + k + ")", rs, false, recCnt > 0);
					
				if(i != recCnt)
				{
					reporter.report(this, "Forward: Wrong result set count:" + recCnt + ", " + i );
				}
			}
			
			int cursorCnt = 3;
 						
			if(fetchSz == cursorCnt)
			{
			}
			
			// test backward
 			for(int k = 0; k < 2; k++)
 			{
 				int i = 0;
 				// previous() from after the last row should give rows recCnt down to 1. With 4
 				// rows, i=0 expects row 4 and i=3 expects row 1.
 				rs.afterLast();
 				
 				checkPosition("Backward, End of RS", rs, false, recCnt > 0);
 				
	 			while(rs.previous())
	 			{
	 				checkPosition("Backward, In RS", rs, false, false);
	 			
				 	if(rs.getRow() != recCnt -i)
			 		{
			 			reporter.report(this, 
			 				"Backward: Wrong getRow() value:" + rs.getRow());
			 			break;
			 		}
			 		rs.getInt(2);
			 		if(rs.getInt(2) != recCnt -i)
			 		{
			 			reporter.report(this, "Backward: Wrong column value:" + 
			 				rs.getInt(2) );
			 			break;
					}
		 			
		 			i++;
				}
				
				checkPosition("Backward, End of RS", rs, recCnt > 0, false);
					
				if(i != recCnt)
				{
					reporter.report(this, "Backward: Wrong result set count:" + recCnt + ", " + i );
				}
			}
 	
 	    // check last
 			rs.last(); 
			checkPosition("Last", rs, false, false);
			
 			int lastRow = rs.getRow();
 			if(lastRow != recCnt)
 			{
 				reporter.report(this, "Last wrong row:" + recCnt +", Got:" + lastRow);
 			}
 			
 			// check first
 			rs.first(); 
			checkPosition("First", rs, false, false);
 			int fRow = rs.getRow();
 			// For an empty set there is no current row after first(), so getRow() must return 0.
 			if((recCnt > 0 && fRow != 1) || ( recCnt == 0 && fRow != 0))
 			{
 				reporter.report(this, "First wrong row:" + recCnt +", Got:" + fRow);
 			}
 			
 			// Tries absolute positions from -(recCnt+1) to recCnt+1, skipping 0. Negative
 			// positions count back from the end: with 4 rows, absolute(-1) is row 4 and
 			// absolute(-4) is row 1, hence pos = recCnt + i + 1.
 			for(int i = 0 - recCnt -1; i <= recCnt + 1; i++)
 			{
 				if(i == 0)
 					continue;
 				if(rs.absolute(i))
 				{
 					int pos;
					rs.getInt(2);
					if(i > 0)
						pos = i;
					else
						pos = recCnt + i + 1; 
				
					if(rs.getInt(2) != pos )
					{
 						reporter.report(this, "Absolute: wrong value at row:" + 
 							i + ", " + pos + " Got:" + rs.getInt(2));
 					}
					checkPosition("Absolute in result set", rs, false, false);
 				}
 				else
 				{
 					// A failed absolute move beyond either end must leave the cursor after-last or
 					// before-first. With 4 rows, 5 is past the end and -5 is before the start; a
 					// failure at a position inside the range is reported.
 					if(i > recCnt)
 						checkPosition("Absolute after last nAbs:" + i, rs, false, recCnt > 0);
 					if(i < 0 && i < 0-recCnt)
 						checkPosition("Absolute before first nAbs:" + i, rs, recCnt > 0, false);
 					if(i > 0 && i <= recCnt)
 					reporter.report(this, "Absolute: cant position to row:" + i );
 				}
 			}
 			
 			if(rs.first())
 			{
	 			if(rs.getRow() != 1)
	 				reporter.report(this, "First row not 1");
	 			
	 		}
 			else 
 			{
 				if(recCnt > 0)
 					reporter.report(this, "Cannot move first");
 			}
 			if(!rs.isFirst() && recCnt > 0)
 				reporter.report(this, "Is First wrong");
 				
	 		if(rs.last())
 			{
	 			if(rs.getRow() != recCnt)
	 				reporter.report(this, "Last row not " + recCnt);
	 		}
	 		else 
	 		{
	 			if(recCnt > 0)
	 				reporter.report(this, "Cannot move last");
	 		}
	 		if(!rs.isLast() && recCnt > 0)
 				reporter.report(this, "Is Last wrong");
	 		
	 		// test relative positions
	 		for(int i = 2; i >= -2; i--)
	 		{
	 			if(i == 0)
	 				continue;
	 				
	 			for(int j = 5; j >= -5; j--)
	 			{
	 				// Each relative move starts again from absolute(i), with i in {2, 1, -1, -2},
	 				// and the expected value is that start plus j. For example, with 4 rows
	 				// absolute(-2) is row 3, so relative(-1) should land on row 2.
	 				rs.absolute(i);
 					int pos;
					if(i < 0)
						pos = recCnt + i + 1+j;
					else
						pos = i + j;
 	 				
	 				if(rs.relative(j))
	 				{
	 					int value = rs.getInt(2);
	 					
						if(value != pos)
						{
	 						reporter.report(this, "Relative: cant position to " +
	 							"abs:" + i +	" rel:" + j + 
	 							" got:" + value + " expect:" + pos); 	
	 					}

						checkPosition("Relative in result set", rs, false, false);
	 				}
	 				else
	 				{
						// A failed move that lands past the end must leave the cursor after-last,
						// and one landing exactly on 0 must leave it before-first; targets below 0
						// are not checked.
						if(pos > recCnt)
						{
            			checkPosition("Relative after last", rs, false, recCnt > 0);
						}	
						else if(pos == 0)
            			checkPosition("Relative before first", rs, recCnt > 0, false);
	 				}
	 				
	 			}		
	 		}
 		} 
 		catch (SQLException ex)
	 	{
	 	  reporter.report(this, ex);
	 	}
 	}
 	 
	// Reports a mismatch of the before-first / after-last state; returns true when both match
	boolean checkPosition(String testStr, ResultSet rs, boolean isBeforeFirstExpected,
		boolean isAfterLastExpected)
  {
 		String errMsg = "";
		if(smallFetch)
			smallFetch = true;
 	  try
 	  {
 			// Both flags are compared, and each mismatch is appended, so one report can name both.
 			if(rs.isBeforeFirst() != isBeforeFirstExpected )
 		  {
		    errMsg += "/Before First Expect:" + isBeforeFirstExpected + ", Got:" + rs.isBeforeFirst();
		  }
			if(rs.isAfterLast() != isAfterLastExpected)
			{
		    errMsg += "/After Last Expect:" + isAfterLastExpected + ", Got:" + rs.isAfterLast();
			}
		}
		catch (SQLException ex)
	 	{
	 		// An exception replaces any text collected so far, so the report shows only the
	 		// exception message.
	 		errMsg = "SQLException:" + ex.getMessage();
	 	}
		catch (Exception ex)
 		{
 		  errMsg = "Exception:" + ex.getMessage();
 		}
 		finally 
 		{
			// The return in finally sets the result in every case; after a caught exception it
			// returns false and reports the message.
			if(errMsg.length() == 0)
     	{
				return true;
     	}
 			reporter.report(this, testStr + "-" + errMsg);
 			return false;
 		}
  }

}
