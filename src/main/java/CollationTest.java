/*
 * Inserts a string of eight consecutive non-ASCII characters into a CHAR(8) column declared with
 * an explicit collation, reads it back with a plain SELECT, and reports a failure if the value
 * read back differs from the one inserted.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class CollationTest extends TestBase {
    public CollationTest(TestLogger log, String id) {
        super(log, null, id);
    }

    public void runTest(DbConnection conn) {
        int i;
        try {
            Statement st = conn.connection.createStatement();
            try {
                st.executeUpdate("DROP TABLE " + getTableName());
            } catch (SQLException e) {
                // ignore if the table does not exist
            }

            try {
                // If the collation or the CREATE itself is rejected, the test returns quietly and
                // reports neither a failure nor an error.
                st.executeUpdate("CREATE TABLE " + getTableName() + " (COL1 CHAR(8) COLLATE SQL_Latin1_General_CP1253_CI_AI)");
            } catch (SQLException e) {
                return;
            }

            // Try some Greek
            String s = "";
            int start = 945;
            for (i = 0; i < 8; i++) {
                // Builds code points 945 through 952, exactly eight characters, so the CHAR(8)
                // value needs no padding and the equals check compares like with like.
                s += (char) (start + i);
            }

            PreparedStatement pst = conn.connection.prepareStatement("INSERT INTO " + getTableName() + " VALUES (?)");
            pst.setString(1, s);
            pst.executeUpdate();

            ResultSet rs = st.executeQuery("SELECT * FROM " + getTableName());
            rs.next();

            if (!rs.getString(1).equals(s)) {
                reporter.reportFailure(this, "Strings different");
            }
        } catch (SQLException e) {
            reporter.reportError(this, e);
        }
    }

}
