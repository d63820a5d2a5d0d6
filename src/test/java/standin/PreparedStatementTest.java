/*
 * Exercises prepared statements end to end: one insert through every setter type, streams past a
 * hundred thousand bytes included, read back value by value; batches and generated keys; a
 * request-buffer edge under ASCII string parameters; a date set through a calendar; the splitter
 * of SQL text; and whether reused statement text keeps the right prepared handle for its parameter
 * types.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

/** J3: prepared statements, which the driver runs through sp_prepare and sp_execute. */
public class PreparedStatementTest extends StandInBase {

    @Test
    public void everySetterIncludingStreamsOverAHundredThousandBytes() throws Exception {
        table("PTypes", "ti tinyint, si smallint, i int, bi bigint, b bit, r real, f float, m money, d decimal(10,2),"
            + " dt datetime, dd datetime, tt datetime, c char(5), nvc nvarchar(20), t text, nt ntext, im image,"
            + " vb varbinary(10), big image, longs ntext, u uniqueidentifier, o nvarchar(10)");
        // The cast wraps k through all 256 byte values; 100001 bytes put the stream just over a
        // hundred thousand.
        byte[] bytes = new byte[100001];
        for (int k = 0; k < bytes.length; k++) bytes[k] = (byte) k;
        char[] chars = new char[50001];
        for (int k = 0; k < chars.length; k++) chars[k] = (char) ('a' + k % 26);
        String text = new String(chars);
        // ascii is text twice over, 100002 characters.
        String ascii = text + text;
        PreparedStatement ps = con.prepareStatement("insert into PTypes values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // 200 doesn't fit a signed byte and is held as -56, the same bits; the tinyint must still
        // read back as 200.
        ps.setByte(1, (byte) 200);
        ps.setShort(2, (short) -5);
        ps.setInt(3, 7);
        // 9007199254740993 is 2 to the 53 plus 1, which a double can't hold exactly, so any pass
        // through floating point would change it.
        ps.setLong(4, 9007199254740993L);
        ps.setBoolean(5, true);
        ps.setFloat(6, 0.1f);
        ps.setDouble(7, 1e10);
        ps.setBigDecimal(8, new BigDecimal("12.3456"));
        ps.setBigDecimal(9, new BigDecimal("123.45"));
        ps.setTimestamp(10, Timestamp.valueOf("2001-11-27 17:00:29.997"));
        ps.setDate(11, Date.valueOf("2004-02-29"));
        ps.setTime(12, Time.valueOf("10:15:30"));
        // char(5) pads "ab" with three spaces, as the read below expects.
        ps.setString(13, "ab");
        ps.setString(14, "\u03a9mega");
        ps.setString(15, "short");
        ps.setCharacterStream(16, new StringReader(text), chars.length);
        ps.setBinaryStream(17, new ByteArrayInputStream(bytes), bytes.length);
        ps.setBytes(18, new byte[] {1, 2, 3});
        ps.setBytes(19, new byte[9000]);
        ps.setString(20, "");
        ps.setString(21, "6F9619FF-8B86-D011-B42D-00C04FC964FF");
        ps.setObject(22, "object");
        assertEquals(1, ps.executeUpdate());
        // one stream of text a statement, so each goes through sp_prepare and sp_execute
        PreparedStatement up = con.prepareStatement("update PTypes set t = ? where i = 7");
        up.setAsciiStream(1, new ByteArrayInputStream(ascii.getBytes(StandardCharsets.US_ASCII)), ascii.length());
        assertEquals(1, up.executeUpdate());
        up = con.prepareStatement("update PTypes set longs = ?, big = ? where i = ?");
        up.setClob(1, new SerialClob(chars));
        up.setBlob(2, new SerialBlob(bytes));
        up.setInt(3, 7);
        assertEquals(1, up.executeUpdate());
        up = con.prepareStatement("update PTypes set o = ? where i = 7");
        // 50001 characters can't fit the ten-character o column, so this update fails with 8152
        // and o keeps "object", which the read below checks.
        up.setString(1, text);
        assertEquals(8152, errorOf(up::execute));

        PreparedStatement q = con.prepareStatement("select * from PTypes where i = ? and nvc = ?");
        q.setInt(1, 7);
        q.setString(2, "\u03a9mega");
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals(200, rs.getInt("ti"));
        assertEquals(-5, rs.getInt("si"));
        assertEquals(9007199254740993L, rs.getLong("bi"));
        assertTrue(rs.getBoolean("b"));
        assertEquals(0.1f, rs.getFloat("r"), 0);
        assertEquals(1e10, rs.getDouble("f"), 0);
        assertEquals(new BigDecimal("12.3456"), rs.getBigDecimal("m"));
        assertEquals(new BigDecimal("123.45"), rs.getBigDecimal("d"));
        assertEquals(Timestamp.valueOf("2001-11-27 17:00:29.997"), rs.getTimestamp("dt"));
        assertEquals(Date.valueOf("2004-02-29"), rs.getDate("dd"));
        // Times are compared as text because Time.equals compares the whole millisecond value,
        // which includes whatever day the datetime column adds.
        assertEquals(Time.valueOf("10:15:30").toString(), rs.getTime("tt").toString());
        assertEquals("ab   ", rs.getString("c"));
        assertEquals(ascii, rs.getString("t"));
        assertEquals(text, rs.getString("nt"));
        assertArrayEquals(bytes, rs.getBytes("im"));
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes("vb"));
        assertArrayEquals(bytes, rs.getBytes("big"));
        assertEquals(text, rs.getString("longs"));
        assertEquals("6F9619FF-8B86-D011-B42D-00C04FC964FF", rs.getString("u"));
        assertEquals("object", rs.getString("o"));
    }

