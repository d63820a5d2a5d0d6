/*
 * Checks that timestamps bound through a prepared statement keep their fractional seconds. Ten
 * rows are inserted, each holding the same time text in a varchar column and as Timestamp values
 * in a datetime and a smalldatetime column. The rows are then read back, and the datetime column
 * of the fourth row, read as a string, must equal the text inserted for i = 3.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Inserts timestamps through a prepared statement and checks one of them
 * read back as a string.
 */
class TimestampParamTest extends TestBase
{
	public TimestampParamTest(TestLogger logger)
	{
		super(logger);
	}
    
	public void runTest(DbConnection context)
	{
		createTable(context, this.getTableName(), "(coltext varchar(100), colDate datetime, colsDate smalldateTime)");
        try
        {
            String sql = "Insert into " + this.getTableName() + " VALUES (?, ?,?)";
            PreparedStatement stmt = context.connection.prepareStatement(sql);
			Timestamp lastTime = null;
			String lastTimeStr = null;
            for(int i = 0; i < 10; i++)
            {
                // Appending i adds a third fractional digit, so the ten values run from .870 to
                // .879 seconds.
                String theTimeStr = "2002-08-14 07:03:50.87" + i;
                Timestamp theTime = Timestamp.valueOf(theTimeStr);
                stmt.setString(1, theTimeStr);
                stmt.setTimestamp(2, theTime);
                stmt.setTimestamp(3, theTime);
                stmt.executeUpdate();
				// Only the text for i = 3, ending in .873, is kept for comparison.
				if(i == 3)
				{
					lastTimeStr = theTimeStr;
				}
            }
            Statement stmt2 = context.connection.createStatement();
            ResultSet rs = stmt2.executeQuery("SELECT * FROM " + this.getTableName());
			int count = 0;
            while(rs.next())
            {
				// Column 2 is colDate, the datetime column. count is the row's position in the
				// result, so only the fourth row returned is compared.
				String strVal = rs.getString(2);
				if(count == 3)
				{
					if(!(strVal.equals(lastTimeStr)))
					{
						reporter.reportFailure(this, "mismatch Got:" + strVal+ " Expected:" +lastTimeStr);
						// Reading stops at the first mismatch.
						break;
					}
				}
				count++;
            }
        }
        catch(SQLException exc)
        {
            reporter.reportError(this, exc);
        }
	}
}
