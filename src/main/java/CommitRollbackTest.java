/*
 * Checks that row changes persist or vanish according to transaction mode, running three passes
 * over one single-column table. Each pass reconnects, empties the table, inserts ten rows and
 * confirms all ten are visible. It then commits on pass 1 or rolls back on pass 2 and counts
 * again. Passes 0 and 1 must still show ten rows afterwards, and pass 2 must show none.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * In this test, 0 = auto-commit, 1 = commit 2 = rollback
 */
class CommitRollbackTest extends TestBase
{
	public CommitRollbackTest(TestLogger logger, String name)
	{
		super(logger, name);
	}

	public void runTest(DbConnection context)
	{
        // When tableSuffix is set, it is appended after the column list before the table is
        // created.
        String tableDef = "(COl1 INT) ";
        if(context.tableSuffix != null)
        {
            tableDef += context.tableSuffix;
        }
        this.createTable(context, this.getTableName(), tableDef);
		try
		{
            for(int i = 0; i < 3; i++)
            {
                // Reopening the connection gives each pass fresh session state. Pass 0 never
                // touches auto-commit, so it runs with a new JDBC connection's default, which is
                // auto-commit on.
                context.connection.close();
                context.connect(null);
                // Passes 1 and 2 turn auto-commit on so the DELETE is committed by itself.
                // Otherwise the rollback in pass 2 would also undo the delete and leave the old
                // rows in place.
                if(i > 0)
                    context.connection.setAutoCommit(true);
                Statement stmt = context.connection.createStatement();
                stmt.executeUpdate("DELETE FROM " + getTableName());

                // From here on, passes 1 and 2 hold the inserts in an open transaction.
                if(i > 0)
                    context.connection.setAutoCommit(false);
                int expRows = 10;
                for(int j = 0; j < expRows; j++)
                {
                    stmt.executeUpdate("INSERT INTO " + getTableName() + " (COL1) VALUES (" +j+")");
                }
                // A connection sees its own uncommitted inserts, so ten rows are expected in every
                // pass.
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + getTableName());    
                rs.next();
                int count = rs.getInt(1);
                if(count != expRows)
                {
			        reporter.reportFailure(this, "Row count error:"+count + ", expect:"+expRows);
                    // A wrong count ends the remaining passes.
                    break;
                }
                if(i == 1)
                {
                    context.connection.commit();
                }
                if(i == 2)
                {
                    context.connection.rollback();
                }
                // After a rollback the ten inserts are gone, giving 0 rows; after a commit or
                // auto-commit all ten remain.
                ResultSet rs2 = stmt.executeQuery("SELECT COUNT(*) FROM " + getTableName());    
                rs2.next();
                int count2 = rs2.getInt(1);
                if(i == 2)
                {
                    if(count2 != 0)
                    {
			            reporter.reportFailure(this, "Rollback row count error:"+count2 + ", expect no rows");
                    }
                }
                else
                {
                    if(count2 != expRows)
                    {
			            reporter.reportFailure(this, "Commit row count error:"+count2 + ", expect:"+expRows);
                    }
                }
            }
		}
		catch(SQLException exc2)
		{
			reporter.reportFailure(this, exc2.getMessage());
		}
	}
}
