/**
 * Inserts 300 rows whose two columns hold 0 to 299 as a number and as text. For seven limits it
 * queries the rows with COL1 below the limit in order, checks that both columns run 0, 1, 2 and so
 * on, and checks that exactly limit rows come back.
 */
class ResultSetRangeTest extends TestBase {
	public ResultSetRangeTest(TestLogger logWriter, String testTableName) {
		super(logWriter, testTableName);
	}

	public void runTest(DbConnection dbc) {

		createTable(dbc, getTableName(), "(COl1 INT , COL2 VARCHAR(32) )");

		try {
			java.sql.Statement stmt = dbc.connection.createStatement();

			int maxVals = 300;

			for (int valIx = 0; valIx < maxVals; valIx++) {
				stmt.executeUpdate("INSERT INTO "
						+ getTableName()
						+ " VALUES ("
						+ valIx
						+ ", '"
						+ valIx
						+ "')");

			}

			// test retrieval using a range of values in the where clause 

			for (int cycleIx = 0; cycleIx < 7; cycleIx++) {

				// The limits 0, 1, 50, 99, 100, 101 and 300 cover an empty result, a single row,
				// values on both sides of 100 and the whole table.
				int maxVal = 0;

				if (cycleIx == 0) {
					maxVal = 0;
				}
				if (cycleIx == 1) {
					maxVal = 1;
				}
				if (cycleIx == 2) {
					maxVal = 50;
				}
				if (cycleIx == 3) {
					maxVal = 99;
				}
				if (cycleIx == 4) {
					maxVal = 100;
				}

				if (cycleIx == 5) {
					maxVal = 101;
				}
				if (cycleIx == 6) {
					maxVal = maxVals;
				}

				java.sql.ResultSet rset = stmt.executeQuery("SELECT * FROM " + getTableName() + " WHERE COL1 < " + maxVal + " ORDER BY COL1");

				int expectVal = 0;

				while (rset.next()) {

					int val1 = rset.getInt("COL1");

					String errString;

					if (val1 != expectVal) {
						errString = "Val1 Error:" + val1 + ", expect:" + expectVal;
						reporter.reportFailure(this, errString);
						break; // break while
					}

					String expectString = "" + expectVal;

					String val2 = rset.getString(2);

					if (!val2.equals(expectString)) {

						errString = "Val2 Error:" + val2 + ", expect:" + expectString;

						reporter.reportFailure(this, errString);
						break; // break while
					}

					expectVal++;

				}

				// expectVal counts the rows matched, so limit 101 gives 101 from rows 0 to 100;
				// with limit 0 no row is read and 0 matches.
				if (expectVal != maxVal) {
					String errString;
					errString = "wrong found count:" + expectVal + ", expect:" + maxVal;
					reporter.reportFailure(this, errString);
				}

			}

		}
		catch (java.sql.SQLException e) {
			reporter.reportFailure(this, e.getMessage());
		}
	}
}
