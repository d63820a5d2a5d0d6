/*
 * Sends two INSERTs joined by a semicolon in one execute call and checks that the statement yields
 * exactly two update counts. It walks the results with getUpdateCount and getMoreResults until -1
 * signals that no update counts remain. It reports a failure and stops if more than two appear.
 */
import java.sql.SQLException;
import java.sql.Statement;

class UpdateCountTest extends TestBase
{
    public UpdateCountTest(TestLogger logger)
	{
		super(logger);
	}
    
	public void runTest(DbConnection context)
	{
        try
        {
			createTable(context, this.getTableName(), "(COL1 INT, COL2 CHAR(32))");
            Statement stmt = context.connection.createStatement();
            String insertSQL = "INSERT INTO " + this.getTableName() + " VALUES (1, 'xx')";
			String twoStmts = insertSQL + "; " + insertSQL;
			
			stmt.execute(twoStmts);
			int count = 0;
			while(true)
			{
				// Each INSERT adds one row, so each step should yield a count before -1 ends the
				// walk.
				int updateCount = stmt.getUpdateCount();
				if(updateCount == -1)
					break;
				count++;
				stmt.getMoreResults();
				// Ends the loop if -1 never arrives, which would otherwise spin forever.
				if(count > 2)
				{
					reporter.reportFailure(this, "Too many update counts");
					break;
				}
			}
			if(count != 2)
			{
				reporter.reportFailure(this, "Wrong num update counts");
			}
        }
        catch(SQLException exc)
        {
            reporter.reportError(this, exc);
        }
	}
}
