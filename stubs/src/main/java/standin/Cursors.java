// Stand-in for Microsoft SQL Server so the driver can run here (no SQL Server can run on these
// machines). This file is one session's API server cursors, which the driver opens for scrollable
// and updatable result sets: sp_cursoropen, sp_cursorfetch with SQL Server's fetch buffer,
// sp_cursor (positioned insert, update and delete) and the batch 'sp_cursorclose n'. A cursor
// keeps its rows, each with the key of its table row, so that it shows its own changes.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Cursors {

    static final int FIRST = 1, NEXT = 2, PREV = 4, LAST = 8, INFO = 0x100;
    /** sp_cursor optype bits; the driver adds SETPOSITION (0x20) to update and delete. */
    static final int UPDATE = 1, DELETE = 2, INSERT = 4;
    private static final Set<String> CLAUSES = Set.of("WHERE", "GROUP", "HAVING", "ORDER", "UNION", "OPTION", "FOR");
    private static final TokenWriter.Col INT = TokenWriter.Col.of("int", 4, 0, 0, true, false);

    private static final class Cursor {
        TokenWriter.Col[] cols;     // the columns, then the hidden ROWSTAT
        String[] names;             // the table column under each column, null for an expression
        String table, name;         // the table the rows come from: quoted with its schema, and
                                    // its lower-case name
        String[] key;               // its key columns: the primary key, else H2's _ROWID_
        String reread;              // the select list and key of one row, found by its key
        List<Object> rereadValues;  // the values of that SELECT's @@names
        boolean readOnly, closed;
        final List<Object[]> rows = new ArrayList<>();  // the values, ROWSTAT, then the key
        int start, count;           // fetch buffer: its first row (0 before the first, rows + 1
                                    // after the last) and its number of rows
    }

    private final SqlSession s;
    private final Connection h2;
    private final TokenWriter out;
    private final Map<Integer, Cursor> open = new HashMap<>();
    private int nextHandle = 1;

    Cursors(SqlSession s, Connection h2, TokenWriter out) {
        this.s = s;
        this.h2 = h2;
        this.out = out;
    }

    /** sp_cursoropen handle OUTPUT, stmt, scrollopt, ccopt, rowcount OUTPUT: runs the SELECT
     *  (at most rowCount rows when SET ROWCOUNT is on) and keeps its rows. */
    void open(List<SqlSession.Param> p, int rowCount) throws SqlSession.Failure {
        if (p.size() < 2 || p.get(1).value == null) throw new SqlSession.Failure(201, "Procedure 'sp_cursoropen' expects parameter '@stmt', which was not supplied.", true);
        String sql = p.get(1).value.toString();
        List<SqlSession.Tok> st = SqlSession.lex(sql);
        Cursor c = new Cursor();
        c.readOnly = p.size() > 3 && p.get(3).value instanceof Number && (((Number) p.get(3).value).intValue() & 1) != 0;
        try {
            int from = keyed(c, st);
            if (from >= 0) {
                String hidden = ", " + String.join(", ", c.key) + " ";
                sql = sql.substring(0, st.get(from).start) + hidden + sql.substring(st.get(from).start);
                st = SqlSession.lex(sql);
                int end = from + 1, depth = 0;
                for (; end < st.size() && (depth > 0 || !(st.get(end).kind == SqlSession.Tok.WORD && CLAUSES.contains(st.get(end).up()))); end++) {
                    if (st.get(end).sym('(')) depth++;
                    else if (st.get(end).sym(')')) depth--;
                }
                String where = " WHERE " + String.join(" = ? AND ", c.key) + " = ?";
                c.rereadValues = new ArrayList<>();
                c.reread = s.rewrite(st.subList(0, end), Map.of(), c.rereadValues) + where;
            }
            List<Object> values = new ArrayList<>();
            try (PreparedStatement ps = h2.prepareStatement(s.rewrite(st, Map.of(), values))) {
                for (int k = 0; k < values.size(); k++) ps.setObject(k + 1, values.get(k));
                if (rowCount > 0) ps.setMaxRows(rowCount);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount() - (c.key == null ? 0 : c.key.length);
                    c.cols = new TokenWriter.Col[n + 1];
                    c.names = new String[n];
                    for (int i = 0; i < n; i++) {
                        c.cols[i] = SqlSession.column(md, i + 1);
                        String t = md.getTableName(i + 1);
                        if (t != null && !t.isEmpty()) c.names[i] = md.getColumnName(i + 1);
                    }
                    c.cols[n] = TokenWriter.Col.of("int", 4, 0, 0, true, false);
                    c.cols[n].name = "ROWSTAT";
                    while (rs.next()) c.rows.add(row(c, rs));
                }
            }
        } catch (SQLException e) {
            throw SqlSession.failure(e, st);
        }
        int handle = nextHandle++;
        open.put(handle, c);
        out.colMetadata(c.cols);
        out.returnStatus(0);
        Object[] outputs = {handle, null, p.size() > 2 ? p.get(2).value : null, p.size() > 3 ? p.get(3).value : null, c.rows.size()};
        outputs(p, outputs);
    }

    /** Finds the one table a SELECT reads and its key; returns the index of the statement's FROM
     *  when the key can be added to it, else -1. */
    private int keyed(Cursor c, List<SqlSession.Tok> st) throws SQLException, SqlSession.Failure {
        int from = -1, depth = 0;
        for (int k = 0; k < st.size() && from < 0; k++) {
            if (st.get(k).sym('(')) depth++;
            else if (st.get(k).sym(')')) depth--;
            else if (depth == 0 && st.get(k).is("FROM")) from = k;
        }
        if (from < 0) return -1;
        String schema = null, table = null;
        List<Object> values = new ArrayList<>();
        try (PreparedStatement ps = h2.prepareStatement(s.rewrite(st, Map.of(), values))) {
            ResultSetMetaData md = ps.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String t = md.getTableName(i);
                if (t == null || t.isEmpty()) continue;
                if (table != null && !(t.equals(table) && md.getSchemaName(i).equals(schema))) return -1;
                table = t;
                schema = md.getSchemaName(i);
            }
        }
        if (table == null) return -1;
        c.table = quote(schema) + "." + quote(table);
        c.name = table.toLowerCase(Locale.ROOT);
        Map<Short, String> key = new TreeMap<>();
        try (ResultSet rs = h2.getMetaData().getPrimaryKeys(null, schema, table)) {
            while (rs.next()) key.put(rs.getShort("KEY_SEQ"), quote(rs.getString("COLUMN_NAME")));
        }
        c.key = key.isEmpty() ? new String[] {"_ROWID_"} : key.values().toArray(new String[0]);
        return from;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** The current row of rs as the cursor keeps it: its values, ROWSTAT 1 and its key. */
    private static Object[] row(Cursor c, ResultSet rs) throws SQLException {
        int n = c.cols.length - 1, keys = c.key == null ? 0 : c.key.length;
        Object[] row = new Object[n + 1 + keys];
        for (int i = 0; i < n; i++) row[i] = TokenWriter.fetch(rs, i + 1, c.cols[i]);
        row[n] = 1L;
        for (int k = 0; k < keys; k++) row[n + 1 + k] = rs.getObject(n + 1 + k);
        return row;
    }

    /** One RETURNVALUE for each OUTPUT parameter, in order, from values[its position]. */
    private void outputs(List<SqlSession.Param> p, Object[] values) throws SqlSession.Failure {
        try {
            for (int k = 0; k < p.size(); k++) {
                if (p.get(k).output) out.returnValue(INT, k < values.length && values[k] instanceof Number ? ((Number) values[k]).intValue() : null);
            }
        } catch (SQLException e) {
            throw new SqlSession.Failure(50000, e.getMessage(), true);
        }
    }

    private Cursor cursor(List<SqlSession.Param> p) throws SqlSession.Failure {
        Cursor c = p.isEmpty() || !(p.get(0).value instanceof Number) ? null : open.get(((Number) p.get(0).value).intValue());
        if (c == null || c.closed) throw new SqlSession.Failure(16917, "Cursor is not open.", false);
        return c;
    }

    private static int number(List<SqlSession.Param> p, int k) {
        return k < p.size() && p.get(k).value instanceof Number ? ((Number) p.get(k).value).intValue() : 0;
    }

    /** sp_cursorfetch handle, fetchtype, rownum, nrows: moves the fetch buffer and sends its rows;
     *  fetch type 0x100 reports the buffer's first row (0 before the first row, -1 after the last)
     *  and the number of rows. */
    void fetch(List<SqlSession.Param> p) throws SqlSession.Failure {
        Cursor c = cursor(p);
        int type = number(p, 1), rownum = number(p, 2), nrows = number(p, 3), total = c.rows.size();
        if (type == INFO) {
            out.returnStatus(0);
            int at = c.start < 1 ? 0 : c.start > total ? -1 : c.start;
            outputs(p, new Object[] {null, null, at, total});
            return;
        }
        int start;
        switch (type) {
            case FIRST: start = 1; break;
            case NEXT: start = c.start < 1 ? 1 : c.start + c.count; break;
            case PREV: start = c.start <= 1 ? 0 : Math.max(1, c.start - nrows); break;
            case LAST: start = Math.max(1, total - nrows + 1); break;
            default: start = rownum < 0 ? total + rownum + 1 : rownum;   // ABSOLUTE (16)
        }
        c.start = start < 1 ? 0 : Math.min(start, total + 1);
        c.count = c.start < 1 ? 0 : Math.max(0, Math.min(nrows, total - c.start + 1));
        out.colMetadata(c.cols);
        try {
            for (int k = 0; k < c.count; k++) out.row(c.cols, c.rows.get(c.start - 1 + k));
        } catch (SQLException e) {
            throw new SqlSession.Failure(50000, e.getMessage(), true);
        }
        out.returnStatus(0);
    }

    /** sp_cursor handle, optype, rownum, table, values: inserts a row, or updates or deletes row
     *  rownum of the fetch buffer, in the cursor's table and in the cursor. The values are
     *  parameters named after the cursor's columns. */
    void change(List<SqlSession.Param> p) throws SqlSession.Failure {
        Cursor c = cursor(p);
        int op = number(p, 1), rownum = number(p, 2);
        if (c.readOnly) throw new SqlSession.Failure(16929, "The cursor is READ ONLY.", false);
        if (c.key == null) throw new SqlSession.Failure(16933, "The cursor does not include the table being modified or the table is not updatable through the cursor.", false);
        int at = -1;
        if ((op & INSERT) == 0) {
            if (rownum < 1 || rownum > c.count) throw new SqlSession.Failure(16931, "There is no row " + rownum + " in the current fetch buffer for the cursor.", false);
            at = c.start - 2 + rownum;
        }
        List<String> set = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<String, SqlSession.Decl> decls = SqlSession.CATALOG.getOrDefault(c.name, Map.of());
        for (SqlSession.Param v : p.subList(Math.min(4, p.size()), p.size())) {
            if (v.name.isEmpty()) continue;     // an unnamed statement: INSERT <table> DEFAULT VALUES
            String label = v.name.substring(1);
            int i = 0;
            while (i < c.names.length && !c.cols[i].name.equalsIgnoreCase(label)) i++;
            if (i == c.names.length || c.names[i] == null) throw new SqlSession.Failure(207, "Invalid column name '" + label + "'.", false);
            set.add(quote(c.names[i]));
            SqlSession.Decl d = decls.get(c.names[i].toLowerCase(Locale.ROOT));
            values.add(d == null ? v.value : SqlSession.coerce(v.value, d));
        }
        String sql = c.reread;
        try {
            Object[] key = at < 0 ? null : keyOf(c, c.rows.get(at));
            if ((op & DELETE) != 0) {
                sql = "DELETE FROM " + c.table + " WHERE " + String.join(" = ? AND ", c.key) + " = ?";
                if (update(sql, List.of(), key) == 0) throw gone();
                c.rows.remove(at);
                c.count = Math.max(0, Math.min(c.count, c.rows.size() - c.start + 1));
            } else if ((op & UPDATE) != 0) {
                sql = "UPDATE " + c.table + " SET " + String.join(" = ?, ", set) + " = ? WHERE " + String.join(" = ? AND ", c.key) + " = ?";
                if (update(sql, values, key) == 0) throw gone();
                for (int k = 0; k < c.key.length; k++) {
                    int i = set.indexOf(c.key[k]);
                    if (i >= 0) key[k] = values.get(i);
                }
                c.rows.set(at, reread(c, key));
            } else {
                sql = "INSERT INTO " + c.table + (set.isEmpty() ? " DEFAULT VALUES"
                    : " (" + String.join(", ", set) + ") VALUES (" + "?, ".repeat(set.size() - 1) + "?)");
                c.rows.add(reread(c, insert(c, sql, values)));
            }
        } catch (SQLException e) {
            throw SqlSession.failure(e, SqlSession.lex(sql));
        }
        out.returnStatus(0);
    }

    private static SqlSession.Failure gone() {
        return new SqlSession.Failure(16934, "Optimistic concurrency check failed. The row was modified outside of this cursor.", false);
    }

    private static Object[] keyOf(Cursor c, Object[] row) {
        Object[] key = new Object[c.key.length];
        System.arraycopy(row, c.cols.length, key, 0, key.length);
        return key;
    }

    private int update(String sql, List<Object> values, Object[] key) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement(sql)) {
            int k = 0;
            for (Object v : values) ps.setObject(++k, v);
            for (Object v : key) ps.setObject(++k, v);
            return ps.executeUpdate();
        }
    }

    /** Inserts the row and returns its key. */
    private Object[] insert(Cursor c, String sql, List<Object> values) throws SQLException {
        boolean rowId = c.key[0].equals("_ROWID_");
        String[] names = new String[c.key.length];
        for (int k = 0; k < names.length; k++) names[k] = c.key[k].substring(1, c.key[k].length() - 1).replace("\"\"", "\"");
        try (PreparedStatement ps = rowId ? h2.prepareStatement(sql) : h2.prepareStatement(sql, names)) {
            for (int k = 0; k < values.size(); k++) ps.setObject(k + 1, values.get(k));
            ps.executeUpdate();
            if (!rowId) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    Object[] key = new Object[names.length];
                    for (int k = 0; k < key.length; k++) key[k] = rs.getObject(k + 1);
                    return key;
                }
            }
        }
        try (PreparedStatement ps = h2.prepareStatement("SELECT MAX(_ROWID_) FROM " + c.table); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return new Object[] {rs.getObject(1)};
        }
    }

    /** The row with this key as the cursor's SELECT shows it. */
    private Object[] reread(Cursor c, Object[] key) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement(c.reread)) {
            int k = 0;
            for (Object v : c.rereadValues) ps.setObject(++k, v);
            for (Object v : key) ps.setObject(++k, v);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("the row left the table", "02000");
                return row(c, rs);
            }
        }
    }

    /** The batch 'sp_cursorclose handle'. */
    void close(List<SqlSession.Tok> st) throws SqlSession.Failure {
        Integer handle = st.size() == 2 && st.get(1).text.matches("\\d{1,9}") ? Integer.valueOf(st.get(1).text) : null;
        if (handle == null || open.remove(handle) == null) throw new SqlSession.Failure(16917, "Cursor is not open.", false);
        out.returnStatus(0);
    }

    /** A commit with CURSOR_CLOSE_ON_COMMIT on closes every cursor; their handles stay until
     *  sp_cursorclose. */
    void committed() {
        for (Cursor c : open.values()) c.closed = true;
    }
}
