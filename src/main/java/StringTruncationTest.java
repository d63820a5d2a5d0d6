/*
 * Inserts the five-character value ABCDE into a CHAR(4) column and expects an SQLException whose
 * message contains "truncated". A normal return from execute is reported as a failure, and any
 * other SQLException is reported as an exception.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

class StringTruncationTest extends TestBase {
    public StringTruncationTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        createTable(con, getTableName(), "(COL1 CHAR(4))");

        try {
            PreparedStatement pstmt;

            String insert = "INSERT INTO " + getTableName() + " (COL1) VALUES (?)";
            pstmt = con.connection.prepareStatement(insert);
            pstmt.setString(1, "ABCDE");
            pstmt.execute();

            reporter.reportFailure(this, "No Truncation exception generated");
        } catch (java.sql.SQLException e2) {
            if (-1 != e2.getMessage().indexOf("truncated")) {
                return;
            }

            reporter.reportException(this, e2);
        }
    }
}
