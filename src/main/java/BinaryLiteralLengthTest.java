/*
 * Asks the connection metadata for the maximum binary literal length and passes as long as that
 * call completes; an SQLException is sent to the reporter.
 */
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

class BinaryLiteralLengthTest extends TestBase {
    public BinaryLiteralLengthTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        try {
            int max;

            DatabaseMetaData dm = con.connection.getMetaData();
            max = dm.getMaxBinaryLiteralLength();
        } catch (java.sql.SQLException e2) {
            reporter.reportException(this, e2);
        }
    }
}
