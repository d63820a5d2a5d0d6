/**
 * Inserts 99 DATETIME values one hour apart around local midnight of 1 January 1970. It then reads
 * them back in sorted order, checks each against the expected hour, and stops at the first
 * mismatch.
 */
class DateTimeTest extends TestBase {
	public DateTimeTest(TestLogger logWriter) {
		super(logWriter);
	}

	public void runTest(DbConnection dbc) {
		try {
			createTable(dbc, getTableName(), "(COL1 " + "DATETIME)");

			java.sql.PreparedStatement pstmt= dbc.connection.prepareStatement("INSERT INTO " + getTableName() + " (COL1) VALUES (?)");

			// This deprecated constructor counts the year from 1900 and the month from 0, so the
			// value is local midnight on 1 January 1970.
			java.sql.Timestamp initTs= new java.sql.Timestamp(70/*year*/, 0/*month*/, 1/*day*/, 0, 0, 0/*seconds*/,
					0/*nanoseconds*/);

			long timeStep= 3600000/*milliseconds*/;

			// The insert loop runs tsIx from -49 to 49 inclusive, which gives 99 rows; tsIx *
			// timeStep is computed as a long, so tsIx = -49 lands 49 hours before the base.
			int dateCount= 49;

			// insert time stamps prior to and after the base time
			for (int tsIx= -dateCount; tsIx < dateCount + 1; tsIx++) {
				java.sql.Timestamp ts= new java.sql.Timestamp(initTs.getTime() + (tsIx * timeStep));
				pstmt.setTimestamp(1, ts);

				pstmt.executeUpdate();
			}

			String selectSql= "SELECT COL1 FROM " + getTableName() + " ORDER BY COL1";
			java.sql.ResultSet rset= dbc.connection.createStatement().executeQuery(selectSql);

			// The expected value starts at the earliest inserted value, which matches the ORDER
			// BY, and each row read moves it forward by one hour.
			long expectTime= initTs.getTime() - (dateCount * timeStep);

			int tsIx= 0;
			while (rset.next()) {
				java.sql.Timestamp expect= new java.sql.Timestamp(expectTime);

				java.sql.Timestamp actual= rset.getTimestamp(1);

				if (!actual.equals(expect)) {
					reporter.reportFailure(this, "bad time expect:" + expect + " got:" + actual + " loop:" + tsIx);
					break;
				}
				tsIx++;
				expectTime= expectTime + timeStep;
			}

		}
		catch (java.sql.SQLException e) {
			reporter.reportError(this, e);
		}

	}
}
