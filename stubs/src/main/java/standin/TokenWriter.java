// Stand-in for Microsoft SQL Server so the driver can run here (no SQL Server can run on these
// machines). This file builds the TDS 7.1 reply tokens the driver reads (IOBuffer.processPackets,
// RecordParser, JSQLStatement.readRowData/getColumnValue), or their TDS 4.2 forms for a session
// that logged in with the 4.2 login record, and cuts a reply into packets.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.UUID;

final class TokenWriter {

    static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;
    static final int CMD_SELECT = 0xC1, CMD_INSERT = 0xC3, CMD_DELETE = 0xC4, CMD_UPDATE = 0xC5;

    /** Single-byte types (char, varchar, text) travel in this charset; the driver decodes them with
     *  its codepage property, else with the JVM's default charset. */
    static final Charset SINGLE = Charset.forName(System.getProperty("standin.charset", Charset.defaultCharset().name()));
    static final LocalDate EPOCH = LocalDate.of(1900, 1, 1);
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    static final int PACKET = 4096;
    /** The packet size the 4.2 login record asks for. */
    static final int PACKET42 = 512;

    private byte[] buf = new byte[1024];
    private int pos;
    private int lastDone = -1;      // offset of the last DONE-type token
    private long textPointer;
    /** The session logged in with the TDS 4.2 login record: 1-byte characters, COLNAME and
     *  COLFMT, and only the types SQL Server 6.5 knows. */
    boolean tds42;

    /** A column or value type as SQL Server describes it on the wire. */
    static final class Col {
        String name = "", table = "";
        int type, maxLen, prec, scale, userType;
        boolean nullable, identity;

        /** Builds the wire form of a SQL Server type: nullable columns take the N-types, NOT NULL
         *  ones the fixed types; identity columns are sent fixed with flags 0x10. */
        static Col of(String sqlType, int len, int prec, int scale, boolean nullable, boolean identity) {
            Col c = new Col();
            c.nullable = nullable;
            c.identity = identity;
            boolean fixed = !nullable || identity;
            switch (sqlType) {
                case "tinyint":  c.set(fixed ? 0x30 : 0x26, 1); break;
                case "smallint": c.set(fixed ? 0x34 : 0x26, 2); break;
                case "int":      c.set(fixed ? 0x38 : 0x26, 4); break;
                case "bigint":   c.set(fixed ? 0x7F : 0x26, 8); break;
                case "bit":      c.set(fixed ? 0x32 : 0x68, 1); break;
                case "real":     c.set(fixed ? 0x3B : 0x6D, 4); break;
                case "float":    c.set(fixed ? 0x3E : 0x6D, 8); break;
                case "money":    c.set(fixed ? 0x3C : 0x6E, 8); break;
                case "smallmoney": c.set(fixed ? 0x7A : 0x6E, 4); break;
                case "datetime": c.set(fixed ? 0x3D : 0x6F, 8); break;
                case "smalldatetime": c.set(fixed ? 0x3A : 0x6F, 4); break;
                case "uniqueidentifier": c.set(0x24, 16); break;
                case "decimal": case "numeric":
                    c.prec = Math.max(1, Math.min(38, prec));
                    c.scale = Math.max(0, Math.min(c.prec, scale));
                    c.set(sqlType.equals("decimal") || identity ? 0x6A : 0x6C,
                          c.prec <= 9 ? 5 : c.prec <= 19 ? 9 : c.prec <= 28 ? 13 : 17);
                    break;
                case "char":      c.set(0xAF, len); break;
                case "varchar":   c.set(0xA7, len); break;
                case "nchar":     c.set(0xEF, 2 * len); break;
                case "nvarchar":  c.set(0xE7, 2 * len); break;
                case "binary":    c.set(0xAD, len); break;
                case "varbinary": c.set(0xA5, len); break;
                case "timestamp": c.set(0xAD, 8); c.userType = 80; break;
                case "text":      c.set(0x23, 0x7FFFFFFF); break;
                case "ntext":     c.set(0x63, 0x7FFFFFFE); break;
                case "image":     c.set(0x22, 0x7FFFFFFF); break;
                default: throw new IllegalArgumentException(sqlType);
            }
            return c;
        }

        private void set(int type, int maxLen) {
            this.type = type;
            this.maxLen = maxLen;
        }

