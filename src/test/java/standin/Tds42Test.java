/*
 * Reconnects with sqlVersion=6 appended to the URL, then runs a table of mixed types through a
 * literal insert, a prepared insert with a NULL and a quote, a select with metadata, an sp_prepare
 * and sp_execute pair, and a rolled-back transaction.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/** J15: sqlVersion=6, the TDS 4.2 login record, 'use', 1-byte characters, COLNAME and COLFMT. */
public class Tds42Test extends StandInBase {

    @Test
    public void typesPreparedRpcAndTransactionUnderTds42() throws Exception {
        // The base connection is closed before opening the new one, because StandInBase's setup
        // holds one connection at a time; disconnect() closes the replacement.
        con.close();
        con = DriverManager.getConnection(url() + "/sqlVersion=6");
        table("T42", "id int not null, n int null, big bigint, d decimal(10,2), dt datetime, v varchar(300), nv nvarchar(9), bin varbinary(4), tx text");
        Statement s = con.createStatement();
        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so reading it back shows the
        // bigint travels exactly.
        assertEquals(1, s.executeUpdate("insert into T42 values (1, 42, 9007199254740993, 123.45, '2024-02-29 13:14:15.997', 'hello', N'wide', 0x01ff, 'long')"));
        PreparedStatement ps = con.prepareStatement("insert into T42 (id, v, d, dt) values (?, ?, ?, ?)");
        ps.setInt(1, 2);
        ps.setString(2, "it's");
        ps.setBigDecimal(3, new BigDecimal("-5.50"));
        ps.setNull(4, Types.TIMESTAMP);
        assertEquals(1, ps.executeUpdate());
        ResultSet rs = s.executeQuery("select * from T42 order by id");
        rs.next();
        assertEquals("1 42 9007199254740993 123.45 2024-02-29 13:14:15.997 hello wide long", rs.getInt(1) + " " + rs.getInt(2) + " "
            + rs.getLong(3) + " " + rs.getBigDecimal(4) + " " + rs.getTimestamp(5) + " " + rs.getString(6) + " " + rs.getString(7) + " " + rs.getString(9));
        // The second byte of 0x01ff, read as unsigned, must be 255.
        assertEquals(0xff, rs.getBytes(8)[1] & 0xff);
        // Under this version the test expects nvarchar to report as varchar and the bigint column
        // as decimal.
        assertEquals("varchar varchar decimal", rs.getMetaData().getColumnTypeName(6) + " " + rs.getMetaData().getColumnTypeName(7) + " " + rs.getMetaData().getColumnTypeName(3));
        rs.next();
        assertEquals("it's -5.50", rs.getString(6) + " " + rs.getBigDecimal(4));
        assertNull(rs.getTimestamp(5));
        // sp_prepare returns the handle in the first, output parameter; sp_execute then runs the
        // prepared select with @P0 = 2.
        CallableStatement prep = con.prepareCall("{call sp_prepare(?, ?, ?, ?)}");
        prep.registerOutParameter(1, Types.INTEGER);
        prep.setString(2, "@P0 int");
        prep.setString(3, "select v from T42 where id = @P0");
        prep.setInt(4, 1);
        prep.execute();
        CallableStatement exec = con.prepareCall("{call sp_execute(?, ?)}");
        exec.setInt(1, prep.getInt(1));
        exec.setInt(2, 2);
        rs = exec.executeQuery();
        rs.next();
        assertEquals("it's", rs.getString(1));
        con.setAutoCommit(false);
        // The delete runs inside the transaction, and the rollback restores both rows.
        s.executeUpdate("delete from T42");
        con.rollback();
        con.setAutoCommit(true);
        assertEquals(2, ((Number) one("select count(*) from T42")).intValue());
    }
}
