/*
 * Creates a table T plus name and a procedure P plus name that sets its int output to 1. It then
 * sends one batch that calls the procedure, inserts a row built from a new uniqueidentifier and
 * the output value, and selects that row back by its id. The first result must be an update count
 * of 1, and the next must be a result set containing one row.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class StoredProcedureTest4 extends TestBase
{
	public StoredProcedureTest4(TestLogger logger)
	{
		super(logger); 
	}
	
	public void runTest(DbConnection conn)
 	{
 	  try
		{
			Statement stmt = conn.connection.createStatement();
			// Objects left from an earlier run are dropped, and a failure because they are absent
			// is ignored; if the table drop fails, the procedure drop is skipped too.
			try
			{
				stmt.executeUpdate("DROP TABLE T" + getTableName());				
				stmt.executeUpdate("DROP PROCEDURE P" + getTableName());
			}
			catch(SQLException ex)
			{
			}
			stmt.executeUpdate("Create table T" + getTableName() + "(col1 uniqueidentifier, col2 int)");
			stmt.executeUpdate("Create procedure P" + getTableName() + " @p1 char(100), @p2 int output as begin set @p2= 1 end");


	 	  String sql = "DECLARE @a uniqueidentifier " ;
    	sql += "SET @a = newId() ";
	    sql += "DECLARE @snum nvarchar(20) ";
			sql += "EXEC P" + getTableName() + " 'SOME_STRING',@SNUM OUTPUT " ;
			sql += "INSERT into T" + getTableName() + " (col1, col2) values (@a, @snum) ";
			sql += "SELECT * FROM T" + getTableName() + " WHERE col1 = @a" ;
			
			// A true return would mean the first result is a result set; here an update count must
			// come first, followed by the result set reached through getMoreResults.
			boolean res = stmt.execute(sql);
		
			if(res)	
			{
				reporter.report(this, "Expected an update count");
			}
			int updateCnt = stmt.getUpdateCount();
			if(updateCnt != 1)
				reporter.report(this, "Wrong update count:" + updateCnt);
			
			res = stmt.getMoreResults();
			
			if(!res)
			{
				reporter.report(this, "Expected a result set");
			}
			else
			{
				int cnt = 0;
				ResultSet rs = stmt.getResultSet();
				while(rs.next())
					cnt++;
				if(cnt != 1)
					reporter.report(this, "Wrong result set count:" + cnt);
			}
	 	}
 		catch (SQLException ex)
	 	{
	 	  reporter.report(this, ex);
	 	}
	}
}
