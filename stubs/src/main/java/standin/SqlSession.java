// Stand-in for Microsoft SQL Server so the driver can run here (no SQL Server can run on these
// machines). This file is the SQL layer of one session: it splits T-SQL batches into statements,
// does itself what H2 cannot (transactions, SET options, @@ values, the declared SQL Server type of
// each column), hands the rest to an embedded H2 database and writes the results as TDS tokens.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlSession {

    static final String URL = "jdbc:h2:mem:master;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    static final String DATABASE = "master";

    /** Declared SQL Server types of each table's columns, by lower-case table and column name. */
    static final Map<String, Map<String, Decl>> CATALOG = new ConcurrentHashMap<>();
    /** The database's last rowversion (@@DBTS). */
    static final AtomicLong DBTS = new AtomicLong();

    private static final Set<String> TYPES = Set.of("tinyint", "smallint", "int", "bigint", "bit", "real", "float",
        "money", "smallmoney", "decimal", "numeric", "datetime", "smalldatetime", "char", "varchar", "nchar",
        "nvarchar", "text", "ntext", "image", "binary", "varbinary", "timestamp", "uniqueidentifier");
    private static final Set<String> STARTS = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "SET", "IF", "BEGIN",
        "COMMIT", "ROLLBACK", "SAVE", "CREATE", "DROP", "ALTER", "USE", "DECLARE", "EXEC", "EXECUTE", "PRINT",
        "TRUNCATE", "GRANT", "RETURN", "READTEXT");
    private static final Set<String> GLUE = Set.of("ON", "UNION", "ALL", "EXCEPT", "INTERSECT", "AS", "FOR");
    private static final Set<String> LIST_END = Set.of("FROM", "INTO", "WHERE", "GROUP", "ORDER", "HAVING", "UNION");
    private static final Set<String> NOT_VALUE = Set.of("SELECT", "DISTINCT", "ALL", "TOP", "CASE", "WHEN", "THEN",
        "ELSE", "AND", "OR", "NOT", "LIKE", "IN", "IS", "AS");
    private static final Map<String, Integer> DML = Map.of("INSERT", TokenWriter.CMD_INSERT,
        "UPDATE", TokenWriter.CMD_UPDATE, "DELETE", TokenWriter.CMD_DELETE);
    private static final Pattern TIME_ONLY = Pattern.compile("N?' (\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?)'");

    /** A declared SQL Server type: of a column, or of a parameter of sp_prepare. */
    static final class Decl {
        String name, type;
        int len = 1, prec = 18, scale;
        boolean identity;
    }

    /** An RPC parameter as the client sent it. */
    static final class Param {
        String name;
        boolean output;
        TokenWriter.Col type;
        Object value;
    }

    /** A value bound to an @name in the SQL text. */
    static final class Bind {
        final Decl type;
        final Object value;
        Bind(Decl type, Object value) { this.type = type; this.value = value; }
    }

    private static final class Prepared {
        String sql, defs;
        List<Decl> params;
    }

    /** An error to report with SQL Server's number; abort ends the rest of the batch. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int number;
        final boolean abort;
        Failure(int number, String message, boolean abort) {
            super(message);
            this.number = number;
            this.abort = abort;
        }
    }

    /** The request was stopped by an attention. */
    static final class Cancelled extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    final Connection h2;
    private final TokenWriter out;
    private final Procedures procs;
    final String serverName;
    /** The database the session is in: a name only, as every database shares the one store. */
    String database = DATABASE;
    private int tranCount, rowCount;
    private String tranName;
    private BigDecimal lastIdentity;
    private final Map<String, Savepoint> savepoints = new HashMap<>();
    private final Map<String, String> options = new HashMap<>();
    private final Map<Integer, Prepared> prepared = new HashMap<>();
    private int nextHandle = 1;
    private volatile Statement current;
    volatile boolean attention;
    private final Cursors cursors;
    /** The select-list items of the statement last rewritten that hold a text pointer. */
    private final BitSet pointerItems = new BitSet();

    SqlSession(TokenWriter out, String serverName) throws SQLException {
        this.out = out;
        this.serverName = serverName;
        procs = new Procedures(this, out);
        h2 = DriverManager.getConnection(URL);
        h2.setSchema("dbo");
        cursors = new Cursors(this, h2, out);
    }

    /** Prepares a new in-memory database: schema dbo, the DATALENGTH and TEXTPTR functions and
     *  the catalogue's system tables (Catalog.init); no declarations of an earlier store remain. */
    static void initDatabase(Connection c) throws SQLException {
        CATALOG.clear();
        Procedures.clear();
        try (Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS dbo");
            c.setSchema("dbo");
            s.execute("CREATE ALIAS IF NOT EXISTS DATALENGTH FOR 'standin.SqlSession.dataLength'");
            s.execute("CREATE ALIAS IF NOT EXISTS NDATALENGTH FOR 'standin.SqlSession.nDataLength'");
            s.execute("CREATE ALIAS IF NOT EXISTS TEXTPTR FOR 'standin.TextPointers.pointer'");
        }
        Catalog.init(c);
    }

    /** Stops the running statement; the request then ends at the next check. */
    void cancel() {
        attention = true;
        Statement s = current;
        if (s != null) {
            try {
                s.cancel();
            } catch (SQLException e) {
                // the statement has ended meanwhile
            }
        }
    }

    void close() {
        try {
            if (!h2.getAutoCommit()) h2.rollback();
            h2.close();
        } catch (SQLException e) {
            // the session ends either way
        }
    }

    // ---------------------------------------------------------------- requests

    /** A SQL batch: each statement answers with its results and a DONE. */
    void batch(String text) {
        try {
            run(split(lex(text)), new HashMap<>(), false);
        } catch (Cancelled c) {
            out.done(TokenWriter.DONE, TokenWriter.ERROR, 0, 0);
        }
    }

    /** An RPC; the system procedures of prepared statements and server cursors are answered here. */
    void rpc(String name, List<Param> params) {
        String proc = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        try {
            switch (proc) {
                case "sp_prepare": prepare(params); break;
                case "sp_execute": execute(params); break;
                case "sp_unprepare":
                    // An unknown handle is removed silently here and still answers with status 0,
                    // while SQL Server reports an error when no prepared statement has that
                    // handle.
                    prepared.remove(handle(params));
                    out.returnStatus(0);
                    break;
                case "sp_sproc_columns": procs.sprocColumns(params); break;
                case "sp_cursoropen": cursors.open(params, rowCount); break;
                case "sp_cursorfetch": cursors.fetch(params); break;
                case "sp_cursor": cursors.change(params); break;
                default:
                    if (!procs.call(name, params)) throw new Failure(2812, "Could not find stored procedure '" + name + "'.", true);
            }
            out.done(TokenWriter.DONEPROC, 0, 0, 0);
        } catch (Failure f) {
            error(f);
            out.done(TokenWriter.DONEPROC, TokenWriter.ERROR, 0, 0);
        } catch (Cancelled c) {
            out.done(TokenWriter.DONEPROC, TokenWriter.ERROR, 0, 0);
        }
    }

    private void prepare(List<Param> params) throws Failure {
        if (params.size() < 3) throw new Failure(201, "Procedure 'sp_prepare' expects parameter '@stmt', which was not supplied.", true);
        Prepared p = new Prepared();
        p.defs = params.get(1).value == null ? "" : params.get(1).value.toString();
        p.sql = String.valueOf(params.get(2).value);
        p.params = new ArrayList<>();
        for (List<Tok> def : items(lex(p.defs), 0, -1)) {
            if (def.size() < 2 || def.get(0).kind != Tok.VAR) throw syntax(def.isEmpty() ? null : def.get(0));
            Decl d = decl(def, 1);
            d.name = def.get(0).text;
            p.params.add(d);
        }
        int h = nextHandle++;
        prepared.put(h, p);
        out.returnStatus(0);
        try {
            out.returnValue(TokenWriter.Col.of("int", 4, 0, 0, true, false), h);
        } catch (SQLException e) {
            throw new Failure(50000, e.getMessage(), true);
        }
    }

    private void execute(List<Param> params) throws Failure {
        Prepared p = prepared.get(handle(params));
        Map<String, Bind> binds = new HashMap<>();
        for (int k = 0; k < p.params.size(); k++) {
            Decl d = p.params.get(k);
            binds.put(d.name.toLowerCase(Locale.ROOT), new Bind(d, coerce(params.get(k + 1).value, d)));
        }
        run(split(lex(p.sql)), binds, true);
        out.returnStatus(0);
    }

    private static int handle(List<Param> params) throws Failure {
        if (params.isEmpty() || !(params.get(0).value instanceof Number)) {
            throw new Failure(201, "Procedure expects parameter '@handle', which was not supplied.", true);
        }
        return ((Number) params.get(0).value).intValue();
    }

    // ---------------------------------------------------------------- statements

    void run(List<List<Tok>> stmts, Map<String, Bind> binds, boolean inProc) {
        for (int k = 0; k < stmts.size(); k++) {
            if (attention) throw new Cancelled();
            List<Tok> st = stmts.get(k);
            try {
                if (st.get(0).is("IF")) {
                    // A false condition skips just the single next statement that split produced;
                    // SQL Server skips a whole BEGIN...END block after IF and runs an ELSE branch
                    // where one is given.
                    if (k + 1 == stmts.size()) throw syntax(null);
                    if (!condition(st.subList(1, st.size()), binds)) k++;
                    continue;
                }
                statement(st, binds, inProc);
            } catch (Failure f) {
                error(f);
                done(inProc, TokenWriter.ERROR, 0, 0);
                if (f.abort) return;
            } catch (SQLException e) {
                if (attention) throw new Cancelled();
                Failure f = failure(e, st);
                error(f);
                done(inProc, TokenWriter.ERROR, 0, 0);
                if (f.abort) return;
            } catch (Cancelled c) {
                throw c;
            } catch (Procedures.Return r) {
                return;
            } catch (RuntimeException e) {
                error(new Failure(50000, e.toString(), true));
                done(inProc, TokenWriter.ERROR, 0, 0);
                return;
            }
        }
    }

    private void statement(List<Tok> st, Map<String, Bind> binds, boolean inProc) throws Failure, SQLException {
        if (Catalog.answers(st)) {
            new Catalog(h2, out, database, inProc).run(st);
            return;
        }
        if (procs.statement(st, binds, inProc)) return;
        switch (st.get(0).up()) {
            case "SET": set(st); break;
            case "BEGIN":
                if (st.size() < 2 || !(st.get(1).is("TRAN") || st.get(1).is("TRANSACTION"))) throw syntax(st.get(0));
                if (tranCount++ == 0) {
                    h2.setAutoCommit(false);
                    tranName = name(st, 1);
                }
                break;
            case "COMMIT":
                if (tranCount == 0) throw new Failure(3902, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.", false);
                if (--tranCount == 0) endTransaction(true);
                break;
            case "ROLLBACK": rollback(st); break;
            case "SAVE":
                String sp = name(st, 1);
                if (sp == null) throw syntax(st.get(st.size() - 1));
                if (tranCount == 0) throw new Failure(628, "Cannot issue SAVE TRANSACTION when there is no active transaction.", false);
                savepoints.put(sp.toLowerCase(Locale.ROOT), h2.setSavepoint(sp));
                break;
            case "READTEXT":
                TextPointers.readText(h2, out, st);
                done(inProc, TokenWriter.COUNT, TokenWriter.CMD_SELECT, 1);
                return;
            case "SP_CURSORCLOSE":
                cursors.close(st);
                out.done(TokenWriter.DONEPROC, 0, 0, 0);
                return;
            case "USE":
                String db = st.size() > 1 ? unquote(st.get(1).text) : "";
                if (db.isEmpty()) throw syntax(st.get(0));
                out.envChange(1, db, database);
                out.message(false, 5701, 1, out.tds42 ? 10 : 0, "Changed database context to '" + db + "'.", serverName, 1);
                database = db;
                break;
            default:
                h2(st, binds, inProc);
                return;
        }
        done(inProc, 0, 0, 0);
    }

    private void rollback(List<Tok> st) throws Failure, SQLException {
        String name = name(st, 1);
        if (tranCount == 0) throw new Failure(3903, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.", false);
        if (name != null && savepoints.containsKey(name.toLowerCase(Locale.ROOT))) {
            h2.rollback(savepoints.get(name.toLowerCase(Locale.ROOT)));
        } else if (name != null && !name.equalsIgnoreCase(tranName)) {
            throw new Failure(6401, "Cannot roll back " + name + ". No transaction or savepoint of that name was found.", false);
        } else {
            endTransaction(false);
        }
    }

    private void endTransaction(boolean commit) throws SQLException {
        tranCount = 0;
        savepoints.clear();
        try {
            if (commit) h2.commit(); else h2.rollback();
            if (commit && "ON".equalsIgnoreCase(options.get("cursor_close_on_commit"))) cursors.committed();
        } finally {
            h2.setAutoCommit(true);
        }
    }

    /** The name after BEGIN/SAVE/ROLLBACK [TRAN|TRANSACTION|WORK], or null. */
    private static String name(List<Tok> st, int k) {
        if (k < st.size() && (st.get(k).is("TRAN") || st.get(k).is("TRANSACTION") || st.get(k).is("WORK"))) k++;
        return k < st.size() ? unquote(st.get(k).text) : null;
    }

    private void set(List<Tok> st) throws Failure, SQLException {
        if (st.size() < 3) throw syntax(st.get(st.size() - 1));
        Tok opt = st.get(1);
        if (opt.kind == Tok.VAR) throw undeclared(opt);
        switch (opt.up()) {
            case "ROWCOUNT":
                rowCount = number(st);
                break;
            case "TRANSACTION":
                String level = "";
                for (Tok t : st.subList(2, st.size())) level += " " + t.up();
                int iso = level.endsWith("READ UNCOMMITTED") ? Connection.TRANSACTION_READ_UNCOMMITTED
                    : level.endsWith("READ COMMITTED") ? Connection.TRANSACTION_READ_COMMITTED
                    : level.endsWith("REPEATABLE READ") ? Connection.TRANSACTION_REPEATABLE_READ
                    : level.endsWith("SERIALIZABLE") ? Connection.TRANSACTION_SERIALIZABLE : 0;
                if (iso == 0 || !level.startsWith(" ISOLATION LEVEL")) throw syntax(st.get(st.size() - 1));
                h2.setTransactionIsolation(iso);
                break;
            case "LOCK_TIMEOUT":
                int ms = number(st);
                try (PreparedStatement ps = h2.prepareStatement("SET LOCK_TIMEOUT ?")) {
                    // SQL Server reads -1 as waiting without limit; here it becomes H2's largest
                    // timeout, Integer.MAX_VALUE milliseconds, about 24.8 days, so the wait still
                    // has an end.
                    ps.setInt(1, ms < 0 ? Integer.MAX_VALUE : ms);
                    ps.execute();
                }
                break;
            default:
                // SET option[, option...] ON|OFF, or SET option value
                String value = st.get(st.size() - 1).text;
                for (Tok t : st.subList(1, st.size() - 1)) {
                    // Options are only recorded in this map, and the only one read in this class
                    // is cursor_close_on_commit, at commit. SET NOCOUNT ON therefore still leaves
                    // the row count in every DONE, where SQL Server would drop it.
                    if (t.kind == Tok.WORD) options.put(t.text.toLowerCase(Locale.ROOT), value);
                    else if (!t.sym(',')) throw syntax(t);
                }
        }
    }

    /** The value of SET option n, n possibly negative. */
    private static int number(List<Tok> st) throws Failure {
        String n = "";
        for (Tok t : st.subList(2, st.size())) n += t.text;
        try {
            return Integer.parseInt(n);
        } catch (NumberFormatException e) {
            throw syntax(st.get(2));
        }
    }

    private boolean condition(List<Tok> cond, Map<String, Bind> binds) throws Failure, SQLException {
        List<Object> values = new ArrayList<>();
        String expr = rewrite(cond, binds, values);
        try (PreparedStatement ps = h2.prepareStatement("SELECT CASE WHEN " + expr + " THEN 1 ELSE 0 END")) {
            for (int k = 0; k < values.size(); k++) ps.setObject(k + 1, values.get(k));
            current = ps;
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) == 1;
            }
        } finally {
            current = null;
        }
    }

    /** Runs one statement on H2 and writes its result set or its count. */
    private void h2(List<Tok> st, Map<String, Bind> binds, boolean inProc) throws Failure, SQLException {
        String verb = st.get(0).up();
        List<Object> values = new ArrayList<>();
        Map<String, Decl> created = null;
        String sql;
        if (verb.equals("CREATE") && st.size() > 2 && st.get(1).is("TABLE")) {
            created = new LinkedHashMap<>();
            sql = createTable(st, created);
        } else {
            sql = rewrite(st, binds, values);
        }
        Map<String, Decl> target = verb.equals("INSERT") ? CATALOG.get(key(insertTable(st))) : null;
        String identity = null;
        if (target != null) {
            for (Decl d : target.values()) if (d.identity) identity = d.name;
        }
        try (PreparedStatement ps = identity != null ? h2.prepareStatement(sql, new String[] {identity}) : h2.prepareStatement(sql)) {
            for (int k = 0; k < values.size(); k++) ps.setObject(k + 1, values.get(k));
            // JDBC's setMaxRows caps only the rows a result set returns, so SET ROWCOUNT here
            // limits queries alone. SQL Server's SET ROWCOUNT also stops INSERT, UPDATE and DELETE
            // after that many rows.
            if (rowCount > 0) ps.setMaxRows(rowCount);
            current = ps;
            if (attention) throw new Cancelled();
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    result(rs, inProc);
                }
                return;
            }
            int count = Math.max(0, ps.getUpdateCount());
            Integer cmd = DML.get(verb);
            if (cmd != null) {
                if (verb.equals("INSERT") && count > 0) lastIdentity = identity == null ? null : lastKey(ps);
                procs.fire(st);
                done(inProc, TokenWriter.COUNT, cmd, count);
                return;
            }
        } finally {
            current = null;
        }
        if (created != null) tableCreated(st, created);
        if (verb.equals("DROP") && st.size() > 2 && st.get(1).is("TABLE")) {
            for (List<Tok> name : items(st, 2, st.size())) CATALOG.remove(key(name));
        }
        done(inProc, 0, 0, 0);
    }

    private static BigDecimal lastKey(Statement s) throws SQLException {
        Object last = null;
        try (ResultSet keys = s.getGeneratedKeys()) {
            while (keys.next()) last = keys.getObject(1);
        }
        return last == null ? null : new BigDecimal(last.toString());
    }

    /** COLMETADATA, the rows and a DONE with the row count. */
    private void result(ResultSet rs, boolean inProc) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        TokenWriter.Col[] cols = new TokenWriter.Col[md.getColumnCount()];
        for (int i = 0; i < cols.length; i++) cols[i] = pointerItems.get(i) ? TextPointers.column(md, i + 1) : column(md, i + 1);
        out.colMetadata(cols);
        Object[] row = new Object[cols.length];
        int rows = 0;
        while (rs.next()) {
            if (attention) throw new Cancelled();
            for (int i = 0; i < cols.length; i++) row[i] = TokenWriter.fetch(rs, i + 1, cols[i]);
            out.row(cols, row);
            rows++;
        }
        done(inProc, TokenWriter.COUNT, TokenWriter.CMD_SELECT, rows);
    }

    /** A result column: the declared type when it comes straight from a table, else from H2's type. */
    static TokenWriter.Col column(ResultSetMetaData md, int i) throws SQLException {
        boolean nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
        boolean identity = md.isAutoIncrement(i);
        String table = md.getTableName(i) == null ? "" : md.getTableName(i);
        Map<String, Decl> cols = table.isEmpty() ? null : CATALOG.get(table.toLowerCase(Locale.ROOT));
        String name = md.getColumnName(i);
        Decl d = cols == null || name == null ? null : cols.get(name.toLowerCase(Locale.ROOT));
        TokenWriter.Col c;
        if (d != null) {
            c = TokenWriter.Col.of(d.type, d.len, d.prec, d.scale, nullable, identity);
        } else {
            int p = md.getPrecision(i), s = md.getScale(i);
            String type;
            switch (md.getColumnType(i)) {
                case Types.TINYINT: type = "tinyint"; break;
                case Types.SMALLINT: type = "smallint"; break;
                case Types.INTEGER: case Types.NULL: type = "int"; break;
                case Types.BIGINT: type = "bigint"; break;
                case Types.BOOLEAN: case Types.BIT: type = "bit"; break;
                case Types.REAL: case Types.FLOAT: case Types.DOUBLE: type = p <= 24 ? "real" : "float"; break;
                case Types.NUMERIC: type = "numeric"; break;
                case Types.DECIMAL: type = "decimal"; break;
                case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: type = "datetime"; break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    type = "UUID".equals(md.getColumnTypeName(i)) ? "uniqueidentifier" : p > 8000 ? "image"
                        : md.getColumnType(i) == Types.BINARY ? "binary" : "varbinary";
                    break;
                case Types.CHAR: case Types.NCHAR: type = p > 4000 ? "ntext" : "nchar"; break;
                default: type = p > 4000 ? "ntext" : "nvarchar";
            }
            c = TokenWriter.Col.of(type, Math.max(1, p), p, s, nullable, identity);
        }
        c.name = md.getColumnLabel(i);
        c.table = table;
        return c;
    }

    void done(boolean inProc, int status, int cmd, long count) {
        out.done(inProc ? TokenWriter.DONEINPROC : TokenWriter.DONE, status | TokenWriter.MORE, cmd, count);
    }

    private void error(Failure f) {
        out.message(true, f.number, 1, 16, f.getMessage(), serverName, 1);
    }

    // ---------------------------------------------------------------- rewriting for H2

    /** The statement's text for H2: @names and @@values become typed parameters, plus the T-SQL
     *  forms H2 reads otherwise (string-literal aliases, DATALENGTH, time-only datetime strings). */
    String rewrite(List<Tok> st, Map<String, Bind> binds, List<Object> values) throws Failure {
        StringBuilder sb = new StringBuilder();
        boolean inList = false;
        int depth = 0, item = 0;
        pointerItems.clear();
        for (int k = 0; k < st.size(); k++) {
            Tok t = st.get(k);
            if (k > 0) sb.append(t.src, st.get(k - 1).end, t.start);
            String r = t.text;
            if (t.sym('(')) depth++;
            else if (t.sym(')')) depth--;
            else if (t.sym(',') && depth == 0 && inList) item++;
            else if (t.kind == Tok.WORD && depth == 0) {
                if (t.is("SELECT")) inList = true;
                else if (LIST_END.contains(t.up())) inList = false;
            }
            if (t.kind == Tok.VAR) {
                r = variable(t, binds, values);
            } else if (t.is("DATALENGTH")) {
                r = k + 3 < st.size() && st.get(k + 1).sym('(') && st.get(k + 3).sym(')') ? dataLengthOf(st, st.get(k + 2)) : "OCTET_LENGTH";
            } else if (t.is("TEXTPTR") && inList && k + 1 < st.size() && st.get(k + 1).sym('(')) {
                r = TextPointers.call(st, k);
                k = TextPointers.close(st, k);
                pointerItems.set(item);
            } else if (t.kind == Tok.STR) {
                Matcher m = TIME_ONLY.matcher(t.text);
                if (inList && depth == 0 && isAlias(st, k)) r = '"' + literal(t.text).replace("\"", "\"\"") + '"';
                else if (m.matches()) r = "'1900-01-01 " + m.group(1) + "'";
            }
            sb.append(r);
        }
        return sb.toString();
    }

    /** A string literal standing where T-SQL reads it as a column alias. */
    private static boolean isAlias(List<Tok> st, int k) {
        Tok prev = st.get(k - 1);
        if (prev.is("AS")) return true;
        Tok next = k + 1 < st.size() ? st.get(k + 1) : null;
        if (next != null && !next.sym(',') && !(next.kind == Tok.WORD && LIST_END.contains(next.up()))) return false;
        if (prev.kind == Tok.NUM) return !(k > 1 && st.get(k - 2).is("TOP"));
        return prev.kind == Tok.STR || prev.kind == Tok.QID || prev.kind == Tok.VAR || prev.sym(')')
            || (prev.kind == Tok.WORD && !NOT_VALUE.contains(prev.up()));
    }

    /** The function for DATALENGTH(arg): two bytes a character for a Unicode literal or a column
     *  declared nchar, nvarchar or ntext in one of the statement's tables, the bytes in the
     *  single-byte charset for the other literals and character columns, else H2's OCTET_LENGTH. */
    private static String dataLengthOf(List<Tok> st, Tok arg) {
        String type = arg.kind == Tok.STR ? (arg.text.charAt(0) == '\'' ? "char" : "nchar") : "";
        for (int k = 1; k < st.size() && type.isEmpty() && (arg.kind == Tok.WORD || arg.kind == Tok.QID); k++) {
            Tok p = st.get(k - 1);
            if (!(p.is("FROM") || p.is("JOIN") || p.is("UPDATE") || p.is("INTO") || p.sym(','))) continue;
            Map<String, Decl> cols = CATALOG.get(key(st.get(k).text));
            Decl d = cols == null ? null : cols.get(key(arg.text));
            if (d != null) type = d.type;
        }
        switch (type) {
            case "nchar": case "nvarchar": case "ntext": return "NDATALENGTH";
            case "char": case "varchar": case "text": return "DATALENGTH";
            default: return "OCTET_LENGTH";
        }
    }

    private String variable(Tok t, Map<String, Bind> binds, List<Object> values) throws Failure {
        String name = t.up();
        Object v;
        String type;
        switch (name) {
            case "@@IDENTITY": v = lastIdentity; type = "NUMERIC(38,0)"; break;
            case "@@TRANCOUNT": v = tranCount; type = "INT"; break;
            default:
                // Any @@ name other than @@IDENTITY and @@TRANCOUNT is reported here as a syntax
                // error, while SQL Server defines many more, such as @@ROWCOUNT and @@ERROR.
                if (name.startsWith("@@")) throw syntax(t);
                Bind b = binds.get(t.text.toLowerCase(Locale.ROOT));
                if (b == null) throw undeclared(t);
                v = b.value;
                type = h2Type(b.type);
        }
        values.add(v);
        return "CAST(? AS " + type + ")";
    }

    /** H2's form of a declared type, used to type the parameters that stand for @names. */
    static String h2Type(Decl d) {
        switch (d.type) {
            case "tinyint": case "smallint": return "SMALLINT";
            case "int": return "INT";
            case "bigint": return "BIGINT";
            case "bit": return "BOOLEAN";
            case "real": return "REAL";
            case "float": return "DOUBLE PRECISION";
            case "money": return "NUMERIC(19,4)";
            case "smallmoney": return "NUMERIC(10,4)";
            case "decimal": case "numeric": return "NUMERIC(" + d.prec + "," + d.scale + ")";
            case "datetime": case "smalldatetime": return "TIMESTAMP(3)";
            case "char": case "nchar": return "CHAR(" + d.len + ")";
            case "varchar": case "nvarchar": return "VARCHAR(" + d.len + ")";
            case "binary": return "BINARY(" + d.len + ")";
            case "varbinary": return "VARBINARY(" + d.len + ")";
            case "timestamp": return "BINARY(8)";
            case "image": return "VARBINARY";
            case "uniqueidentifier": return "UUID";
            default: return "VARCHAR";
        }
    }

    /** CREATE TABLE for H2: records the declared types and writes tinyint, timestamp and the
     *  datetimes in forms the Fixup trigger completes; drops a trailing comma. */
    private String createTable(List<Tok> st, Map<String, Decl> created) {
        int open = 2;
        while (open < st.size() && !st.get(open).sym('(')) open++;
        Map<Integer, String> repl = new HashMap<>();
        for (List<Tok> def : items(st, open + 1, -1)) {
            if (def.size() < 2 || Set.of("CONSTRAINT", "PRIMARY", "UNIQUE", "FOREIGN", "CHECK", "INDEX").contains(def.get(0).up())) continue;
            Decl d = decl(def, 1);
            if (d == null) continue;
            d.name = unquote(def.get(0).text);
            for (Tok t : def) d.identity |= t.is("IDENTITY");
            created.put(d.name.toLowerCase(Locale.ROOT), d);
            int at = st.indexOf(def.get(1));
            switch (d.type) {
                case "tinyint": repl.put(at, "SMALLINT"); break;
                case "timestamp": repl.put(at, "BINARY(8)"); break;
                case "datetime": case "smalldatetime": repl.put(at, "TIMESTAMP(3)"); break;
                case "decimal": case "numeric":
                    if (at + 1 == st.size() || !st.get(at + 1).sym('(')) repl.put(at, d.type + "(18,0)");
                    break;
                default:
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < st.size(); k++) {
            Tok t = st.get(k);
            if (k > 0) sb.append(t.src, st.get(k - 1).end, t.start);
            if (!(t.sym(',') && k + 1 < st.size() && st.get(k + 1).sym(')'))) sb.append(repl.getOrDefault(k, t.text));
        }
        return sb.toString();
    }

    /** After CREATE TABLE: keeps the declared types and adds the trigger that keeps datetime on
     *  SQL Server's grid, fills rowversions and holds tinyint to 0..255. */
    private void tableCreated(List<Tok> st, Map<String, Decl> created) throws SQLException {
        int open = 2;
        while (open < st.size() && !st.get(open).sym('(')) open++;
        List<Tok> name = st.subList(2, open);
        String table = key(name);
        CATALOG.put(table, created);
        boolean fix = false;
        for (Decl d : created.values()) fix |= Set.of("tinyint", "timestamp", "datetime", "smalldatetime").contains(d.type);
        if (fix) {
            String text = name.get(0).src.substring(name.get(0).start, name.get(name.size() - 1).end);
            try (Statement s = h2.createStatement()) {
                s.execute("CREATE TRIGGER \"" + table.replace("\"", "") + "_standin\" BEFORE INSERT, UPDATE ON " + text
                    + " FOR EACH ROW CALL '" + Fixup.class.getName() + "'");
            }
        }
    }

    /** Reads a type at def[at] with its (n[,m]) arguments; null for a type SQL Server lacks. */
    static Decl decl(List<Tok> def, int at) {
        Decl d = new Decl();
        String t = unquote(def.get(at).text).toLowerCase(Locale.ROOT);
        List<Integer> args = new ArrayList<>();
        if (at + 1 < def.size() && def.get(at + 1).sym('(')) {
            for (int k = at + 2; k < def.size() && !def.get(k).sym(')'); k++) {
                if (def.get(k).kind == Tok.NUM) args.add(Integer.parseInt(def.get(k).text));
            }
        }
        switch (t) {
            case "integer": t = "int"; break;
            case "dec": t = "decimal"; break;
            case "rowversion": t = "timestamp"; break;
            case "double": t = "float"; break;
            case "character": t = "char"; break;
            case "sysname": t = "nvarchar"; args.add(128); break;
            default:
        }
        if (t.equals("float") && !args.isEmpty() && args.get(0) <= 24) t = "real";
        if (!TYPES.contains(t)) return null;
        d.type = t;
        if (!args.isEmpty()) d.len = d.prec = args.get(0);
        if (args.size() > 1) d.scale = args.get(1);
        return d;
    }

    // ---------------------------------------------------------------- values

    /** Converts an RPC value to the type sp_prepare declared for it. */
    static Object coerce(Object v, Decl d) throws Failure {
        if (v == null) return null;
        try {
            switch (d.type) {
                case "tinyint": case "smallint": case "int": case "bigint":
                    // The integer types are checked here only against long's range, and H2 then
                    // types a tinyint as SMALLINT. A tinyint value such as 300 therefore passes in
                    // an expression, where SQL Server reports an arithmetic overflow. Only the
                    // Fixup trigger catches it, on a tinyint column.
                    return decimal(v).setScale(0, RoundingMode.DOWN).longValueExact();
                case "bit":
                    if (v instanceof String && ((String) v).trim().matches("(?i)true|false")) return Boolean.valueOf(((String) v).trim());
                    return v instanceof Boolean ? v : decimal(v).signum() != 0;
                case "real": case "float":
                    return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
                case "money": case "smallmoney": return decimal(v).setScale(4, RoundingMode.HALF_UP);
                case "decimal": case "numeric": return decimal(v).setScale(d.scale, RoundingMode.HALF_UP);
                case "datetime": return v instanceof LocalDateTime ? roundDatetime((LocalDateTime) v) : v;
                case "smalldatetime": return v instanceof LocalDateTime ? roundMinute((LocalDateTime) v) : v;
                case "uniqueidentifier":
                    return v instanceof byte[] ? TokenWriter.guid((byte[]) v) : v instanceof UUID ? v : UUID.fromString(v.toString().trim());
                case "binary": case "varbinary": case "image": case "timestamp":
                    return v instanceof byte[] ? v : v.toString().getBytes(TokenWriter.SINGLE);
                default:
                    if (v instanceof byte[]) return new String((byte[]) v, d.type.startsWith("n") ? StandardCharsets.UTF_16LE : TokenWriter.SINGLE);
                    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            }
        } catch (RuntimeException e) {
            throw new Failure(8114, "Error converting data type " + v.getClass().getSimpleName().toLowerCase(Locale.ROOT)
                + " to " + d.type + ".", false);
        }
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Long || v instanceof Integer || v instanceof Short) return BigDecimal.valueOf(((Number) v).longValue());
        return new BigDecimal(v.toString().trim());
    }

    /** datetime keeps 1/300 s: .000, .003, .007 */
    static LocalDateTime roundDatetime(LocalDateTime t) {
        long ticks = TokenWriter.ticks(t);
        return t.toLocalDate().atStartOfDay().plusNanos((ticks * 10 + 1) / 3 * 1_000_000);
    }

    /** smalldatetime keeps minutes; 29.998 s rounds down, 29.999 s up */
    static LocalDateTime roundMinute(LocalDateTime t) {
        LocalDateTime m = t.withSecond(0).withNano(0);
        return t.getSecond() * 1000L + t.getNano() / 1_000_000 >= 29_999 ? m.plusMinutes(1) : m;
    }

    /** DATALENGTH of char, varchar and text: bytes in the single-byte charset. */
    public static Integer dataLength(String v) {
        return v == null ? null : v.getBytes(TokenWriter.SINGLE).length;
    }

    /** DATALENGTH of nchar, nvarchar and ntext: two bytes a character. */
    public static Integer nDataLength(String v) {
        return v == null ? null : 2 * v.length();
    }

    /** H2 trigger on tables with datetime, smalldatetime, timestamp or tinyint columns. */
    public static final class Fixup implements org.h2.api.Trigger {
        private String[] types;

        @Override
        public void init(Connection c, String schema, String trigger, String table, boolean before, int type) throws SQLException {
            Map<String, Decl> decls = CATALOG.getOrDefault(table.toLowerCase(Locale.ROOT), Map.of());
            List<String> t = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, schema);
                ps.setString(2, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Decl d = decls.get(rs.getString(1).toLowerCase(Locale.ROOT));
                        t.add(d == null ? "" : d.type);
                    }
                }
            }
            types = t.toArray(new String[0]);
        }

        @Override
        public void fire(Connection c, Object[] oldRow, Object[] row) throws SQLException {
            for (int i = 0; i < types.length && i < row.length; i++) {
                Object v = row[i];
                switch (types[i]) {
                    case "datetime": if (v instanceof LocalDateTime) row[i] = roundDatetime((LocalDateTime) v); break;
                    case "smalldatetime": if (v instanceof LocalDateTime) row[i] = roundMinute((LocalDateTime) v); break;
                    case "timestamp": row[i] = ByteBuffer.allocate(8).putLong(DBTS.incrementAndGet()).array(); break;
                    case "tinyint":
                        if (v instanceof Number && (((Number) v).intValue() < 0 || ((Number) v).intValue() > 255)) {
                            throw new SQLException("Arithmetic overflow error for data type tinyint, value = " + v + ".", "22003", 220);
                        }
                        break;
                    default:
                }
            }
        }
    }

    // ---------------------------------------------------------------- errors

    static Failure syntax(Tok near) {
        return new Failure(170, "Line 1: Incorrect syntax near '" + (near == null ? "" : near.text) + "'.", true);
    }

    static Failure undeclared(Tok var) {
        return new Failure(137, "Must declare the variable '" + var.text + "'.", true);
    }

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    /** SQL Server's number and text for an H2 error. */
    static Failure failure(SQLException e, List<Tok> st) {
        for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
            if (c instanceof SQLException && ((SQLException) c).getErrorCode() == 220) e = (SQLException) c;
        }
        String msg = e.getMessage() == null ? "" : e.getMessage();
        int cut = msg.indexOf("; SQL statement:");
        if (cut >= 0) msg = msg.substring(0, cut);
        Matcher m = QUOTED.matcher(msg);
        String name = m.find() ? m.group(1) : "";
        String verb = st.get(0).up();
        switch (e.getErrorCode()) {
            case 23505:
                Matcher k = Pattern.compile("\"(.*?) ON (?:\\w+\\.)?([^(]*)\\(").matcher(msg);
                boolean pk = k.find() && k.group(1).startsWith("PRIMARY KEY");
                String object = k.find(0) ? k.group(2) : "";
                // The constraint is always named PK_ or UQ_ followed by the table name, not the
                // name it was declared or generated with as in SQL Server's message. The object
                // also appears without the dbo. prefix that SQL Server shows.
                return new Failure(2627, "Violation of " + (pk ? "PRIMARY KEY constraint 'PK_" : "UNIQUE KEY constraint 'UQ_") + object
                    + "'. Cannot insert duplicate key in object '" + object + "'.", false);
            case 220: return new Failure(220, msg, false);
            case 22001: return new Failure(8152, "String or binary data would be truncated.", false);
            case 42102: case 90079:
                if (verb.equals("DROP")) {
                    return new Failure(3701, "Cannot drop the table '" + name + "', because it does not exist in the system catalog.", false);
                }
                return new Failure(208, "Invalid object name '" + name + "'.", true);
            case 42122: return new Failure(207, "Invalid column name '" + name + "'.", true);
            case 42101: return new Failure(2714, "There is already an object named '" + name + "' in the database.", false);
            case 23502:
                // The table is always named under master, even after USE has changed the session's
                // database name, where SQL Server names the current database.
                return new Failure(515, "Cannot insert the value NULL into column '" + name + "', table '" + DATABASE + ".dbo."
                    + key(insertTable(st)) + "'; column does not allow nulls. " + verb + " fails.", false);
            case 23503: case 23506: case 23513:
                return new Failure(547, verb + " statement conflicted with a " + (e.getErrorCode() == 23513 ? "CHECK" : "FOREIGN KEY")
                    + " constraint. The statement has been terminated.", false);
            case 22018: return new Failure(245, "Syntax error converting a value to the column's data type: " + msg, false);
            case 22003: case 22004: return new Failure(8115, "Arithmetic overflow error converting expression to the column's data type.", false);
            case 42000: case 42001:
                int at = msg.indexOf("[*]");
                String near = at < 0 ? "" : msg.substring(at + 3).split("[\\s\"(),;]", 2)[0];
                return new Failure(170, "Line 1: Incorrect syntax near '" + near + "'.", true);
            case 40001: return new Failure(1205, "Transaction was deadlocked on lock resources with another process and has been chosen as the deadlock victim. Rerun the transaction.", true);
            // Any H2 error not mapped above keeps H2's own text and gets number 50000, which SQL
            // Server reserves for user messages raised by RAISERROR. A client checking for a
            // specific SQL Server number will not see one.
            default: return new Failure(50000, msg, false);
        }
    }

    // ---------------------------------------------------------------- tokens

    /** A lexical token of T-SQL text. */
    static final class Tok {
        static final int WORD = 1, STR = 2, QID = 3, NUM = 4, SYM = 5, VAR = 6;
        final int kind, start, end;
        final String text, src;

        Tok(int kind, String src, int start, int end) {
            this.kind = kind;
            this.src = src;
            this.start = start;
            this.end = end;
            this.text = src.substring(start, end);
        }

        String up() { return text.toUpperCase(Locale.ROOT); }
        boolean is(String word) { return kind == WORD && text.equalsIgnoreCase(word); }
        boolean sym(char c) { return kind == SYM && text.length() == 1 && text.charAt(0) == c; }
    }

    static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length(), i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int st = i, kind;
            if (Character.isWhitespace(c) || c == 0) {
                i++;
                continue;
            } else if (s.startsWith("--", i)) {
                while (i < n && s.charAt(i) != '\n') i++;
                continue;
            } else if (s.startsWith("/*", i)) {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
                continue;
            } else if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && s.charAt(i + 1) == '\'')) {
                i = quoted(s, c == '\'' ? i : i + 1, '\'');
                kind = Tok.STR;
            } else if (c == '"' || c == '[') {
                // Double-quoted text is always lexed as an identifier, even after SET
                // QUOTED_IDENTIFIER OFF, where SQL Server would read it as a string literal.
                i = quoted(s, i, c == '"' ? '"' : ']');
                kind = Tok.QID;
            } else if (c == '@') {
                i++;
                while (i < n && (s.charAt(i) == '@' || wordChar(s.charAt(i)))) i++;
                kind = Tok.VAR;
            } else if (c == '0' && i + 1 < n && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X')) {
                i += 2;
                while (i < n && Character.digit(s.charAt(i), 16) >= 0) i++;
                kind = Tok.NUM;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')
                        && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-')) {
                    i += 2;
                    while (i < n && Character.isDigit(s.charAt(i))) i++;
                }
                kind = Tok.NUM;
            } else if (wordChar(c)) {
                while (i < n && wordChar(s.charAt(i))) i++;
                kind = Tok.WORD;
            } else {
                i++;
                if (i < n && "<>=!".indexOf(c) >= 0 && "<>=".indexOf(s.charAt(i)) >= 0) i++;
                kind = Tok.SYM;
            }
            out.add(new Tok(kind, s, st, i));
        }
        return out;
    }

    private static boolean wordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
    }

    private static int quoted(String s, int i, char close) {
        for (i++; i < s.length(); i++) {
            if (s.charAt(i) != close) continue;
            if (i + 1 < s.length() && s.charAt(i + 1) == close) i++;
            else return i + 1;
        }
        return i;
    }

    /** Splits a batch into statements at ';' and where a statement keyword starts a new one. */
    static List<List<Tok>> split(List<Tok> toks) {
        List<List<Tok>> out = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        int depth = 0, cases = 0;
        boolean values = false, joined = false, whole = false;
        for (Tok t : toks) {
            if (t.sym(';') && depth == 0 && !whole) {
                if (!cur.isEmpty()) out.add(cur);
                cur = new ArrayList<>();
                values = joined = false;
                continue;
            }
            if (t.sym('(')) depth++;
            else if (t.sym(')')) depth--;
            String u = t.kind == Tok.WORD ? t.up() : "";
            if (u.equals("CASE")) {
                cases++;
            } else if (u.equals("END") && cases > 0) {
                cases--;
            } else if (!cur.isEmpty() && depth == 0 && cases == 0 && !whole && STARTS.contains(u)) {
                String first = cur.get(0).up();
                Tok prev = cur.get(cur.size() - 1);
                boolean glued = GLUE.contains(prev.kind == Tok.WORD ? prev.up() : "")
                    || (u.equals("SET") && (prev.is("DELETE") || prev.is("UPDATE")))
                    || first.equals("GRANT")
                    || (first.equals("ALTER") && Set.of("ALTER", "DROP", "SET").contains(u));
                if (!glued && first.equals("UPDATE") && u.equals("SET") && !joined) glued = joined = true;
                if (!glued && first.equals("INSERT") && !values && !joined && Set.of("SELECT", "EXEC", "EXECUTE").contains(u)) glued = joined = true;
                if (!glued) {
                    out.add(cur);
                    cur = new ArrayList<>();
                    values = joined = false;
                }
            }
            if (u.equals("VALUES")) values = true;
            if (cur.size() == 1 && cur.get(0).is("CREATE") && Set.of("PROC", "PROCEDURE", "TRIGGER", "VIEW", "FUNCTION").contains(u)) whole = true;
            cur.add(t);
        }
        if (!cur.isEmpty()) out.add(cur);
        return out;
    }

    /** The comma-separated items from toks[from] to the ')' closing the list (to = -1) or to toks[to]. */
    static List<List<Tok>> items(List<Tok> toks, int from, int to) {
        List<List<Tok>> out = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        int depth = 0, end = to < 0 ? toks.size() : to;
        for (int k = from; k < end; k++) {
            Tok t = toks.get(k);
            if (t.sym('(')) depth++;
            if (t.sym(')') && depth-- == 0) break;
            if (t.sym(',') && depth == 0) {
                out.add(cur);
                cur = new ArrayList<>();
            } else {
                cur.add(t);
            }
        }
        if (!cur.isEmpty() || !out.isEmpty()) out.add(cur);
        return out;
    }

    /** The table an INSERT writes: the last name part before its column list or values. */
    private static List<Tok> insertTable(List<Tok> st) {
        int k = st.size() > 1 && st.get(1).is("INTO") ? 2 : 1, from = k;
        while (k < st.size() && (st.get(k).kind == Tok.WORD || st.get(k).kind == Tok.QID || st.get(k).sym('.'))) {
            boolean part = !st.get(k++).sym('.');
            if (part && !(k < st.size() && st.get(k).sym('.'))) break;
        }
        return st.subList(from, Math.min(k, st.size()));
    }

    /** Lower-case, unquoted last part of a possibly qualified name. */
    private static String key(List<Tok> name) {
        for (int k = name.size() - 1; k >= 0; k--) {
            if (!name.get(k).sym('.')) return key(name.get(k).text);
        }
        return "";
    }

    private static String key(String name) {
        return unquote(name).toLowerCase(Locale.ROOT);
    }

    static String unquote(String s) {
        if (s.length() >= 2 && (s.charAt(0) == '[' || s.charAt(0) == '"')) {
            String close = s.charAt(0) == '[' ? "]" : "\"";
            return s.substring(1, s.length() - 1).replace(close + close, close);
        }
        return s;
    }

    static String literal(String s) {
        int q = s.indexOf('\'');
        return s.substring(q + 1, s.length() - 1).replace("''", "'");
    }
}
