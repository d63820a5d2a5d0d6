/*
 * Inserts 1000 rows through one reused prepared statement, with FLD1 fixed and FLD2 numbered 1 to
 * 1000. It then reads them back ordered by FLD2 and checks that each row's FLD2 equals its 1-based
 * position and that exactly 1000 rows arrive.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class LargeResultSetTest extends TestBase
{
	public LargeResultSetTest(TestLogger logger)
	{
		super(logger);
	}
	
	public void runTest(DbConnection conn)
	{
		try
		{
			int i;
			String stringVal = "012345678901234567890123456789";
			int rowCountMax = 1000;

			// Create table, insert rows of data, select the data
			createTable(conn, getTableName(), 
				"(FLD1 CHAR(30) NULL, FLD1A INTEGER NULL, FLD2 INTEGER NULL, FLD99 CHAR(16) NULL)");
			
			PreparedStatement stmt = conn.connection.prepareStatement("INSERT INTO " + 
				getTableName() + " (FLD1, FLD2) VALUES (?, ?)");
			// FLD1 is bound once, outside the loop; a JDBC parameter keeps its value across
			// executions until it is rebound, so only FLD2 changes per row.
			stmt.setString(1, stringVal);
			for(i = 0; i < rowCountMax; i++)
			{
				stmt.setInt(2,i+1);
				stmt.executeUpdate();
			}
			
			Statement stmt2 = conn.connection.createStatement();
			ResultSet rs = stmt2.executeQuery("SELECT FLD1, FLD2 from " + getTableName() + " ORDER BY FLD2");
			i = 0;
			int count = 0;

			// The i < rowCountMax guard stops counting at 1000 rows. A mismatch breaks out early,
			// so the count check below then reports a shortfall as well.
			while(rs.next() && i < rowCountMax)
			{
				i++;
				count = rs.getInt(2);
				if(count != i)
				{
					reporter.report(this, "Number mismatch, row : " + i);
					break;
				}
			}

			if(i != rowCountMax)
			{
				reporter.report(this, "Incorrect rows in result set:" + i + " should be:" + rowCountMax);
			}
		}
		catch(SQLException ex)
		{
			reporter.report(this, ex);		
		}
   }
}
