/*
 * Fills stmtCount tables with loop rows each, then holds one open result set per table and reads
 * from them in alternating rounds. Each read checks that FLD1 comes back as 0, 1, 2 and so on in
 * ORDER BY order. count tracks the rows read per set and doubles as the expected next FLD1, and
 * rsEnd marks a set that ran out. A value mismatch stops reading; otherwise each set must end up
 * with exactly loop rows.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class InterleavedStatementsTest extends TestBase {
    public InterleavedStatementsTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        final int stmtCount = 1;

        final int loop = 3;

        String name;

        for (int d = 0; d < stmtCount; d++) {
            name = "Interleave" + d;
            createTable(con, name, "(FLD1 INTEGER, FLD2 CHAR(50), FLD3 char(25))");
        }

        String x = "Value";

        PreparedStatement[] ps = new PreparedStatement[stmtCount];
        Statement[] stmt = new Statement[stmtCount];
        ResultSet[] rs = new ResultSet[stmtCount];

        boolean[] rsEnd = new boolean[stmtCount];
        int[] count = new int[stmtCount];

        try {
            for (int k = 0; k < stmtCount; k++) {
                ps[k] = con.connection.prepareStatement("INSERT INTO INTERLEAVE" + k + " (FLD1, FLD2, FLD3) VALUES (?, ?, ?)");
            }

            for (int i = 0; i < loop; i++) {
                for (int k = 0; k < stmtCount; k++) {
                    ps[k].setInt(1, i);
                    ps[k].setString(2, x + i);

                    int length = 25;

                    // FLD3 is built as 'S', then 'A' up to position 23, then 'Z', giving 25
                    // characters to match the CHAR(25) column.
                    byte[] vb = new byte[length];

                    vb[0] = 'S';

                    for (int z = 1; z < length; z++) {
                        vb[z] = (byte)('A' + (z % 26));
                        vb[z] = 'A';
                    }

                    vb[length - 1] = 'Z';

                    String fld3 = new String(vb);

                    ps[k].setString(3, fld3);
                    ps[k].executeUpdate();
                }
            }

            for (int k = 0; k < stmtCount; k++) {
                ps[k].close();
            }

            // Every result set is opened before any row is read, so the sets stay open side by
            // side while the reading loop alternates between them.
            for (int k = 0; k < stmtCount; k++) {
                stmt[k] = con.connection.createStatement();
                rs[k] = stmt[k].executeQuery("SELECT FLD1, FLD2,FLD3 FROM INTERLEAVE" + k + " ORDER BY FLD1");
            }

            boolean found = false;

            while (!found) {
                boolean finished = true;

                for (int k = 0; k < stmtCount; k++) {
                    // A set drops out once it has delivered loop rows or hit its end; finished
                    // stays true only if every set is in that state.
                    if (count[k] != loop && !rsEnd[k]) {
                        finished = false;

                        // Statement k reads up to k + 1 rows per round
                        for (int l = 0; l <= k; l++) {
                            if (!rs[k].next()) {
                                rsEnd[k] = true;
                                break;
                            }

                            int cc = rs[k].getInt(1);

                            String vc = rs[k].getString(3);
                            vc.length();

                            // Rows were inserted with FLD1 = 0 to loop - 1 and selected in FLD1
                            // order, so the n-th row read must carry n; with loop = 3 the reads
                            // expect 0, 1, 2.
                            if (cc != count[k]) {
                                reporter.reportFailure(this, "Incorrect int value" + ":" +

                                           cc + " expect:" + count[k] + " stmt #:" + k +
                                           " row:" + count[k]);
                                found = true;
                                break;
                            }

                            count[k]++;
                        }
                    }
                } // for all rs

                // Reading stops once every set has delivered loop rows or ended, or at the first value
                // mismatch.
                if (finished) {
                    break;
                }
                else if (found) {
                    break;
                }
            }

            // After a mismatch the counts are not checked, since that failure is already reported;
            // otherwise a set that ended early shows a count below loop.
            if (!found) {
                // Verify rs counts
                for (int k = 0; k < stmtCount; k++) {
                    if (count[k] != loop) {
                        reporter.reportFailure(this, "Incorrect row count" + ":" +

                                   count[k] + " stmt:" + k);
                    }
                }
            }
        } catch (java.sql.SQLException e2) {
            reporter.reportException(this, e2);
        }
    }
}
