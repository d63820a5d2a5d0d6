/*
 * Inserts one row through an updatable scrollable result set, holding a fixed date and the current
 * time in two columns of the connection's date-time type. It then reopens the table and compares
 * the stored date by year, month and day, and the timestamp with sub-second parts cleared.
 */
import java.sql.ResultSet;

class DateTimestampTest extends TestBase {
	public DateTimestampTest(TestLogger logWriter) {
		super(logWriter);
	}

	public void runTest(DbConnection dbc) {

createTable(dbc, getTableName(),
	 "(FLD1 int primary key, Fld_Date "+dbc.getDateTimeType()+
	 ", Fld_Timestamp "+dbc.getDateTimeType()+")");

		try {
			java.sql.PreparedStatement updateStatement= dbc.connection.prepareStatement("SELECT * FROM " + 
					getTableName(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

				java.sql.ResultSet ursset= updateStatement.executeQuery();

				// Years count from 1900 and months from 0, so this is 11 April 1999.
				java.sql.Date testDate= new java.sql.Date(99 /*years since 1900*/, 3 /*month*/, 11 /*day*/);

				java.sql.Timestamp testTimestamp= new java.sql.Timestamp(System.currentTimeMillis());

				String testDateString= testTimestamp.toString();

				ursset.moveToInsertRow();
				ursset.updateInt(1, 1);
				ursset.updateDate(2, testDate);

				// Nanos are cleared before storing and again on the value read back, so a column
				// that keeps fewer fractional digits does not fail the equality check.
				testTimestamp.setNanos(0);

				ursset.updateTimestamp(3, testTimestamp);
				ursset.insertRow();
				ursset.close();
				updateStatement.close();

				ursset= dbc.connection.prepareStatement("SELECT * FROM " + 
					getTableName(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery();

				// Primary key 1 is the only row this test inserts, so the first row is the one
				// just written.
				ursset.first();

				java.sql.Date date1= ursset.getDate(2);

				int dY= date1.getYear();

				// Only the calendar fields are compared, so any time part that the date column
				// returns is ignored.
				if (date1.getYear() != testDate.getYear() || date1.getMonth() != testDate.getMonth() || date1.getDate() != testDate.getDate()) {
					reporter.reportFailure(this,
							"Dates different:" + testDate.toString() + " and " + date1.toString());

				}

				java.sql.Timestamp ts2= ursset.getTimestamp(3);

				ts2.setNanos(0);

				if (!ts2.equals(testTimestamp)) {
					reporter.reportFailure(this,
							"Timestamps different Expect:" + testTimestamp.toString()
							+ " and got:" + ts2.toString());

				}
		}
		catch (java.sql.SQLException e) {
			reporter.reportError(this, e);
		}
	}
}
