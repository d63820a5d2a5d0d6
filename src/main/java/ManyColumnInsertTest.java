/*
 * Builds a 50-column integer table and a matching INSERT with one placeholder per column. It then
 * inserts 4000 rows, each column holding the row number; an SQLException is reported and its stack
 * trace printed.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Test inserts into table with many columns.
 */
class ManyColumnInsertTest extends TestBase {
	public ManyColumnInsertTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		try {
			String sql = "";
			String col = "";
			int numFld = 50;
			// Separators go only between items: with numFld 3 this gives COL0 int,COL1 int,COL2
			// int and ?,?,?.
			for (int i = 0; i < numFld; i++) {
				col += "COL" + i + " int";
				if (i < numFld - 1)
					col += ",";
				sql += "?";
				if (i < numFld - 1)
					sql += ",";
			}

			createTable(context, getTableName(), "(" + col + ")");

			PreparedStatement ps = context.connection
					.prepareStatement("INSERT INTO " + getTableName() + " VALUES (" + sql + ")");
			for (int row = 0; row < 4000; row++) {
				for (int fld = 0; fld < numFld; fld++) {
					ps.setInt(fld + 1, row);
				}
				ps.executeUpdate();
			}
			
		} catch (SQLException E) {
			reporter.reportError(this, E);
			E.printStackTrace();
		}
	}
}
