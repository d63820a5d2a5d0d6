/*
 * Checks that rows inserted through a batched prepared INSERT and through a batched call to a
 * stored procedure doing the same INSERT both reach one table. It only runs when the connection's
 * type code is 'S'. It recreates the procedure, queues max parameter sets on each statement and
 * executes both batches. It then counts the table's rows and expects twice max, passing any SQL
 * error to the reporter.
 */
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class BatchStoredProcTest extends TestBase {
    public BatchStoredProcTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        // Any other type code ends the test before the table is created and without reporting
        // anything.
        if (con.getDbTypeCode() != 'S') {
            return;
        }

        createTable(con, getTableName(), "(FLD1 char(32), FLD2 CHAR(128), FLD3 char(128), FLD4 char(128), FLD5 char(128))");

        String x = "Value";

        try {
            String proc = "CREATE PROCEDURE BatchStoredProc " +
                          "@f1 Varchar(128), @f2 Varchar(128), @f3 Varchar(128), @f4 Varchar(128), @f5 varchar(128) " +
                          "AS " + "DECLARE @x Varchar(128) " + "BEGIN " +
                          "INSERT " + getTableName() +
                          " (FLD1,FLD2,FLD3,FLD4,FLD5) Values " +
                          "(@f1, @f2, @f3, @f4, @f5) " +
                          "END";

            int max = 3;

            CallableStatement cs;
            PreparedStatement ps;

            Statement stmt = con.connection.createStatement();
            // Dropping first lets the CREATE succeed whether or not the procedure already exists;
            // the error raised when it is absent is ignored.
            try {
                stmt.executeUpdate("DROP PROCEDURE BatchStoredProc");
            } catch (SQLException ex) {
            }
            stmt.executeUpdate(proc);

            String insert = "INSERT INTO " + getTableName() + " (FLD1, FLD2, FLD3, FLD4, FLD5) VALUES (?, ?, ?, ?, ?)";
            ps = con.connection.prepareStatement(insert);

            x = "Insert:";

            for (int i = 0; i < max; i++) {
                // x grows by "_x" on each pass, so pass 0 binds "fld2:Insert:_x" and pass 2 binds
                // "fld2:Insert:_x_x_x", while FLD1 gets "fld1:0" through "fld1:2".
                x = x + "_x";

                ps.setString(1, "fld1:" + i);
                ps.setString(2, "fld2:" + x);
                ps.setString(3, "fld3:" + x);
                ps.setString(4, "fld4:" + x);
                ps.setString(5, "fld5:" + x);
                ps.addBatch();
            } // end of for loop

            int[] count = ps.executeBatch();

            cs = con.connection.prepareCall("{call BatchStoredProc(?, ?, ?, ?, ?)}");

            x = "StorProc";

            for (int i = 0; i < max; i++) {
                x = x + "_x";

                cs.setString(1, "fld1:" + i);
                cs.setString(2, "fld2:" + x);
                cs.setString(3, "fld3:" + x);
                cs.setString(4, "fld4:" + x);
                cs.setString(5, "fld5:" + x);
                cs.addBatch();
            } // end of for loop

            count = cs.executeBatch();

            ResultSet rs = stmt.executeQuery("SELECT * FROM " + getTableName());

            int rows = 0;

            while (rs.next()) {
                rows++;
            }

            // Each batch adds max rows, so with max = 3 the table should hold 6.
            if (rows != 2 * max) {
                reporter.reportFailure(this, "Wrong row count" + ":" +

                           rows);
            }
        } catch (SQLException ex) {
            reporter.reportException(this, ex);
        }
    }
}