    @Test
    public void executeBatchAndGeneratedKeys() throws Exception {
        table("Keys", "id int identity primary key, a int");
        table("NoKeys", "a int");
        PreparedStatement ins = con.prepareStatement("insert into Keys (a) values (?)", Statement.RETURN_GENERATED_KEYS);
        for (int k = 1; k <= 2; k++) {
            ins.setInt(1, k * 10);
            assertEquals(1, ins.executeUpdate());
            ResultSet keys = ins.getGeneratedKeys();
            assertTrue(keys.next());
            // The k-th insert is expected to get identity k, 1 and then 2.
            assertEquals(k, keys.getInt(1));
        }
        PreparedStatement up = con.prepareStatement("update Keys set a = ? where id = ?");
        int[][] rows = {{5, 1}, {6, 2}, {7, 99}};
        for (int[] r : rows) {
            up.setInt(1, r[0]);
            up.setInt(2, r[1]);
            up.addBatch();
        }
        // The third pair targets id 99, which no row has, so its count is 0; the sum is 5 + 6 =
        // 11.
        assertEquals("[1, 1, 0]", Arrays.toString(up.executeBatch()));
        assertEquals(11, ((Number) one("select sum(a) from Keys")).intValue());
        try (Statement s = con.createStatement()) {
            s.executeUpdate("insert into NoKeys values (1)");
        }
        // The last insert went into a table with no identity column, so @@IDENTITY reads as null.
        assertNull(one("select @@IDENTITY"));
    }

    @Test
    public void aLongStringThenANullUnderAsciiStringParameters() throws Exception {
        con.close();
        // The option is added to the URL, so it holds for every statement on the new connection.
        con = java.sql.DriverManager.getConnection(url() + "/asciiStringParameters=true");
        table("PAscii", "a varchar(8000), b varchar(10)");
        // the null's header lands on the last free bytes of a new statement's request buffer
        for (int n = 4030; n < 4050; n++) {
            PreparedStatement ps = con.prepareStatement("insert into PAscii values (?, ?)");
            ps.setString(1, "x".repeat(n));
            ps.setNull(2, java.sql.Types.VARCHAR);
            assertEquals(1, ps.executeUpdate());
        }
    }

    @Test
    public void aDateSetWithACalendarIsTheDayInTheCalendarsZone() throws Exception {
        // The instant is noon UTC, which is 02:00 of the following day in GMT+14, so the day sent
        // and read back is that following day, not the UTC one.
        PreparedStatement ps = con.prepareStatement("select ?");
        ps.setDate(1, new Date(java.time.Instant.parse("2024-03-10T12:00:00Z").toEpochMilli()),
            java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+14")));
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("2024-03-11", rs.getDate(1).toString());
    }

    @Test
    public void decomposeSqlSplitsTheTextAtItsMarkers() throws Exception {
        // Each marker becomes an element of its own, and the text between markers keeps its
        // spaces.
        assertArrayEquals(new String[] {"select ", "?", " + ", "?"},
            com.zallevia.jsql.ParameterUtils.decomposeSQL(null, "select ? + ?"));
    }

    @Test
    public void aCachedHandleServesOnlyTheSameParameterTypes() throws Exception {
        PreparedStatement asInt = con.prepareStatement("select ? * 2");
        asInt.setInt(1, 2);
        ResultSet rs = asInt.executeQuery();
        assertTrue(rs.next());
        assertEquals(4, rs.getInt(1));
        // a decimal of scale 1 once signed like an int and took the int handle
        PreparedStatement asDecimal = con.prepareStatement("select ? * 2");
        asDecimal.setBigDecimal(1, new BigDecimal("2.5"));
        rs = asDecimal.executeQuery();
        assertTrue(rs.next());
        // compareTo ignores scale, so 5 and 5.0 are equal; under an int handle 2.5 would lose its
        // fraction and the product would not be 5.
        assertEquals(0, new BigDecimal("5").compareTo(rs.getBigDecimal(1)));
        // and a statement run again with another type does not keep its first handle
        asInt.setBigDecimal(1, new BigDecimal("1.25"));
        rs = asInt.executeQuery();
        assertTrue(rs.next());
        // 1.25 times 2 is 2.5, a fraction an int handle could not carry.
        assertEquals(0, new BigDecimal("2.5").compareTo(rs.getBigDecimal(1)));
    }
}
