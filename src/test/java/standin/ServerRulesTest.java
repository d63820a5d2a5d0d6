package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/** The rules the jobs rest on: update counts, NULLs, datetime rounding and error numbers. */
public class ServerRulesTest extends StandInBase {

    @Test
    public void updateCountsFollowTheKindOfStatement() throws Exception {
        try (Statement s = con.createStatement()) {
            // A CREATE TABLE gives neither a result set nor a row count, so execute returns false
            // and the count is -1.
            assertFalse(s.execute("create table Counts (a int primary key)"));
            assertEquals(-1, s.getUpdateCount());
            // There are five statements but only four counts: 1 and 1 for the inserts, 2 for the
            // update of both rows and 0 for the delete that matches nothing, while set rowcount 0
            // reports no count of its own.
            assertFalse(s.execute("insert into Counts values (1); insert into Counts values (2) update Counts set a = a + 10 set rowcount 0 delete from Counts where a = 0"));
            int[] expected = {1, 1, 2, 0};
            // Each getMoreResults returns false because no result set follows, and it moves on to
            // the next count in the batch.
            for (int k = 0; k < expected.length; k++) {
                assertEquals(expected[k], s.getUpdateCount());
                assertFalse(s.getMoreResults());
            }
            // Once the last count has been read, -1 shows that the batch has no more results.
            assertEquals(-1, s.getUpdateCount());
            // executeUpdate gives 0, not -1, for a delete that matches no row.
            assertEquals(0, s.executeUpdate("delete from Counts where a = 99"));
            s.executeUpdate("drop table Counts");
        }
    }

    @Test
    public void nullComesBackForEveryType() throws Exception {
        // ALL_TYPES begins with an identity id and ends with a timestamp column, and the server
        // fills both, so the insert lists only the 23 columns between them.
        table("Nulls", StatementTest.ALL_TYPES);
        // Holds one JDBC type for each parameter, in the insert's column order, because setNull
        // needs a type for every parameter; uniqueidentifier is sent as CHAR.
        int[] types = {Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.BIT, Types.REAL, Types.DOUBLE,
            Types.DECIMAL, Types.DECIMAL, Types.NUMERIC, Types.DECIMAL, Types.TIMESTAMP, Types.DATE, Types.CHAR,
            Types.VARCHAR, Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.BLOB, Types.BINARY,
            Types.VARBINARY, Types.CHAR};
        PreparedStatement ps = con.prepareStatement("insert into Nulls (ti, si, i, bi, b, r, f, m, sm, d, n, dt, sdt,"
            + " c, vc, nc, nvc, t, nt, im, bin, vb, u) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // Parameter indexes start at 1, so parameter k + 1 takes types[k].
        for (int k = 0; k < types.length; k++) ps.setNull(k + 1, types[k]);
        assertEquals(1, ps.executeUpdate());
        try (Statement s = con.createStatement()) {
            // This second row names only ti, so every other column falls back to NULL without a
            // parameter being sent.
            s.executeUpdate("insert into Nulls (ti) values (null)");
            ResultSet rs = s.executeQuery("select * from Nulls");
            for (int row = 0; row < 2; row++) {
                assertTrue(rs.next());
                // Column 1 is the identity and column 25 the timestamp, both non-null, so only
                // columns 2 to 24 (ti to u) are checked.
                for (int k = 2; k <= 24; k++) {
                    // The column name is passed as the assertion message so that a failure shows
                    // which type came back non-null.
                    assertNull(rs.getMetaData().getColumnName(k), rs.getObject(k));
                    assertTrue(rs.wasNull());
                }
            }
        }
    }

    @Test
    public void datetimeKeepsThreeHundredthsAndSmalldatetimeMinutes() throws Exception {
        table("Times", "n int, dt datetime, sdt smalldatetime");
        try (Statement s = con.createStatement()) {
            s.executeUpdate("insert into Times values (1, '20000508 12:35:29.001', '20000508 12:35:29.998')");
            s.executeUpdate("insert into Times values (2, '20000508 12:35:29.005', '20000508 12:35:29.999')");
            s.executeUpdate("insert into Times values (3, '20001231 23:59:59.999', '20001231 23:59:30')");
        }
        PreparedStatement ps = con.prepareStatement("insert into Times (n, dt) values (4, ?)");
        ps.setTimestamp(1, Timestamp.valueOf("2000-05-08 12:35:29.124"));
        ps.executeUpdate();
        // datetime rounds to three-hundredths of a second: .001 becomes .000, .005 becomes .007,
        // .124 becomes .123 and .999 carries into the next year. smalldatetime rounds to the
        // minute: 29.998 s rounds down, 29.999 s and 23:59:30 round up. Row 4 has no sdt.
        String[][] expected = {
            {"2000-05-08 12:35:29.0", "2000-05-08 12:35:00.0"},
            {"2000-05-08 12:35:29.007", "2000-05-08 12:36:00.0"},
            {"2001-01-01 00:00:00.0", "2001-01-01 00:00:00.0"},
            {"2000-05-08 12:35:29.123", null}};
        try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("select dt, sdt from Times order by n")) {
            for (String[] row : expected) {
                assertTrue(rs.next());
                assertEquals(row[0], rs.getTimestamp(1).toString());
                // Row 4's smalldatetime is NULL, and getTimestamp returns null for it, so toString
                // is called only on a value.
                assertEquals(row[1], rs.getTimestamp(2) == null ? null : rs.getTimestamp(2).toString());
            }
        }
        PreparedStatement q = con.prepareStatement("select n from Times where dt = ?");
        // The parameter .006 finds row 2, stored as .007, so the comparison rounds the parameter
        // in the same way as the stored value.
        q.setTimestamp(1, Timestamp.valueOf("2000-05-08 12:35:29.006"));
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
    }

    @Test
    public void errorsCarrySqlServerNumbers() throws Exception {
        table("Errs", "id int primary key, c char(3), ti tinyint");
        // errorOf gives 0 when the statement succeeds. This row takes id 1, and 'abc' fills
        // char(3) exactly.
        assertEquals(0, errorOf("insert into Errs (id, c) values (1, 'abc')"));
        // Repeats primary key 1.
        assertEquals(2627, errorOf("insert into Errs (id) values (1)"));
        // Puts four characters into char(3).
        assertEquals(8152, errorOf("insert into Errs (id, c) values (2, 'abcd')"));
        // 256 lies outside tinyint's range of 0 to 255.
        assertEquals(220, errorOf("insert into Errs (id, ti) values (3, 256)"));
        assertEquals(208, errorOf("select * from NoSuchTable"));
        assertEquals(3701, errorOf("drop table NoSuchTable"));
        // Only the first insert stored a row, so none of the failing statements left anything
        // behind.
        assertEquals(1, ((Number) one("select count(*) from Errs")).intValue());
    }
}
