/*
 * Calls two metadata queries, the SQL state type and the JDBC minor version, and reports a failure
 * carrying the exception message if either one throws.
 */
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

class DatabaseMetaDataStateTest extends TestBase {
    public DatabaseMetaDataStateTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        try {
            DatabaseMetaData md = con.connection.getMetaData();

            int type = md.getSQLStateType();
            int version = md.getJDBCMinorVersion();
        } catch (java.sql.SQLException e2) {
            reporter.reportFailure(this, e2.getMessage());
        }
    }
}
