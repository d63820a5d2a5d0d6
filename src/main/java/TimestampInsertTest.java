/*
 * Inserts two rows into a table with VARCHAR, DATETIME and SMALLDATETIME columns, each storing a
 * timestamp's text alongside the same Timestamp bound to both date columns. The two values differ
 * by one millisecond; nothing is read back, so only a SQLException is reported.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

class TimestampInsertTest extends TestBase{
	public TimestampInsertTest(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		// setup table			
		createTable(dc,getTableName(),"(coltext varchar(100), colDate datetime, colsDate smalldateTime)");
		
		try{
			PreparedStatement ps = dc.connection.prepareStatement("Insert into "+getTableName()+" VALUES (?, ?,?)");
			Timestamp ddt;
			Timestamp sdt;

			// insert new values into table
			String tsStr;
			Timestamp ts;
			tsStr = "2002-08-14 07:03:50.872";
			ts = Timestamp.valueOf(tsStr);
			ps.setString(1,tsStr);
			ps.setTimestamp(2, ts);
			ps.setTimestamp(3,ts);
			ps.executeUpdate();
			tsStr = "2002-08-14 07:03:50.873";
			ts = Timestamp.valueOf(tsStr);
			ps.setString(1,tsStr);
			ps.setTimestamp(2, ts);
			ps.setTimestamp(3,ts);
			ps.executeUpdate();
		}catch(SQLException e){
			reporter.reportError(this,e);
		}
	}
}
