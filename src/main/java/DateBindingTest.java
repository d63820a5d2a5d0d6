/*
 * Checks that date and timestamp values survive a round trip through the database. A row with
 * FLDInt 0 binds the current date, time and timestamp as typed values. A row with FLDInt 1 binds
 * only the date, as a string whose format depends on the database type code. Reading back ordered
 * by FLDInt lets the loop counter identify each row, and mismatches, a wrong row count or any
 * SQLException go to the reporter.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class DateBindingTest extends TestBase
	{
	public DateBindingTest(TestLogger r) { super(r); }

	@Override
	public void runTest(DbConnection c)
		{
		createTable(c, getTableName(), "(FLDDate "+c.getDateTimeTypeName()+", FLDTime "+c.getDateTimeType()+", FLDTimestamp "+c.getTimestampType()+", FLDInt INTEGER)");
		try
    	{
		String insertStmt = "INSERT INTO "+getTableName()+" (FLDDate, FLDTime, FLDTimestamp, FLDInt) VALUES (?,?,?,?)";	
		PreparedStatement ppt = c.connection.prepareStatement(insertStmt);
		
		java.sql.Date d = new java.sql.Date(System.currentTimeMillis());
		java.sql.Time t = new java.sql.Time(System.currentTimeMillis());
		java.sql.Timestamp dt = new java.sql.Timestamp(System.currentTimeMillis());
		int maxTimes = 1;
		for (int i=0;i<maxTimes;i++)
			{
			ppt.setDate(1, d);
			ppt.setTime(2, t);
			ppt.setTimestamp(3, dt);
			ppt.setInt(4, 0);
			int dateType = java.sql.Types.TIMESTAMP;
			ppt.executeUpdate();
			}
			
		insertStmt = "INSERT INTO "+getTableName()+" (FLDDate, FLDInt) VALUES (?,?)";	
		ppt = c.connection.prepareStatement(insertStmt);
		String msDate = "";
		// Type code 'O' gets a day-month-year text, and every other code gets the yyyy-mm-dd form.
		if (c.getDbTypeCode() == 'O')
			msDate = "31-JAN-00";
		else
			msDate = "2000-11-28";    

		for (int i=0;i<maxTimes;i++)
			{
			ppt.setString(1, msDate);
			ppt.setInt(2, 1);
			ppt.executeUpdate();
			}
    	
		PreparedStatement ps = c.connection.prepareStatement("SELECT FLDDate,FLDTime,FLDTimestamp, FLDInt FROM "+getTableName()+" ORDER BY FLDInt");
		
		ResultSet rs = ps.executeQuery();
		int i = 0;
		while (rs.next())
			{
			if (i==0)
				{
				String gotDate = rs.getDate("FLDDate").toString();
				String expectDate = d.toString();
				if (!gotDate.equals(expectDate)) 
					{
					reporter.reportFailure(this,"Bad date value: Got:"+gotDate+" Expect:"+expectDate+" loop:"+i);
					}
					
				// The first 19 characters, such as 2000-11-28 10:15:30, compare through whole
				// seconds and drop the fractional part.
				String gotTimestamp = rs.getTimestamp("FLDTimestamp").toString().substring(0,19);
				String expectTimestamp = dt.toString().substring(0,19);
				if (!gotTimestamp.equals(expectTimestamp)) 
					{
					reporter.reportFailure(this,"Bad timestamp value: Got:"+gotTimestamp+" Expect:"+expectTimestamp+" loop:"+i);
					}
				}
			
			if (i==1)
				{
				// Only the yyyy-mm-dd form is checked: its 10 characters must match the first 10
				// of the returned text.
				if (c.getDbTypeCode() != 'O')
					{
					String gotDate = rs.getString("FLDDate").substring(0,10);
					String expectDate = msDate; 
					if (!gotDate.equals(expectDate)) 
						{
						reporter.reportFailure(this,"Bad string date value:"+gotDate+" "+expectDate+" loop:"+i);
						}
					}
				}
			i++;
			}
		// Each insert loop adds maxTimes rows, so with maxTimes at 1 exactly two rows are
		// expected.
		if (i != 2) reporter.reportFailure(this,"Result wrong row count:"+i);
    	}
		catch (SQLException s1) { reporter.reportError(this, s1); }
		}
	}
