/*
 * Drives scrollable and updatable result sets over a small table, Cur, built by rows. Position is
 * read through at, which joins getRow with the four position tests, and ids, which rewinds and
 * lists every row. The tests cover updates, inserts and deletes through a cursor, moves at several
 * fetch sizes and on an empty result, holdability across commit, max rows, and scrolling back.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.CharArrayReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J5: scrollable and updatable result sets, which the driver serves with server cursors. */
public class CursorTest extends StandInBase {

    /**
     * Rows get ids 1 to n with names such as n3 for id 3; big is left null.
     */
    private void rows(int n) throws SQLException {
        table("Cur", "id int primary key, name varchar(20), big ntext");
        try (Statement s = con.createStatement()) {
            for (int i = 1; i <= n; i++) s.executeUpdate("insert into Cur (id, name) values (" + i + ", 'n" + i + "')");
        }
    }

    private Statement cursor(int type, int concurrency) throws SQLException {
        return con.createStatement(type, concurrency);
    }

    /** Row number and the four position tests, e.g. "3" or "0 bf" or "1 first". */
    private static String at(ResultSet rs) throws SQLException {
        return rs.getRow() + (rs.isBeforeFirst() ? " bf" : "") + (rs.isAfterLast() ? " al" : "")
            + (rs.isFirst() ? " first" : "") + (rs.isLast() ? " last" : "");
    }

    private static List<String> ids(ResultSet rs) throws SQLException {
        List<String> ids = new ArrayList<>();
        // Rewinding first lets ids list the whole set from any position, which needs a scrollable
        // set.
        rs.beforeFirst();
        while (rs.next()) ids.add(rs.getInt(1) + "=" + rs.getString(2));
        return ids;
    }

