/*
 * Fills a table with 100 rows, then in five cycles opens two connections from a pooling data
 * source and counts the rows each query returns. After each cycle it checks the pool's
 * logical-open, physical and in-use counters, read by name through getIntProperty. From cycle 1
 * on, the first connection of each cycle is left open. Each cycle ends with closeAllConnections,
 * and after the last cycle no physical connections are expected. The log writer is switched
 * between null and standard output along the way.
 */
import java.io.PrintWriter;

class PooledConnectionTest extends TestBase {
	public PooledConnectionTest(TestLogger logWriter) {
		super(logWriter);
	}

	public void runTest(DbConnection dbc) {

		int rowCount = 100;

		int maxOpenCount = 2;

		int logicalOpenness = 0;

		javax.sql.PooledConnection[] pc = null;

		createTable(dbc, getTableName(), "(COL1 INT, COL2 CHAR(32))");

		try {
			java.sql.Statement stmt = dbc.connection.createStatement();
			for (int ix = 0; ix < rowCount; ix++) {
				stmt.executeUpdate("INSERT INTO " + getTableName() + " VALUES (1,'a')");
			}

			final javax.sql.DataSource ds =
					dbc.createDataSource(this, dbc.poolingDataSourceName);

			ds.setLogWriter(new PrintWriter(System.out));

			int cycleCount = 5;

			java.sql.Connection[] conns = new java.sql.Connection[maxOpenCount];

			for (int cycleIx = 0; cycleIx < cycleCount; cycleIx++) {
				for (int connIx = 0; connIx < maxOpenCount; connIx++) {
					conns[connIx] = ds.getConnection();
					stmt = conns[connIx].createStatement();

					String selectSql = "SELECT * FROM " + getTableName();

					java.sql.ResultSet rset = stmt.executeQuery(selectSql);

					if (cycleIx % 2 == 0) {
						// Even cycles clear the log writer after the first query and odd cycles
						// set it again, so the pool runs both with and without logging.
						ds.setLogWriter(null);
					}
					else {
						ds.setLogWriter(new PrintWriter(System.out));
					}

					int actualRowCount = 0;
					while (rset.next()) {
						actualRowCount++;
					}

					// in the first cycle close all, later keep the first connection open
					if ((cycleIx == 0) || (connIx > 0)) {
						conns[connIx].close();
					}

					if (actualRowCount != rowCount) {
						reporter.reportFailure(this, "Wrong row count:" + actualRowCount);
						// A wrong count ends this cycle's connection loop, but the counter checks
						// below still run.
						break;
					}

				}

				int thisOpenness;

				thisOpenness =
						getIntProperty(ds, "getLogicalOpennedCount");
				// Logical opens add up across cycles: after cycle 2 the expected count is 3 × 2 =
				// 6.
				if (thisOpenness != ((cycleIx + 1) * maxOpenCount)) {
					reporter.reportFailure(this, "Wrong getLogicalOpennedCount:" +
							thisOpenness);
				}

				int expectPooledOpenness = 1;

				// From cycleIx 1 on, conns[0] is still open when the second connection is requested,
				// so two physical connections and one in use are expected. Cycle 0 expects one and
				// none in use.
				if (cycleIx > 0) {
					expectPooledOpenness = 2;
				}
				thisOpenness =
						getIntProperty(ds, "getConnectionCount");
				if (thisOpenness != expectPooledOpenness) {
					reporter.reportFailure(this, "Wrong getConnectionCount:" +
							thisOpenness + " expect:" + expectPooledOpenness);
				}

				int expectPooledUsage = 0;

				if (cycleIx > 0) {
					expectPooledUsage = 1;
				}
				thisOpenness =
						getIntProperty(ds, "getUsedConnectionCount");
				if (thisOpenness != expectPooledUsage) {
					reporter.reportFailure(this, "getUsedConnectionCount:" +
							thisOpenness + " expect:" + expectPooledUsage + " mode:" + cycleIx);
				}

				// This is called through the same by-name helper, and its return value is not
				// used.
				getIntProperty(ds, "closeAllConnections");

			}
			int thisOpenness =
					getIntProperty(ds, "getConnectionCount");
			if (thisOpenness != 0) {

				reporter.reportFailure(this, "Wrong getConnectionCount:" + thisOpenness);
			}
		}
		catch (java.sql.SQLException e) {
			reporter.reportError(this, e);
		}

	}
}
