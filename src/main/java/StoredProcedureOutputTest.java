/*
 * Runs the same call twice against a procedure with three OUTPUT parameters that echoes them back
 * and then selects every row of a helper table T plus the table name. That table holds ten rows on
 * the first pass and none on the second. Each pass recreates the table and procedure, binds 10, a
 * padded string and today's date, and checks that the int and string outputs come back unchanged.
 * The outputs are thus read after both a non-empty and an empty result set.
 */
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Stored procedure tests
 */
class StoredProcedureOutputTest extends TestBase {
	public StoredProcedureOutputTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		try {
			int nRows = 10;
			int rlen = 0;
			String str = "";
			int outParameterIdx = 2;
			int outLen = 2;

			Date d = new Date(System.currentTimeMillis());
			for (int pass = 0; pass < 2; pass++) {
				Statement stmt = context.connection.createStatement();
				try {
					stmt.executeUpdate("DROP TABLE T" + getTableName());
				} catch (SQLException E) {
				}
				stmt.executeUpdate("CREATE TABLE T" + getTableName() + "(FLD1 CHAR(32))");
				if (pass == 0) {
					for (int r = 0; r < nRows; r++) {
						stmt.executeUpdate("INSERT INTO T" + getTableName() + " (FLD1) VALUES ('STRING')");
					}
				}
				try {
					stmt.executeUpdate("DROP PROCEDURE " + getTableName());
				} catch (SQLException E) {
				}
				String spSql = "CREATE PROCEDURE " + getTableName() + " ";
				spSql += "@p1 int OUTPUT, @p2 varchar(30) OUTPUT, @p3 DATETIME OUTPUT ";
				spSql += "AS ";
				spSql += "\nSELECT @p1 = @p1 SELECT @p2 = @p2 SELECT @p3 = @p3 ";
				spSql += "\nSELECT * FROM T" + getTableName();
				stmt.executeUpdate(spSql);

				ResultSet rs = null;
				CallableStatement cstmt = context.connection
						.prepareCall("{CALL " + getTableName() + "(?,?,?)}");
				int idx = 10;
				// The value is Value10 followed by two spaces, nine characters in all. The
				// comparison is exact, so lost trailing spaces fail, and both lengths are logged
				// to show that.
				str = "Value" + idx + "  ";
				cstmt.setInt(1, idx);
				cstmt.setString(2, str);
				cstmt.setDate(3, d);
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.registerOutParameter(2, Types.VARCHAR);
				cstmt.registerOutParameter(3, Types.DATE);
				cstmt.execute();
				cstmt.getResultSet();
				String out = cstmt.getString(2);
				if (!out.equals(str)) {
					reporter.reportFailure(this,
							"Wrong string value " + out + "(len:" + out.length() + "), expected " + str + "(len:"
									+ str.length() + ")");
				}
				int iv = cstmt.getInt(1);
				if (iv != idx) {
					reporter.reportFailure(this, "Wrong int value " + iv + " expect " + idx);
				}
			}

		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}
}
