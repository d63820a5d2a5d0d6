/*
 * Runs plain Statement work through the driver. It round-trips every SQL Server column type with
 * its getter and metadata type name, reads character columns as timestamps, and checks batches,
 * setMaxRows and several results from one execute. It also covers a server error as an
 * SQLException, PRINT and USE messages as warnings, and cancel and query time-out on a long query.
 * ALL_TYPES is also the table ServerRulesTest uses for its NULL checks.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

/** J2: plain statements. */
public class StatementTest extends StandInBase {

    /**
     * Holds one column of each type. The identity id and the server-filled ts are left out of
     * inserts, so these insert into the 23 columns between them.
     */
    static final String ALL_TYPES = "id int identity primary key, ti tinyint, si smallint, i int, bi bigint, b bit,"
        + " r real, f float, m money, sm smallmoney, d decimal(10,2), n numeric(18,4), dt datetime,"
        + " sdt smalldatetime, c char(5), vc varchar(20), nc nchar(5), nvc nvarchar(20), t text, nt ntext,"
        + " im image, bin binary(4), vb varbinary(10), u uniqueidentifier, ts timestamp,";

    @Test
    public void everyTypeGoesInAndComesBack() throws Exception {
        table("AllTypes", ALL_TYPES);
        try (Statement s = con.createStatement()) {
            // Several values sit at the limit of their type: tinyint 255, smallint's minimum, the
            // int and bigint maximums, the largest money and the smallest smallmoney.
            assertEquals(1, s.executeUpdate("insert into AllTypes (ti, si, i, bi, b, r, f, m, sm, d, n, dt, sdt, c, vc, nc, nvc,"
                + " t, nt, im, bin, vb, u) values (255, -32768, 2147483647, 9223372036854775807, 1, 1.5, 2.25,"
                + " 922337203685477.5807, -214748.3648, 12345678.91, 12.3456, '20011127 17:00:29.997', '20011127 17:00:00',"
                + " 'ab', 'hello', N'\u00e4\u00f6', N'\u03a9mega', 'some text', N'ntext \u03a9', 0x0102, 0x0A0B, 0x00FF,"
                + " '6F9619FF-8B86-D011-B42D-00C04FC964FF')"));
            ResultSet rs = s.executeQuery("select * from AllTypes");
            assertTrue(rs.next());
            assertEquals(255, rs.getInt("ti"));
            assertEquals(-32768, rs.getShort("si"));
            assertEquals(Integer.MAX_VALUE, rs.getInt("i"));
            assertEquals(Long.MAX_VALUE, rs.getLong("bi"));
            assertEquals(Boolean.TRUE, rs.getObject("b"));
            assertEquals(1.5f, rs.getFloat("r"), 0);
            assertEquals(2.25, rs.getDouble("f"), 0);
            assertEquals(new BigDecimal("922337203685477.5807"), rs.getBigDecimal("m"));
            assertEquals(new BigDecimal("-214748.3648"), rs.getBigDecimal("sm"));
            assertEquals(new BigDecimal("12345678.91"), rs.getBigDecimal("d"));
            assertEquals(new BigDecimal("12.3456"), rs.getBigDecimal("n"));
            assertEquals(Timestamp.valueOf("2001-11-27 17:00:29.997"), rs.getTimestamp("dt"));
            assertEquals(Timestamp.valueOf("2001-11-27 17:00:00"), rs.getTimestamp("sdt"));
            // char(5) pads 'ab' with three spaces, and nchar(5) pads its two characters the same
            // way.
            assertEquals("ab   ", rs.getString("c"));
            assertEquals("hello", rs.getString("vc"));
            assertEquals("\u00e4\u00f6   ", rs.getString("nc"));
            assertEquals("\u03a9mega", rs.getString("nvc"));
            assertEquals("some text", rs.getString("t"));
            assertEquals("ntext \u03a9", rs.getString("nt"));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes("im"));
            // binary(4) pads 0x0A0B with zero bytes to four, while varbinary keeps the two bytes
            // it was given.
            assertArrayEquals(new byte[] {10, 11, 0, 0}, rs.getBytes("bin"));
            assertArrayEquals(new byte[] {0, (byte) 255}, rs.getBytes("vb"));
            assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", rs.getString("u"));
            // The server sets the timestamp's value, so only its length of 8 bytes is checked.
            assertEquals(8, rs.getBytes("ts").length);
            ResultSetMetaData md = rs.getMetaData();
            assertTrue(md.isAutoIncrement(1));
            // Lists the type names in column order, where id reports int and ts reports binary
            // rather than timestamp.
            String[] names = {"int", "tinyint", "smallint", "int", "bigint", "bit", "real", "float", "money", "smallmoney",
                "decimal", "numeric", "datetime", "smalldatetime", "char", "varchar", "nchar", "nvarchar", "text", "ntext",
                "image", "binary", "varbinary", "uniqueidentifier", "binary"};
            for (int k = 0; k < names.length; k++) assertEquals(md.getColumnName(k + 1), names[k], md.getColumnTypeName(k + 1));
            assertFalse(rs.next());
        }
    }

    @Test
    public void textColumnsReadAsTimestamps() throws Exception {
        table("TextTimes", "a varchar(30), b varchar(30), c char(8), d nvarchar(30)");
        try (Statement s = con.createStatement()) {
            s.executeUpdate("insert into TextTimes values ('2001-11-27 17:00:29.997', '2001-11-27', '17:00:29', N'2001-11-27 17:00:29')");
            ResultSet rs = s.executeQuery("select * from TextTimes");
            assertTrue(rs.next());
            assertEquals(Timestamp.valueOf("2001-11-27 17:00:29.997"), rs.getTimestamp(1));
            // Text holding only a date reads as that date at midnight.
            assertEquals(Timestamp.valueOf("2001-11-27 00:00:00"), rs.getTimestamp(2));
            // Text holding only a time reads on 1970-01-01.
            assertEquals(Timestamp.valueOf("1970-01-01 17:00:29"), rs.getTimestamp(3));
            assertEquals(Timestamp.valueOf("2001-11-27 17:00:29"), rs.getTimestamp(4));
        }
    }

    @Test
    public void batchesMaxRowsAndSeveralResults() throws Exception {
        table("Rows", "a int");
        try (Statement s = con.createStatement()) {
            s.addBatch("insert into Rows values (1)");
            s.addBatch("insert into Rows select a + 1 from Rows");
            s.addBatch("update Rows set a = a * 10");
            // The insert gives 1, the insert-select copies the single row for 1, and the update
            // changes both rows for 2.
            assertArrayEquals(new int[] {1, 1, 2}, s.executeBatch());
            // A maximum of one row cuts the two-row result to one; setting it to 0 afterwards
            // removes the limit.
            s.setMaxRows(1);
            ResultSet rs = s.executeQuery("select a from Rows order by a");
            assertTrue(rs.next());
            assertFalse(rs.next());
            s.setMaxRows(0);
            // Two selects run in one batch, and execute returns true because the first result is a
            // result set.
            assertTrue(s.execute("select count(*) from Rows select 'x' as 'label'"));
            // Gives the count of 2, or -1 if the result has no row.
            assertEquals(2, s.getResultSet().next() ? s.getResultSet().getInt(1) : -1);
            assertTrue(s.getMoreResults());
            rs = s.getResultSet();
            assertTrue(rs.next());
            assertEquals("x", rs.getString("label"));
            assertFalse(s.getMoreResults());
            // After the last result set, getMoreResults returns false and the update count of -1
            // ends the results.
            assertEquals(-1, s.getUpdateCount());
        }
    }

    @Test
    public void aServerErrorIsAnSQLExceptionWithItsNumber() throws Exception {
        try (Statement s = con.createStatement()) {
            s.executeQuery("select * from NoSuchTable");
            fail("no error");
        } catch (SQLException e) {
            assertEquals(208, e.getErrorCode());
            // Both the error number and the server's message text reach the SQLException.
            assertEquals("Invalid object name 'NoSuchTable'.", e.getMessage());
        }
        // A new statement on the same connection still works after the error.
        assertEquals(1, ((Number) one("select 1")).intValue());
    }

    @Test
    public void printAndUseAreChainedWarnings() throws Exception {
        try (Statement s = con.createStatement()) {
            s.execute("print 'first' print 'second'");
            // Each PRINT becomes a warning, and the second is chained after the first.
            assertEquals("second", s.getWarnings().getNextWarning().getMessage());
            s.execute("use master");
            // JDBC clears a statement's warnings when it executes again, so the first warning is
            // now the one from use, with code 5701.
            assertEquals(5701, s.getWarnings().getErrorCode());
            s.execute("create procedure Printing as print 'in proc'");
        }
        // A PRINT inside a procedure comes back as a warning on the CallableStatement that called
        // it.
        try (CallableStatement cs = con.prepareCall("{call Printing}")) {
            cs.execute();
            assertEquals("in proc", cs.getWarnings().getMessage());
        }
    }

    @Test
    public void cancelAndQueryTimeoutStopALongStatement() throws Exception {
        table("Big", "a int");
        StringBuilder fill = new StringBuilder();
        // Fifty rows make the six-way cross join count 50^6 = 15,625,000,000 rows, long enough to
        // be stopped partway.
        for (int k = 0; k < 50; k++) fill.append("insert into Big values (").append(k).append(")\n");
        String slow = "select count(*) from Big a, Big b, Big c, Big d, Big e, Big f";
        // Should the attention never reach the server, the sessions are ended so the test fails
        // instead of waiting for ever.
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(30000);
                stopServer();
            } catch (InterruptedException e) {
                // the test ended in time
            }
        });
        // As a daemon the guard cannot keep the JVM running. stopServer clears the shared server,
        // so the next test starts a new one.
        guard.setDaemon(true);
        guard.start();
        try (Statement s = con.createStatement()) {
            s.execute(fill.toString());
            // Calls cancel from a second thread half a second in, while executeQuery is still
            // blocked on the slow query.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    s.cancel();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            try {
                s.executeQuery(slow);
                fail("not cancelled");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("cancelled"));
            }
            // The earlier batch of inserts is unaffected by the cancel, and the connection answers
            // another query.
            assertEquals(50, ((Number) one("select count(*) from Big")).intValue());
            // A time-out of one second stops the same slow query with a different message.
            s.setQueryTimeout(1);
            try {
                s.executeQuery(slow);
                fail("no time-out");
            } catch (SQLException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("timed out"));
            }
            // The connection still works after the time-out.
            assertNotNull(one("select 1"));
        } finally {
            // Stops the guard, so it cannot end the sessions of a later test.
            guard.interrupt();
        }
    }
}
