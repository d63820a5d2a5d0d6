/*
 * Times table creation, plain inserts, prepared inserts and a full read over a table of six
 * CHAR(30) and six INTEGER columns. runTest makes a one-row warm-up pass, then four passes of 80
 * rows that add their times into one shared array, and prints the nonzero slots. The SQL texts are
 * built on the first pass and kept in fields, since they do not depend on the row count.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class PerformanceTest extends TestBase
	{
	public PerformanceTest(TestLogger r) { super(r); }

	private String stringValue = "StringValue";

	@Override
	public void runTest(DbConnection c)
		{
		int maxRows = 80;
		int mainLoopTimes = 4;

		runPerformanceLoop(1, new long[8], c); // Warm-up pass; its timings are discarded
		int startMillis = c.markTime();
		long elapsedMillis[] = new long[8];
		for (int i=0;i<mainLoopTimes;i++)
			runPerformanceLoop(maxRows, elapsedMillis, c);

		c.printTiming(startMillis, "** TOTAL, Loop Count:"+mainLoopTimes);
		// runPerformanceLoop writes only slots 0 to 4, so slots 5 to 7 stay zero and are skipped.
		for (int i=0;i<8;i++)
			{
			if (elapsedMillis[i] != 0)
				{
				String type = "";
				if (i == 0) type = "Create Table:";
				if (i == 1) type = "Inserts:";
				if (i == 2) type = "Prepared Inserts:";
				if (i == 3) type = "Result Set:";
				if (i == 4) type = "Total:";
				// The labels already end in a colon, so slot 1 holding 120 prints as Inserts::120.
				System.out.print(type+":"+elapsedMillis[i]+"   ");
				}
			}
		System.out.println("");
		}

	/**
	 * The four SQL fields start null and are built once, on the warm-up call, then reused by every
	 * later pass.
	 */
	private String createTableSql;
	private String columnList;
	private String insertStatementSql;
	private String insertPreparedSql;

	public void runPerformanceLoop(int maxRows, long elapsedMillis[], DbConnection c)
		{
		Statement s = null;
		PreparedStatement ps = null;
		int textColumns = 6;
		int numberColumns = 6;
		ResultSet r = null;
		int id = 0;
		String stringData = "";

		int start = c.markTime();
		int startMaster = c.markTime();
		boolean go=true;
		if (go)
			{
			int start1 = c.markTime();
			if (createTableSql == null)
				{
				String description = "";
				for (int i=0; i<textColumns; i++)
					description += ("FCHAR"+i+" CHAR(30) NULL, ");
				for (int i=0; i<numberColumns; i++)
					{
					description += ("FINT"+i+" INTEGER NULL ");
					// Only the integer columns need a separator check, because integers always
					// follow the text columns; the text therefore ends in FINT5 INTEGER NULL with
					// no trailing comma.
					if (i<numberColumns-1) description += ", ";
					}

				createTableSql = "("+description+")";
				}
			// The table is created on every pass, not only when the SQL is first built.
			createTable(c, getTableName(), createTableSql);

			elapsedMillis[0] += c.elapsedSince(start1);
			}
		if (columnList == null)
			{
			columnList = "(";
			for (int i=0; i<textColumns; i++)
				columnList += ("FCHAR" + i + ", ");
			for (int i=0; i<numberColumns; i++)
				{
				columnList += ("FINT"+i);
				if (i<numberColumns-1) columnList += ",";
				}
			columnList += ")";
			}
		try
			{
			if (go)
				{
				int start2 = c.markTime();
				s = c.connection.createStatement();
				for (int i=0;i<maxRows;i++)
					{
					if (insertStatementSql == null)
						{
						// The values are 'STRx0' to 'STRx5' followed by 0 to 5, and this statement
						// names the PERFORMANCE table directly.
						insertStatementSql = "INSERT INTO PERFORMANCE "+columnList+" VALUES (";
						for (int j=0; j<textColumns; j++)
							insertStatementSql += ("'STRx"+j+"', ");
						for (int j=0; j<numberColumns; j++)
							{
							insertStatementSql += (""+j);
							if (j<numberColumns-1) insertStatementSql += ",";
							}
						insertStatementSql += ")";
						}
					int rc = s.executeUpdate(insertStatementSql);
					}
				s.close();
				elapsedMillis[1] += c.elapsedSince(start2);
				}
			if (go)
				{
				int start2 = c.markTime();
				if (insertPreparedSql == null)
					{
					String format = "";
					for (int i=0; i<textColumns + numberColumns; i++)
						{
						format += "? ";
						if (i<textColumns + numberColumns - 1) format += ", ";
						}

					insertPreparedSql = "INSERT INTO "+getTableName()+columnList+" VALUES ("+format+")";
					}
				ps = c.connection.prepareStatement(insertPreparedSql);

				for (int i=0;i<maxRows;i++)
					{
					int col = 1;
					// JDBC parameters start at 1: the strings fill 1 to 6, and the integers 1 to 6
					// fill 7 to 12.
					for (int j=0; j<textColumns; j++)
						ps.setString(col++, stringValue);
					for (int j=0; j<numberColumns; j++)
						ps.setInt(col++, (j+1));
					int updateCount = ps.executeUpdate();
					}
				ps.close();
				elapsedMillis[2] += c.elapsedSince(start2);
				}
			s = c.connection.createStatement();
			int start2 = c.markTime();
			r = s.executeQuery("SELECT * FROM "+getTableName());
			int rowCount = 0;
			String textValue;
			int    numberValue, col = 0;
			while (r.next())
				{
				col = 1;

				// Columns are read by position, relying on SELECT * returning them in creation
				// order.
				for (int j=0; j<textColumns; j++)
					textValue = r.getString(col++);
				for (int j=0; j<numberColumns; j++)
					numberValue = r.getInt(col++);
				rowCount++;
				}
			r.close();
			elapsedMillis[3] += c.elapsedSince(start2);
			// Slot 4 is timed from startMaster, so it includes the create step and both insert
			// phases.
			elapsedMillis[4] += c.elapsedSince(startMaster);
			}
		catch (SQLException e)
			{ reporter.reportError(this, e); }
		}
	}
