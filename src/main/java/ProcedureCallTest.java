/*
 * Recreates a stored procedure named after the test table that takes an int and a varchar(30) and
 * only copies the int into a local variable. It then calls the procedure through the JDBC escape
 * syntax with 10 and ABC; only an SQLException signals failure.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test calling a procedure with input parameters.
 */
class ProcedureCallTest extends TestBase {
	public ProcedureCallTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		try {
			Statement stmt = context.connection.createStatement();
			try {
				// Dropping first lets reruns succeed; the error raised when no procedure exists is
				// ignored.
				stmt.executeUpdate("DROP PROCEDURE " + getTableName());
			} catch (SQLException E) {
			}
			stmt.executeUpdate("CREATE PROCEDURE " + getTableName() + " " + "@p1 int, @p2 varchar(30) " + "AS "
					+ "BEGIN declare @p3 int set @p3 = @p1 end");
			PreparedStatement prepareCall = context.connection.prepareCall("{CALL " + getTableName() + "(?,?)}");
			prepareCall.setInt(1, 10);
			prepareCall.setString(2, "ABC");
			prepareCall.executeUpdate();
		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}
}
