/*
 * Writes an image and a text value larger than one 64 KB chunk through streams, then reads them
 * back through JSQLLOB in pieces of odd sizes and compares them whole. It also checks a NULL row,
 * a READTEXT error, and Blob and Clob changes made after a stream write.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

import org.junit.Test;

/** J6: JSQLLOB columns, streamed through textptr and READTEXT in 64 KB chunks. */
public class TextPointerTest extends StandInBase {

    @Test
    public void imageAndTextStreamInChunks() throws Exception {
        table("Lobs", "id int, img image, txt text");
        // 150001 bytes span three 64 KB chunks, the last one partial. The fixed seed makes the
        // data the same on every run.
        byte[] img = new byte[150001];
        new Random(6).nextBytes(img);
        char[] txt = new char[120007];
        // The text repeats a cycle of 52 characters starting at 'A'.
        for (int i = 0; i < txt.length; i++) txt[i] = (char) ('A' + i % 52);
        PreparedStatement ps = con.prepareStatement("insert into Lobs values (?, ?, ?)");
        ps.setInt(1, 1);
        ps.setBinaryStream(2, new ByteArrayInputStream(img), img.length);
        ps.setCharacterStream(3, new CharArrayReader(txt), txt.length);
        ps.executeUpdate();
        // The same PreparedStatement inserts row 2 with only its parameters changed, both LOBs
        // NULL.
        ps.setInt(1, 2);
        ps.setNull(2, java.sql.Types.LONGVARBINARY);
        ps.setNull(3, java.sql.Types.LONGVARCHAR);
        ps.executeUpdate();
        try (Statement s = con.createStatement()) {
            ResultSet rs = s.executeQuery("select JSQLLOB(img, Lobs), JSQLLOB(txt, Lobs) from Lobs order by id");
            assertTrue(rs.next());
            InputStream in = rs.getBinaryStream(1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[10000];
            // The first reads of 3 bytes (and 2 characters, at offset 5) are smaller than the
            // later reads; the loops then read until the end of the stream, so each read must
            // continue where the last one stopped.
            assertEquals(3, in.read(b, 0, 3));
            bytes.write(b, 0, 3);
            for (int n; (n = in.read(b)) > 0; ) bytes.write(b, 0, n);
            assertArrayEquals(img, bytes.toByteArray());
            Reader r = rs.getCharacterStream(2);
            CharArrayWriter chars = new CharArrayWriter();
            char[] c = new char[7000];
            assertEquals(2, r.read(c, 5, 2));
            chars.write(c, 5, 2);
            for (int n; (n = r.read(c)) > 0; ) chars.write(c, 0, n);
            assertArrayEquals(txt, chars.toCharArray());
            assertTrue(rs.next());
            // A NULL image gives a null stream rather than an empty one.
            assertNull(rs.getBinaryStream(1));
        }
        // A READTEXT of 2 bytes at offset 150000, with a pointer written as a literal, fails with
        // 7124.
        assertEquals(7124, errorOf("readtext Lobs.img 0x30303030303030303030303030303031 150000 2"));
    }

    @Test
    public void blobAndClobKeepChangesMadeAfterAStreamWrite() throws Exception {
        table("Lobs", "img image, txt text");
        try (Statement s = con.createStatement()) {
            s.executeUpdate("insert into Lobs values (null, null)");
            ResultSet rs = s.executeQuery("select img, txt from Lobs");
            assertTrue(rs.next());
            Blob blob = rs.getBlob(1);
            assertEquals(2, blob.setBytes(1, new byte[] {1, 2}));
            // The stream write from position 1 replaces the bytes set above with 7, 8, 9.
            blob.setBinaryStream(1).write(new byte[] {7, 8, 9});
            blob.getBinaryStream();
            // After the stream write and a read, setBytes at position 3 overwrites the 9, so the
            // Blob must read 7, 8, 5.
            blob.setBytes(3, new byte[] {5});
            assertArrayEquals(new byte[] {7, 8, 5}, blob.getBinaryStream().readAllBytes());
            Clob clob = rs.getClob(2);
            assertEquals(3, clob.setString(1, "abc"));
            // "xyz" overwrites "abc", and truncate(2) leaves "xy".
            clob.setCharacterStream(1).write("xyz");
            clob.truncate(2);
            assertEquals("xy", new BufferedReader(clob.getCharacterStream()).readLine());
        }
    }
}
