/*
 * Fills a table with ten rows and recreates a procedure whose body runs the same SELECT twice. It
 * executes the procedure through a prepared EXEC and expects two result sets of ten rows each. A
 * wrong count or a missing second set reports a failure and returns at once, and SQL errors go to
 * the reporter.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*****************************************************************************
 *
 * Message:   Return multiple resultsets from a stored procedure
 *
 ****************************************************************************/
class MultipleResultSetsProcTest extends TestBase {
    public MultipleResultSetsProcTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        createTable(con, getTableName(), "(COL0 int)");
        try {
            int rows = 10;

            Statement stmt = con.connection.createStatement();
            for (int i = 0; i < rows; i++) {
                stmt.executeUpdate("INSERT INTO " + getTableName() + " VALUES (" + i + ")");
            }

            try {
                // The DROP lets the CREATE succeed whether or not the procedure already exists;
                // its error is ignored.
                stmt.executeUpdate("DROP PROCEDURE " + getTableName() + "_PROC1");
            } catch (SQLException e) { }
            stmt.executeUpdate("CREATE PROCEDURE " + getTableName() + "_PROC1 " +
                               "  AS BEGIN " +
                               " SELECT * FROM " + getTableName() +
                               " SELECT * FROM " + getTableName() +
                               " END");

            PreparedStatement ps = con.connection.prepareStatement("EXEC " + getTableName() + "_PROC1 ");

            ResultSet rs1 = ps.executeQuery();
            int count = 0;

            while (rs1.next()) {
                count++;
            }

            if (count != rows) {
                reporter.reportFailure(this, "Wrong row count:" + count);
                return;
            }

            rs1.close();

            // getMoreResults moves to the next result and returns true only when that result is a
            // result set, so false means the second SELECT's output did not arrive.
            if (!ps.getMoreResults()) {
                reporter.reportFailure(this, "Missing 2nd result set");
                return;
            }

            ResultSet rs2 = ps.getResultSet();

            count = 0;

            while (rs2.next()) {
                count++;
            }

            // rows is 10, so the second set must also hold 10 rows.
            if (count != rows) {
                reporter.reportFailure(this, "Wrong row count:" + count);
                return;
            }

            rs2.close();
        } catch (java.sql.SQLException e) {
            reporter.reportException(this, e);
        }
    }
}
