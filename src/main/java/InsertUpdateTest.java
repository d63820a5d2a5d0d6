/*
 * Inserts rowCount rows one at a time, checking that each update count is 1. It then checks that
 * an unfiltered UPDATE reports rowCount rows, that execute() of an UPDATE reports no result set,
 * and that a SELECT returns rowCount rows. Failures go to the reporter, and some of them end the
 * test early.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class InsertUpdateTest extends TestBase
	{
	public InsertUpdateTest(TestLogger r) { super(r); }

	@Override
	public void runTest(DbConnection c)
		{
		createTable(c, getTableName(), "(FLD1 CHAR(10) NULL, FLD1A INTEGER NULL, FLD2 INTEGER NULL, FLD99 CHAR(16) NULL)");
		try
			{
			Statement s = null;
			ResultSet r = null;
			int rowCount = 10;

			// Insert rows
			s = c.connection.createStatement();
			for (int i=0;i<rowCount;i++)
				{
				int rc = s.executeUpdate("INSERT INTO "+getTableName()+" (FLD1,FLD2) VALUES ('FLD1',20)");
				if (rc != 1)
					{
					this.reporter.reportFailure(this,"Insert count not 1:"+rc);
					break;
					}
				}
			s.close();

			// UPDATE
			s = c.connection.createStatement();
			// There is no WHERE clause, so every inserted row is counted: 10 here.
			int updateCount = s.executeUpdate("UPDATE "+getTableName()+" SET FLD2 = 10");
			if (updateCount != rowCount)
				{
				this.reporter.reportFailure(this,"Update count wrong:"+updateCount);
				return;
				}

			// execute() returns false when the first result is an update count.
			boolean result1 = s.execute("UPDATE "+getTableName()+" SET FLD2 = 20");
			if (result1)
				{
				this.reporter.reportFailure(this,"Execute indicated a result set");
				return;
				}

			// SELECT
			r = s.executeQuery("SELECT FLD1, FLD2 FROM "+getTableName());
			int chkCount = 0;

			while (r.next())
				{
				chkCount++;
				String x = r.getString(1);
				int    now = r.getInt(2);
				}
			if (chkCount != rowCount)
				{
				this.reporter.reportFailure(this,"Incorrect rows in result set:"+chkCount);
				}
			r.close();

			}
		catch (SQLException s1) { reporter.reportError(this, s1); }
		}
	}
