/*
 * Inserts a batch of rows into the PartialResultSet table. Then, for a plain Statement and again
 * for a PreparedStatement, it opens a query, reads only its first row, and opens a second query
 * whose rows are all counted. Each count must equal the number of rows inserted.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test to retrieve multiple rows in 1 result set 
 *
 */
class PartialResultSetTest extends TestBase
{
    public PartialResultSetTest(TestLogger reporter)
    {
    	super(reporter);
    }
	
	public void runTest(DbConnection cx)
	{
		String testTableDef = 
			"(FLD1 CHAR(30), "+
			"FLD1A INTEGER, "+
			"FLD2 INTEGER, "+
			"FLD99 CHAR(16))";
		
		createTable(cx, "PartialResultSet", testTableDef);
		try
		{
			ResultSet rs = null;
			int recordCount = 20;
				String key = "charstring_test_3";
				// Only FLD1 and FLD2 are inserted; FLD1 gets the same key in every row and FLD2
				// takes the values 1 up to recordCount.
				PreparedStatement st = cx.connection.prepareStatement("INSERT INTO PartialResultSet (FLD1, FLD2) VALUES (?, ?)");
			st.setString(1, key);
			// SSL connections insert 100 rows instead of 20.
			if (cx.isSsl())
				recordCount = 100;
			for (int count=0; count<recordCount; count++)
			{
				st.setInt(2, count+1);
				st.executeUpdate();
			}
				
				Statement base = cx.connection.createStatement();
			rs = base.executeQuery("SELECT * from PartialResultSet");
			if (rs.next())
			{
			}
			// The first result set is left after one row and replaced on the same Statement, so
			// this query must still return every row.
			rs = base.executeQuery("SELECT * from PartialResultSet");
			int count=0;
			while (rs.next())
				count++;
			if (count != recordCount)
				reporter.reportFailure(this, "wrong row count1 :"+recordCount);
				rs = cx.connection.prepareStatement("SELECT * FROM PARTIALRESULTSET").executeQuery();
			if (rs.next())
			{
			}
				rs = cx.connection.prepareStatement("SELECT * FROM PARTIALRESULTSET").executeQuery();
			count=0;
			while (rs.next())
				count++;
			if (count != recordCount)
				reporter.reportFailure(this, "wrong row count2 :"+recordCount);
			
		}
		catch (SQLException exc)
		{
			reporter.reportError(this, exc);
		}
	}
}
