/*
 * Sets the default time zone to each available zone whose ID contains Denver and checks that
 * DATETIME values round-trip. For each fractional part from 100 to 999 it stores one literal,
 * reads it back as a Timestamp and uses that Timestamp in WHERE COL1=?, expecting a match. The
 * first miss stops all looping, and the original default zone is restored at the end.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.TimeZone;

class TimeZoneDatetimeTest extends TestBase {
    public TimeZoneDatetimeTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        String[] ids = TimeZone.getAvailableIDs();

        int count = 0;

        createTable(con, getTableName(), "(COL1 DATETIME)");

        String base = "2001-11-27 17:00:29.";

        int i;

        ResultSet rs;
        Statement stmt;
        TimeZone defaultTimeZone;
        Timestamp ts;
        boolean err = false;

        defaultTimeZone = TimeZone.getDefault();

        for (int d = 0; d < ids.length; d++) {
            TimeZone tz = TimeZone.getTimeZone(ids[d]);
            String name = tz.getDisplayName();
            String id = tz.getID();

            if (id.indexOf("Denver") >= 0)
            {
                TimeZone.setDefault(tz);
                tz = TimeZone.getDefault();

                try {
                    String select = "SELECT * FROM " + getTableName() + " WHERE COL1=?";

                    PreparedStatement ps = con.connection.prepareStatement(select);

                    // i is appended to base as the three fractional-second digits, so i = 250
                    // stores a value ending in .250.
                    for (i = 100; i <= 999; i++) {
                        // Insert data

                        stmt = con.connection.createStatement();
                        // Clearing the table leaves exactly one row, so rs.next lands on the value
                        // just inserted.
                        stmt.executeUpdate("DELETE FROM " + getTableName());
                        stmt.executeUpdate("INSERT INTO " + getTableName() + "(COL1) VALUES ('" + base + i + "')");

                        // Now select it

                        rs = stmt.executeQuery("SELECT COL1 FROM " + getTableName());

                        rs.next();
                        ts = rs.getTimestamp(1);

                        ps.setTimestamp(1, ts);
                        rs = ps.executeQuery();

                        if (!rs.next()) {
                            reporter.reportFailure(this, "Cant select timestamp" + ":" +

                                       ts + " loop:" + i);
                            err = true;
                            break;
                        }
                    }
                } catch (java.sql.SQLException e2) {
                    // The default zone is restored here as well, since an SQLException skips the
                    // rest of this zone's loop.
                    TimeZone.setDefault(defaultTimeZone);
                    reporter.reportException(this, e2);
                }

                if (err) {
                    break;
                }
            }
        }

        TimeZone.setDefault(defaultTimeZone);
    }
}
