/*
 * Checks that a connection's auto-commit setting is honoured across three passes on a freshly
 * created two-column table. Pass 0 inserts a row with auto-commit on. Pass 1 turns it off and
 * commits explicitly. Pass 2 turns it off and rolls back. A second statement then counts the rows
 * and expects 1 after the first two passes and 0 after the rollback. Any mismatch is reported as a
 * failure, and an SQLException ends the test as an error.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test the setAutoCommit method
 */
class AutoCommitTest extends TestBase
{
    public AutoCommitTest(TestLogger reporter)
    {
    	super(reporter);
    }
	public void runTest(DbConnection cx)
	{
		createTable(cx, getTableName(), "(FINT INTEGER, FCHAR CHAR(32))");
		try
		{
			Statement st1=cx.connection.createStatement();
			Statement st2=cx.connection.createStatement();
			for (int pass=0; pass<3; pass++)
				{
					// Auto-commit is switched back on before the DELETE on every pass, so clearing
					// the previous pass's row is committed at once and each pass starts from an
					// empty table.
					cx.connection.setAutoCommit(true);
					st1.executeUpdate("DELETE FROM "+getTableName());
					boolean expectedAutoCommit = true;
					// Set auto commit false
					if (pass>0)
						{
							cx.connection.setAutoCommit(false);
							expectedAutoCommit = false;
						}
					boolean rc = cx.connection.getAutoCommit();
					if (rc != expectedAutoCommit)
						reporter.reportFailure(this, "Wrong connection autocommit:"+rc);
					st1.executeUpdate("INSERT INTO "+getTableName()+" (FINT, FCHAR) VALUES (1, 'STR')");
					if (pass==1)
						cx.connection.commit();
					// Test rollback
					if (pass==2)
						cx.connection.rollback();
					// st2 reads after the commit or rollback, so on pass 2 the row inserted
					// through st1 is already undone and the expected count is 0.
					ResultSet rs = st2.executeQuery("SELECT * FROM "+getTableName());
					int count=0;
					while (rs.next())
						count++;
					rs.close();
					// Expect 1 record in table, unless we rolled back
					if ( (pass<2) && (count!=1))
						reporter.reportFailure(this,"Test:"+pass+", wrong result set count:"+count);
					if ( (pass==2) && (count!=0))
						reporter.reportFailure(this,"Test:"+pass+", wrong result set count:"+count);
					
				}
			
		}
		catch (SQLException exc)
		{
			reporter.reportError(this, exc);
		}
	}
}
