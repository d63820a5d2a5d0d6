/*
 * Builds a procedure that inserts its parameter three times, sets F1 to 100 on every row and
 * returns the parameter, then calls it twice through the {?=call ...} escape. The first call walks
 * the update counts, expecting 1 for each insert and 3 for the update. The second call checks the
 * return value and that no result set comes first. The table should end with six rows.
 */
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class StoredProcReturnValueTest extends TestBase {
    public StoredProcReturnValueTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        try {
            createTable(con, getTableName(), "(F1 INT, F2 INT, F3 INT)");

            CallableStatement cs;

            Statement stmt = con.connection.createStatement();
            try {
                stmt.executeUpdate("DROP PROCEDURE SP_" + getTableName());
            } catch (SQLException ex) {
            }

            int returnResult = 20;

            int rowCount = 3;

            String proc = "Create procedure " + "SP_" + getTableName() + " @p1 int as ";

            for (int i = 0; i < rowCount; i++) {
                proc += "\n" +
                        "insert into " + getTableName() +
                        " (F1) " +
                        "values (@p1) ";
            }

            proc += "\n" +
                    "update " + getTableName() +
                    " set F1 = 100 " +
                    "return @p1 ";

            stmt.executeUpdate(proc);

            // The leading ? is the procedure's return value, registered as INTEGER, so the single
            // input is parameter 2.
            cs = con.connection.prepareCall("{?=call SP_" + getTableName() + "(?)}");

            cs.registerOutParameter(1, Types.INTEGER);

            cs.setInt(2, returnResult);
            int uc = cs.executeUpdate();

            int loop = 0;

            // Walk through every update count produced by the procedure
            while (true) {
                uc = cs.getUpdateCount();

                // A negative update count with no result set means the results are used up.
                if ((uc < 0) && (null == cs.getResultSet())) {
                    break;
                }

                if (loop < rowCount) {
                    if (1 != uc)
                        reporter.reportFailure(this, "Wrong insert row count" + ":" +

                                   uc + " loop:" + loop);
                }

                if (loop == rowCount) {
                    // The fourth result is the update, which the code expects to report the three
                    // inserted rows.
                    if (3 != uc)
                        reporter.reportFailure(this, "Wrong update row count" + ":" +

                                   uc + " loop:" + loop);
                }

                // This is the JDBC end-of-results condition: no further result set and an update
                // count of -1.
                if (!cs.getMoreResults() && (-1 == cs.getUpdateCount())) {
                    break;
                }

                loop++;
            }

            boolean hasResultSet = cs.execute();

            if (hasResultSet) {
                reporter.reportFailure(this, "Should be no result set");
            }

            // The return value is read after execute, and it should echo the input of 20.
            int ret = cs.getInt(1);

            if (ret != returnResult) {
                reporter.reportFailure(this, "Wrong return value" + ":" +

                           ret + " " + returnResult);
            }

            ResultSet result = stmt.executeQuery("select count(*) from " + getTableName());
            result.next();
            int rows = result.getInt(1);
            // Each of the two executions inserts rowCount rows, so 3 inserts times 2 calls gives
            // 6.
            if (rows != rowCount * 2) {
                reporter.reportFailure(this, "Wrong row count" + ":" +

                           rows);
            }
        } catch (SQLException ex) {
            reporter.reportException(this, ex);
        }
    }
}
