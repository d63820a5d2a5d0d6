/*
 * Inserts 20 rows into a one-column table and then runs four passes, each querying through a
 * different statement kind: plain, scrollable, prepared with a parameter, and scrollable prepared.
 * Each pass sets setMaxRows(10) and expects exactly 10 rows back. After each pass a fresh
 * statement with no limit must still see all 20 rows, showing that the limit applied only to its
 * own statement.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class MaxRowsTest extends TestBase
{
	public MaxRowsTest(TestLogger logger)
	{
		
		super(logger);
	}

	public void runTest(DbConnection conn)
 	{
 	  try
		{
			int rowCount = 20;
			int rowLimit = 10;
			createTable(conn, getTableName(), 
				"(COl1 INTEGER )");

			// Insert rows
 		 	Statement stmt  = conn.connection.createStatement();
			for(int i = 0; i < rowCount; i++)
			{
				stmt.executeUpdate("INSERT INTO " + getTableName() + 
					" VALUES (" + i + ")");
			}
				
				
			// Exactly one of stmt1 and stmt2 is non-null in each step. Steps 0 and 1 pass the SQL
			// when executing, while steps 2 and 3 pass it when preparing.
			for(int step = 0; step < 4; step++)
			{
				Statement stmt1 = null;
				PreparedStatement stmt2 =null;
				if(step == 0)
				{
					stmt1 = conn.connection.createStatement();
				}
				if(step == 1)
				{
					stmt1 = conn.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				}
				if(step == 2)
				{
					stmt2 = conn.connection.prepareStatement("SELECT * FROM " + 
					getTableName() + " WHERE COL1 > ?");
					// COL1 > 0 leaves out the row holding 0, which leaves 19 rows, still more than
					// the limit of 10.
					stmt2.setInt(1, 0);
				}
				if(step == 3)
				{
					stmt2 = conn.connection.prepareStatement("SELECT * FROM " + 
					getTableName(), ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				}
					
				ResultSet rs = null; 
				if(stmt1 != null)
				{
					stmt1.setMaxRows(rowLimit);
					rs = stmt1.executeQuery("SELECT * FROM " + getTableName());
				}
				if(stmt2 != null)
				{
					stmt2.setMaxRows(rowLimit);
					rs = stmt2.executeQuery();
				}
					
 	 			int recCnt = 0;
 	 			while(rs.next())
 		 		{
					recCnt++;
	 			}
 	 			
 	 			// Any count other than 10 is reported, fewer rows as well as more.
 	 			if(recCnt != rowLimit)
 	 			{
 	 				reporter.report(this, "Too many rows:" + recCnt +
 	 					" max:" + rowLimit + " loop:" + step);
 	 			}
 	 			// This is a new statement with no max-rows setting, so all 20 inserted rows must
 	 			// come back.
 	 			rs = conn.connection.createStatement().executeQuery
 	 					("SELECT * FROM " + getTableName());
 
				recCnt = 0;
 	 			while(rs.next())
 	 			{
					recCnt++;
 		 		}
 		 		
 		 		if(recCnt != rowCount)
 		 		{
 		 				reporter.report(this, "Too few rows found:" + recCnt +
 		 					" max:" + rowCount);
 		 		}
 			}
 		}
 		catch (SQLException ex)
	 	{
	 	  reporter.report(this, ex);
	 	  ex.printStackTrace();
	 	}
 	}


}
