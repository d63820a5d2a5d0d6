// Stand-in for Microsoft SQL Server so the driver can run here (no SQL Server can run on these
// machines). This file is the text pointers the driver streams text, ntext and image values
// through: textptr(column) in a select list, sent as part of a varchar, and
// 'READTEXT table.column pointer offset size'. A pointer names the row by H2's row id.
package standin;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public final class TextPointers {

    private TextPointers() {
    }

    /** H2 function TEXTPTR(row id, value is null): the 16-byte pointer, as 16 hexadecimal digits
     *  so that it keeps its length in any single-byte charset; NULL for a NULL value. */
    public static String pointer(long row, boolean isNull) {
        return isNull ? null : String.format("%016x", row);
    }

    /** The H2 form of textptr(column) at st[k]: the TEXTPTR call on the row id. */
    static String call(List<SqlSession.Tok> st, int k) {
        int end = close(st, k);
        String arg = end > k + 2 ? st.get(k).src.substring(st.get(k + 2).start, st.get(end - 1).end) : "";
        return "TEXTPTR(_ROWID_, (" + arg + ") IS NULL)";
    }

    /** The index of the ')' that ends textptr(...) at st[k]. */
    static int close(List<SqlSession.Tok> st, int k) {
        int depth = 0;
        for (int i = k + 1; i < st.size(); i++) {
            if (st.get(i).sym('(')) depth++;
            else if (st.get(i).sym(')') && --depth == 0) return i;
        }
        return st.size() - 1;
    }

    /** A select-list item holding a text pointer is a varchar, as in SQL Server. */
    static TokenWriter.Col column(ResultSetMetaData md, int i) throws SQLException {
        TokenWriter.Col c = TokenWriter.Col.of("varchar", Math.max(1, md.getPrecision(i)), 0, 0, true, false);
        c.name = md.getColumnLabel(i);
        return c;
    }

    /** READTEXT table.column pointer offset size [HOLDLOCK]: size bytes of a text or image value
     *  (characters of an ntext value) from offset, as a one-row result of the column's type. */
    static void readText(Connection h2, TokenWriter out, List<SqlSession.Tok> st) throws SqlSession.Failure, SQLException {
        int n = st.size() - (st.get(st.size() - 1).is("HOLDLOCK") ? 1 : 0), dot = n - 4;
        while (dot > 1 && !st.get(dot).sym('.')) dot--;
        if (dot < 2 || dot != n - 5 || st.get(n - 3).kind != SqlSession.Tok.NUM) {
            throw new SqlSession.Failure(170, "Line 1: Incorrect syntax near '" + st.get(Math.min(n, st.size() - 1)).text + "'.", true);
        }
        String src = st.get(0).src, table = src.substring(st.get(1).start, st.get(dot - 1).end), ptr = st.get(n - 3).text;
        long row = Long.parseLong(new String(hex(ptr.substring(2)), StandardCharsets.US_ASCII), 16);
        int offset = Integer.parseInt(st.get(n - 2).text), size = Integer.parseInt(st.get(n - 1).text);
        try (PreparedStatement ps = h2.prepareStatement("SELECT " + st.get(dot + 1).text + " FROM " + table + " WHERE _ROWID_ = ?")) {
            ps.setLong(1, row);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SqlSession.Failure(7123, "Invalid text pointer value " + ptr + ".", true);
                TokenWriter.Col c = SqlSession.column(rs.getMetaData(), 1);
                Object v = TokenWriter.fetch(rs, 1, c);
                if (v == null) throw new SqlSession.Failure(7133, "NULL textptr (text, ntext, or image pointer) passed to READTEXT function.", true);
                int length = v instanceof byte[] ? ((byte[]) v).length : c.isUnicode() ? v.toString().length() : v.toString().getBytes(TokenWriter.SINGLE).length;
                if (size == 0) size = Math.min(4096, length - offset);
                if (offset < 0 || size < 0 || offset + size > length) {
                    throw new SqlSession.Failure(7124, "The offset and length specified in the READTEXT statement is greater than the actual data length of " + length + ".", true);
                }
                if (c.isUnicode()) v = v.toString().substring(offset, offset + size);
                else v = Arrays.copyOfRange(v instanceof byte[] ? (byte[]) v : v.toString().getBytes(TokenWriter.SINGLE), offset, offset + size);
                out.colMetadata(new TokenWriter.Col[] {c});
                out.row(new TokenWriter.Col[] {c}, new Object[] {v});
            }
        }
    }

    private static byte[] hex(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
