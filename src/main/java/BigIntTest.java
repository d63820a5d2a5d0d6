/**
 * Stores one 19-digit value in a BIGINT column through a prepared statement, then reads every row
 * back with getLong and reports a failure for any value that differs; an SQLException is reported
 * as an error.
 */
class BigIntTest extends TestBase {
	public BigIntTest(TestLogger logWriter) {
		super(logWriter);
	}

	public void runTest(DbConnection dbc) {
		try {
			// Only COL1 is written, so the other three columns get no values; if the table cannot
			// be created the test returns without reporting anything.
			if (!createTable(dbc, getTableName(), "(COL1 " + "BIGINT"   + ", col2 int, col3 numeric(3,2), col4 decimal(3,2))")) {

				return;
			}

			java.sql.PreparedStatement pstmt= dbc.connection.prepareStatement("INSERT INTO " + getTableName() + " (COL1) VALUES (?)");

			String testValString= "1122334455667788991";
			long bigVal= new Long(testValString).longValue();

			pstmt.setLong(1, bigVal);

			pstmt.executeUpdate();

			String selectSql= "SELECT * FROM " + getTableName();

			java.sql.ResultSet rset= dbc.connection.createStatement().executeQuery(selectSql);

			while (rset.next()) {
				long gotVal= rset.getLong(1);

				if (gotVal != bigVal) {
					reporter.reportFailure(this, "wrong bigint Got:" + gotVal + " exp:" + bigVal);
				}

			}

		}
		catch (java.sql.SQLException e) {
			reporter.reportError(this, e);
		}
	}
}