    @Test
    public void updatableCursorShowsItsOwnChanges() throws Exception {
        rows(5);
        char[] big = new char[500000];
        for (int i = 0; i < big.length; i++) big[i] = (char) ('a' + i % 26);
        try (Statement s = cursor(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            // The cursor covers ids 2 to 5, so absolute(2) lands on id 3.
            ResultSet rs = s.executeQuery("select id, name, big from Cur where id > 1");
            assertEquals(3, rs.getMetaData().getColumnCount());
            assertTrue(rs.absolute(2));
            rs.updateString(2, "three");
            rs.updateRow();
            // refreshRow reads the row back from the database, so the next read sees the stored
            // value, not only the pending update.
            rs.refreshRow();
            assertEquals("three", rs.getString(2));
            rs.moveToInsertRow();
            rs.updateInt(1, 9);
            rs.updateNull(2);
            rs.updateCharacterStream(3, new CharArrayReader(big), big.length);
            rs.insertRow();
            // The inserted id 9 shows at the end of the cursor, so -2 counts back to id 5, the row
            // deleted.
            assertTrue(rs.absolute(-2));
            rs.deleteRow();
            assertEquals(List.of("2=n2", "3=three", "4=n4", "9=null"), ids(rs));
            assertTrue(rs.last());
            assertEquals(new String(big), rs.getString(3));
        }
        assertEquals("three", one("select name from Cur where id = 3"));
        assertEquals(0, ((Number) one("select count(*) from Cur where id = 5")).intValue());
        // 500000 ntext characters take two bytes each, 1000000 in all.
        assertEquals(1000000, ((Number) one("select datalength(big) from Cur where id = 9")).intValue());
    }

    /** The fetch buffer and FETCH_INFO the driver's moves rely on, at fetch sizes around the
     *  row count, and on an empty result. */
    @Test
    public void movesFollowTheFetchBuffer() throws Exception {
        rows(4);
        // A size of one row, one under the four rows, and one over all of them put the buffer
        // edges in different places for the same moves.
        for (int size : new int[] {1, 3, 100}) {
            try (Statement s = cursor(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                s.setFetchSize(size);
                ResultSet rs = s.executeQuery("select id from Cur order by id");
                assertEquals("0 bf", at(rs));
                StringBuilder walk = new StringBuilder();
                while (rs.next()) walk.append(rs.getInt(1)).append(rs.getRow());
                assertEquals("0 al", at(rs));
                while (rs.previous()) walk.append(rs.getInt(1));
                assertEquals("0 bf", at(rs));
                assertEquals("11223344" + "4321", walk.toString());
                assertTrue(rs.last());
                assertEquals("4 last", at(rs));
                assertTrue(rs.first());
                assertEquals("1 first", at(rs));
                // Of four rows, -3 counts from the end to row 2; relative(2) reaches row 4, one
                // more step leaves the set, and -2 from after last, taken as position 5, returns
                // to row 3.
                assertTrue(rs.absolute(-3));
                assertEquals(2, rs.getInt(1));
                assertTrue(rs.relative(2));
                assertEquals("4 last", at(rs));
                assertFalse(rs.relative(1));
                assertEquals("0 al", at(rs));
                assertTrue(rs.relative(-2));
                assertEquals(3, rs.getInt(1));
                // A position beyond either end parks the cursor before first or after last and
                // returns false.
                assertFalse(rs.absolute(-5));
                assertEquals("0 bf", at(rs));
                assertFalse(rs.absolute(5));
                assertEquals("0 al", at(rs));
                rs.beforeFirst();
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                rs.afterLast();
                assertEquals("0 al", at(rs));
                assertTrue(rs.previous());
                assertEquals(4, rs.getInt(1));
            }
        }
        try (Statement s = cursor(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            ResultSet rs = s.executeQuery("select id from Cur where id > 9");
            assertFalse(rs.next());
            assertFalse(rs.first());
            assertFalse(rs.last());
            assertFalse(rs.previous());
            // An empty set is neither before first nor after last, so at shows only the row number
            // 0.
            assertEquals("0", at(rs));
        }
    }

    @Test
    public void commitClosesCursorsOnlyWithCloseCursorsAtCommit() throws Exception {
        rows(3);
        for (int hold : new int[] {ResultSet.HOLD_CURSORS_OVER_COMMIT, ResultSet.CLOSE_CURSORS_AT_COMMIT}) {
            // Commit needs auto-commit off; it is turned back on at the end of each pass.
            con.setAutoCommit(false);
            con.setHoldability(hold);
            try (Statement s = cursor(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
                ResultSet rs = s.executeQuery("select id from Cur");
                con.commit();
                int error = errorOf(() -> {
                    assertTrue(rs.last());
                    assertEquals(3, rs.getRow());
                });
                // Under HOLD_CURSORS_OVER_COMMIT the moves after commit must run without error, so
                // errorOf has to give 0.
                assertEquals(hold == ResultSet.CLOSE_CURSORS_AT_COMMIT ? 16917 : 0, error);
            }
            con.setAutoCommit(true);
        }
    }

    @Test
    public void maxRowsBoundsACursorAndForwardOnlySetsDoNotScrollBack() throws Exception {
        rows(5);
        try (Statement s = cursor(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // Only three of the five rows reach the cursor, and the count after it shows the table
            // still holds all five.
            s.setMaxRows(3);
            ResultSet rs = s.executeQuery("select id from Cur order by id");
            assertTrue(rs.last());
            assertEquals(3, rs.getRow());
        }
        assertEquals(5, ((Number) one("select count(*) from Cur")).intValue());
        try (Statement s = cursor(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            ResultSet rs = s.executeQuery("select id from Cur order by id");
            while (rs.next()) {
                // read to the end
            }
            // e stays null if previous does not throw, and then the message comparison fails
            // against null.
            SQLException e = null;
            try {
                rs.previous();
            } catch (SQLException x) {
                e = x;
            }
            assertEquals("ResultSet is forward only", e == null ? null : e.getMessage());
        }
        // This set comes from prepareStatement with no type given, and it still moves after last
        // and back to id 5.
        ResultSet rs = con.prepareStatement("select id from Cur order by id").executeQuery();
        rs.afterLast();
        assertTrue(rs.previous());
        assertEquals(5, rs.getInt(1));
    }
}
