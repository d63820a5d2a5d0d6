/*
 * Inserts a 100000-byte value into three large-value columns in turn: IMAGE as bytes, and TEXT and
 * NTEXT as strings. It reads each value back to check its length and, for the first two, its
 * content. Each pass empties the table first, so the SELECT sees only the row just written. Table
 * creation errors are reported but do not stop the test, while any exception during the passes
 * ends it with a failure prefixed SELECT.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

class LargeValueInsertTest extends TestBase {
    public LargeValueInsertTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        Statement stmt = null;

        int len;

        String columnName = "";

        ResultSet rs = null;

        PreparedStatement ps = null;

        try {
            createTable(con, getTableName(), "(FINT INTEGER, FIMAGE IMAGE, FTEXT TEXT, FNTEXT NTEXT)");
        } catch (Exception ex) {
            reporter.reportFailure(this, ex.toString());
        }

        try {
            int loop = 3;

            for (int d = 0; d < loop; d++) {
                stmt = con.connection.createStatement();
                stmt.executeUpdate("DELETE FROM " + getTableName());

                int length = 100000;
                byte[] image = new byte[length];

                for (int i = 0; i < length; i++) {
                    // The value cycles through 'A' to 'Z', so byte i is 'A' + i % 26; for example,
                    // i = 27 gives 'B'.
                    image[i] = (byte)('A' + (i % 26));
                }

                if (d == 0) {
                    columnName = "FIMAGE";
                }

                if (d == 1) {
                    columnName = "FTEXT";
                }

                if (d == 2) {
                    columnName = "FNTEXT";
                }

                String insert = "INSERT INTO " + getTableName() + " (FINT, " + columnName + ") VALUES (?,?)";

                ps = con.connection.prepareStatement(insert);
                ps.setInt(1, 1);

                if (d == 0) {
                    ps.setBytes(2, image);
                } else {
                    // TEXT and NTEXT receive the same letters as a String built from the byte
                    // array.
                    ps.setString(2, new String(image));
                }

                int updateCount = ps.executeUpdate();

                stmt = con.connection.createStatement();

                String select = "SELECT " + columnName + " FROM " + getTableName();

                rs = stmt.executeQuery(select);

                int rows = 0;
                // A fetch size of 1 asks the driver to bring rows one at a time.
                rs.setFetchSize(1);

                while (rs.next()) {
                    rows++;

                    byte[] foundImage = rs.getBytes(columnName);
                    len = foundImage.length;

                    if (d == 2) {
                        // For NTEXT the check counts two bytes per character, so 200000 returned
                        // bytes match the 100000-character value.
                        len = len / 2;
                    }

                    if (image.length != len) {
                        reporter.reportFailure(this, "Wrong length" + ":" +

                                   len + " " + image.length);
                    }

                    // Verify single byte data ...

                    if (d != 2) {
                        // Stops at the first wrong byte, so a bad value produces one failure
                        // rather than one per offset.
                        for (int i = 0; i < length; i++) {
                            byte test = (byte)('A' + (i % 26));

                            if (foundImage[i] != test) {
                                reporter.reportFailure(this, "Offset" + ":" +

                                           i + " wrong byte value:" + foundImage[i] + " " + test);
                                break;
                            }
                        }
                    } // single byte check
                }
            } // for all the different types
        } catch (Exception e2) {
            reporter.reportFailure(this, "SELECT" + ":" +

                       e2.toString());
        }
    }
}