        boolean isText() { return type == 0x23 || type == 0x63 || type == 0x22; }
        boolean isVar() { return type == 0xA7 || type == 0xAF || type == 0xE7 || type == 0xEF || type == 0xA5 || type == 0xAD; }
        boolean isFixed() { return fixedLength(type) > 0; }
        boolean hasCollation() { return type == 0xA7 || type == 0xAF || type == 0xE7 || type == 0xEF || type == 0x23 || type == 0x63; }
        boolean isUnicode() { return type == 0xE7 || type == 0xEF || type == 0x63; }
    }

    /** Length of a fixed-length wire type, 0 for the others. */
    static int fixedLength(int type) {
        switch (type) {
            case 0x30: case 0x32: return 1;
            case 0x34: return 2;
            case 0x38: case 0x3B: case 0x7A: case 0x3A: return 4;
            case 0x7F: case 0x3E: case 0x3C: case 0x3D: return 8;
            default: return 0;
        }
    }

    // ---- primitives, little-endian ----

    private void room(int n) {
        if (pos + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
    }

    void b(int v) { room(1); buf[pos++] = (byte) v; }
    void s(int v) { room(2); buf[pos++] = (byte) v; buf[pos++] = (byte) (v >> 8); }
    void i(int v) { s(v); s(v >> 16); }
    void l(long v) { i((int) v); i((int) (v >> 32)); }
    void bytes(byte[] v) { room(v.length); System.arraycopy(v, 0, buf, pos, v.length); pos += v.length; }
    void bVarchar(String v) { byte[] t = chars(v); b(tds42 ? t.length : v.length()); bytes(t); }
    void usVarchar(String v) { byte[] t = chars(v); s(tds42 ? t.length : v.length()); bytes(t); }
    /** Names and messages: UCS-2, or 1-byte characters under 4.2. */
    private byte[] chars(String v) { return v.getBytes(tds42 ? SINGLE : StandardCharsets.UTF_16LE); }

    /** Starts a token with a USHORT length and returns where the length goes. */
    private int open(int token) {
        b(token);
        s(0);
        return pos;
    }

    private void close(int start) {
        int len = pos - start;
        buf[start - 2] = (byte) len;
        buf[start - 1] = (byte) (len >> 8);
    }

    // ---- tokens ----

    void loginAck(String progName, int major, int minor, int build) {
        int at = open(0xAD);
        b(1);                                   // interface: SQL
        bytes(tds42 ? new byte[] {0x04, 0x02, 0x00, 0x00} : new byte[] {0x71, 0x00, 0x00, 0x01}); // TDS 4.2 or 7.1
        bVarchar(progName);
        b(major); b(minor); b(build >> 8); b(build);
        close(at);
    }

    void envChange(int type, String newValue, String oldValue) {
        int at = open(0xE3);
        b(type);
        bVarchar(newValue);
        bVarchar(oldValue);
        close(at);
    }

    void message(boolean error, int number, int state, int severity, String text, String server, int line) {
        int at = open(error ? 0xAA : 0xAB);
        i(number);
        b(state);
        b(severity);
        usVarchar(text);
        bVarchar(server);
        bVarchar("");
        s(line);
        close(at);
    }

    /** Writes a DONE, DONEINPROC or DONEPROC; finish() takes MORE off the last one. */
    void done(int token, int status, int curCmd, long count) {
        lastDone = pos;
        b(token);
        s(status);
        s(curCmd);
        i((int) count);
    }

    void returnStatus(int value) {
        b(0x79);
        i(value);
    }

    /** A RETURNVALUE: its first USHORT is the token length and the name is empty (TdsColumn and
     *  the callable statement's reader skip the name by its byte count). */
    void returnValue(Col c, Object value) throws SQLException {
        if (tds42) to42(c);
        int at = open(0xAC);
        b(0);
        b(1);
        s(c.userType);
        s(0);
        typeInfo(c);
        value(c, value);
        close(at);
    }

    void colMetadata(Col[] cols) {
        if (tds42) {
            colNameFormat(cols);
            return;
        }
        b(0x81);
        s(cols.length);
        for (Col c : cols) {
            s(c.userType);
            s(flags(c));
            typeInfo(c);
            bVarchar(c.name);
        }
    }

    private static int flags(Col c) {
        return c.identity && (c.type == 0x38 || c.type == 0x7F || c.type == 0x6A) ? 0x10 : c.nullable ? 0x01 : 0x00;
    }

    /** 4.2: COLNAME with the names, then COLFMT with the types, both led by their byte length. */
    private void colNameFormat(Col[] cols) {
        int at = open(0xA0);
        for (Col c : cols) bVarchar(c.name);
        close(at);
        at = open(0xA1);
        for (Col c : cols) {
            to42(c);
            s(c.userType);
            s(flags(c));
            typeInfo(c);
        }
        close(at);
    }

    /** The form SQL Server gives a type for a 4.2 client: no Unicode, big, GUID or bigint types;
     *  char and binary of at most 255 bytes with usertype 2 for varchar and 4 for varbinary. */
    private static void to42(Col c) {
        int len = Math.min(255, c.type == 0xE7 || c.type == 0xEF ? c.maxLen / 2 : c.maxLen);
        switch (c.type) {
            case 0xA7: case 0xE7: c.set(0x27, len); c.userType = 2; break;
            case 0xAF: case 0xEF: c.set(0x2F, len); c.userType = 1; break;
            case 0xA5: c.set(0x25, len); c.userType = 4; break;
            case 0xAD: c.set(0x2D, len); if (c.userType == 0) c.userType = 3; break;
            case 0x24: c.set(0x2D, 16); c.userType = 3; break;
            case 0x63: c.set(0x23, 0x7FFFFFFF); break;
            case 0x7F: case 0x26:
                if (c.maxLen < 8) break;
                c.set(0x6A, 9);
                c.prec = 19;
                c.scale = 0;
                break;
            default:
        }
    }

    private void typeInfo(Col c) {
        b(c.type);
        if (c.isFixed()) return;
        if (c.isText()) {
            i(c.maxLen);
            if (c.hasCollation() && !tds42) bytes(COLLATION);
            usVarchar(c.table);
        } else if (c.isVar()) {
            s(c.maxLen);
            if (c.hasCollation()) bytes(COLLATION);
        } else {
            b(c.maxLen);
            if (c.type == 0x6A || c.type == 0x6C) {
                b(c.prec);
                b(c.scale);
            }
        }
    }

    void row(Col[] cols, Object[] values) throws SQLException {
        b(0xD1);
        for (int k = 0; k < cols.length; k++) value(cols[k], values[k]);
    }

    /** Writes one value in the form its type takes in a ROW or RETURNVALUE. */
    void value(Col c, Object v) throws SQLException {
        if (c.isText()) {
            if (v == null) { b(0); return; }
            byte[] data = encode(c, v);
            b(16);
            l(++textPointer);               // 16-byte text pointer
            l(0);
            l(textPointer);                 // 8-byte text timestamp
            i(data.length);
            bytes(data);
            return;
        }
        if (c.isVar()) {
            if (v == null) { s(0xFFFF); return; }
            byte[] data = encode(c, v);
            s(data.length);
            bytes(data);
            return;
        }
        if (c.type == 0x27 || c.type == 0x2F || c.type == 0x25 || c.type == 0x2D) {
            // 4.2 char and binary: a BYTE length, 0 meaning NULL, so an empty value goes as one
            // space (or one zero byte); a longer value is cut to 255 bytes
            byte[] data = v == null ? new byte[0] : encode(c, v);
            if (v != null && data.length == 0) data = new byte[] {(byte) (c.type == 0x27 || c.type == 0x2F ? ' ' : 0)};
            b(Math.min(data.length, 255));
            bytes(Arrays.copyOf(data, Math.min(data.length, 255)));
            return;
        }
        int fixed = fixedLength(c.type);
        int len = fixed > 0 ? fixed : c.maxLen;
        if (v == null) {
            if (fixed > 0) throw new SQLException("NULL in a NOT NULL column " + c.name);
            b(0);
            return;
        }
        if (fixed == 0) b(len);
        switch (c.type) {
            case 0x30: case 0x34: case 0x38: case 0x7F: case 0x26:
                long n = ((Number) v).longValue();
                for (int k = 0; k < len; k++) b((int) (n >> (8 * k)));
                break;
            case 0x32: case 0x68:
                b(((Boolean) v) ? 1 : 0);
                break;
            case 0x3B: case 0x3E: case 0x6D:
                if (len == 4) i(Float.floatToIntBits(((Number) v).floatValue()));
                else l(Double.doubleToLongBits(((Number) v).doubleValue()));
                break;
            case 0x3C: case 0x7A: case 0x6E:
                long money = ((BigDecimal) v).setScale(4, RoundingMode.HALF_UP).unscaledValue().longValueExact();
                if (len == 4) i((int) money);
                else { i((int) (money >> 32)); i((int) money); }
                break;
            case 0x3D: case 0x3A: case 0x6F:
                LocalDateTime t = (LocalDateTime) v;
                if (len == 4) {
                    t = SqlSession.roundMinute(t);
                    s((int) ChronoUnit.DAYS.between(EPOCH, t.toLocalDate()));
                    s(t.getHour() * 60 + t.getMinute());
                } else {
                    t = SqlSession.roundDatetime(t);
                    i((int) ChronoUnit.DAYS.between(EPOCH, t.toLocalDate()));
                    i((int) ticks(t));
                }
                break;
            case 0x6A: case 0x6C:
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                BigInteger u = d.setScale(c.scale, RoundingMode.HALF_UP).unscaledValue();
                b(u.signum() < 0 ? 0 : 1);
                byte[] mag = u.abs().toByteArray();     // big-endian
                for (int k = 0; k < len - 1; k++) b(k < mag.length ? mag[mag.length - 1 - k] : 0);
                break;
            case 0x24:
                bytes(guidBytes((UUID) v));
                break;
            default:
                throw new SQLException("no encoding for type " + c.type);
        }
    }

    /** 1/300 s ticks since midnight. */
    static long ticks(LocalDateTime t) {
        return (t.toLocalTime().toNanoOfDay() * 3 + 5_000_000) / 10_000_000;
    }

    private static byte[] encode(Col c, Object v) {
        if (v instanceof byte[]) return (byte[]) v;
        if (v instanceof UUID) v = v.toString().toUpperCase();
        return v.toString().getBytes(c.isUnicode() ? StandardCharsets.UTF_16LE : SINGLE);
    }

    /** SQL Server keeps the first three groups of a GUID little-endian. */
    static byte[] guidBytes(UUID u) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        long hi = u.getMostSignificantBits();
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (hi >>> 32)).putShort((short) (hi >>> 16)).putShort((short) hi);
        bb.order(ByteOrder.BIG_ENDIAN).putLong(u.getLeastSignificantBits());
        return bb.array();
    }

    static UUID guid(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        long hi = ((long) bb.getInt() << 32) | ((bb.getShort() & 0xFFFFL) << 16) | (bb.getShort() & 0xFFFFL);
        return new UUID(hi, bb.order(ByteOrder.BIG_ENDIAN).getLong());
    }

    /** Reads column i of the current row in the Java form value() expects for the column's type. */
    static Object fetch(ResultSet rs, int i, Col c) throws SQLException {
        Object v;
        switch (c.type) {
            case 0x30: case 0x34: case 0x38: case 0x7F: case 0x26: v = rs.getLong(i); break;
            case 0x32: case 0x68: v = rs.getBoolean(i); break;
            case 0x3B: case 0x3E: case 0x6D: v = rs.getDouble(i); break;
            case 0x3C: case 0x7A: case 0x6E: case 0x6A: case 0x6C: v = rs.getBigDecimal(i); break;
            case 0x3D: case 0x3A: case 0x6F:
                try {
                    v = rs.getObject(i, LocalDateTime.class);
                } catch (SQLException e) {
                    v = rs.getObject(i, java.time.LocalTime.class);
                    if (v != null) v = EPOCH.atTime((java.time.LocalTime) v);
                }
                break;
            case 0x24:
                v = rs.getObject(i);
                if (v instanceof byte[]) v = guid((byte[]) v);
                else if (v != null && !(v instanceof UUID)) v = UUID.fromString(v.toString());
                break;
            case 0xA5: case 0xAD: case 0x22: case 0x25: case 0x2D:
                v = rs.getObject(i);
                if (v instanceof Blob) v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
                else if (v instanceof UUID) v = guidBytes((UUID) v);
                else if (v != null && !(v instanceof byte[])) v = rs.getBytes(i);
                break;
            default: v = rs.getString(i);
        }
        return rs.wasNull() ? null : v;
    }

    /** Ends the reply: the last DONE loses MORE, and a reply with no DONE gets one. */
    byte[] finish() {
        if (lastDone >= 0 && pos == lastDone + 9) buf[lastDone + 1] &= ~MORE;
        else done(DONE, 0, 0, 0);
        byte[] msg = Arrays.copyOf(buf, pos);
        pos = 0;
        lastDone = -1;
        return msg;
    }

    /** Sends a reply as type 4 packets of at most packet bytes; the last has status 1. */
    static void send(OutputStream out, byte[] msg, int packet) throws IOException {
        int off = 0;
        do {
            int n = Math.min(packet - 8, msg.length - off);
            boolean last = off + n == msg.length;
            byte[] p = new byte[n + 8];
            p[0] = 4;
            p[1] = (byte) (last ? 1 : 0);
            p[2] = (byte) ((n + 8) >> 8);
            p[3] = (byte) (n + 8);
            System.arraycopy(msg, off, p, 8, n);
            out.write(p);
            off += n;
        } while (off < msg.length);
        out.flush();
    }
}
