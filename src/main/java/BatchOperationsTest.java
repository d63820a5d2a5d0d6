/*
 * Checks batched inserts on a fresh BatchOperations table. It queues numRows INSERT statements on
 * one Statement and runs them with executeBatch, expecting one update count per statement, each
 * equal to 1. A second statement reads the table back and requires KEY1 to run 0, 1, 2… in row
 * order, with the row count matching numRows. Any SQLException goes to the reporter as an error.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test batch execution of insert statements.
 */
class BatchOperationsTest extends TestBase {
	public BatchOperationsTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		createTable(context, "BatchOperations", "(KEY1 INTEGER, FLD1 CHAR(50))");
		int numRows = 1;
		try {
			Statement stmt = context.connection.createStatement();
			for (int r = 0; r < numRows; r++) {
				stmt.addBatch("INSERT INTO BATCHOPERATIONS (KEY1) VALUES (" + r + ")");
			}
			int[] resAr = stmt.executeBatch();
			if (resAr.length != numRows)
				reporter.reportFailure(this, "Result array wrong size " + resAr.length);
			for (int r = 0; r < numRows; r++) {
				if (resAr[r] != 1) {
					reporter.reportFailure(this, "Result value wrong size " + resAr[r]);
					// Stops after the first bad count so a wrong batch reports once.
					break;
				}
			}
			stmt.close();
			stmt = context.connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM BATCHOPERATIONS");
			int nRow = 0;
			while (rs.next()) {
				int i = rs.getInt("KEY1");
				if (i != nRow) {
					reporter.reportFailure(this, "Wrong value " + i + " at row " + nRow);
					break;
				}
				nRow++;
			}
			if (numRows != nRow)
				reporter.reportFailure(this, "Wrong number of resultset rows " + nRow);
		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}
}
