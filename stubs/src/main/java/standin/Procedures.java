// Stand-in for Microsoft SQL Server so the driver can run here (no SQL Server can run on these
// machines). This file is the procedure layer of a session: CREATE and DROP of procedures and
// triggers, the @variables of batches and bodies (DECLARE, SET @v, SELECT @v =, RETURN), EXEC,
// PRINT, a procedure called by RPC with its return status and output values, the triggers run after
// INSERT, UPDATE and DELETE, and sp_sproc_columns. Every value is converted by H2 (CAST to the
// declared type) and bound as a parameter, never written into the SQL text.
package standin;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.SqlSession.Bind;
import standin.SqlSession.Decl;
import standin.SqlSession.Failure;
import standin.SqlSession.Param;
import standin.SqlSession.Tok;

final class Procedures {

    /** A declared procedure, as CREATE PROCEDURE gave it. */
    static final class Proc {
        final String name;
        final List<Parameter> params = new ArrayList<>();
        List<List<Tok>> body;
        Proc(String name) { this.name = name; }
    }

    /** A declared parameter: type.name is its @name. */
    static final class Parameter {
        final Decl type;
        boolean output;
        /** The default's tokens, or null when the parameter has none. */
        List<Tok> defaultValue;
        Parameter(Decl type) { this.type = type; }

        String defaultText() {
            if (defaultValue == null) return null;
            Tok a = defaultValue.get(0), b = defaultValue.get(defaultValue.size() - 1);
            return a.src.substring(a.start, b.end);
        }
    }

    private static final class Trigger {
        String name, table;
        Set<String> events;
        List<List<Tok>> body;
    }

    /** RETURN: ends the statements being run (SqlSession.run stops at it). */
    static final class Return extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Return() { super(null, null, false, false); }
    }

    /** Procedures and triggers by lower-case name; the database's, so shared by the sessions. */
    private static final Map<String, Proc> PROCS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Trigger> TRIGGERS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Object DEFAULT = new Object();
    private static final Set<String> LIST_END = Set.of("FROM", "WHERE", "GROUP", "ORDER", "HAVING", "UNION");

    /** The declared procedures by name, for the catalogue (sp_stored_procedures, sp_sproc_columns). */
    static List<Proc> procedures() {
        List<Proc> all;
        synchronized (PROCS) {
            all = new ArrayList<>(PROCS.values());
        }
        all.sort(Comparator.comparing(p -> p.name.toLowerCase(Locale.ROOT)));
        return all;
    }

    /** A new database holds no procedures or triggers. */
    static void clear() {
        PROCS.clear();
        TRIGGERS.clear();
    }

    private final SqlSession session;
    private final TokenWriter out;
    /** Procedures and triggers running now, and the RETURN value of the innermost. */
    private int depth, status;

    Procedures(SqlSession session, TokenWriter out) {
        this.session = session;
        this.out = out;
    }

    // ---------------------------------------------------------------- statements

    /** Runs st when it is a statement of this layer; false leaves it to the session. */
    boolean statement(List<Tok> st, Map<String, Bind> binds, boolean inProc) throws Failure, SQLException {
        Tok second = st.size() > 1 ? st.get(1) : null;
        boolean proc = second != null && (second.is("PROC") || second.is("PROCEDURE"));
        switch (st.get(0).up()) {
            case "CREATE":
                if (proc) create(st);
                else if (second != null && second.is("TRIGGER")) createTrigger(st);
                else return false;
                break;
            case "DROP":
                if (proc || (second != null && second.is("TRIGGER"))) {
                    drop(st, proc);
                    break;
                }
                if (second != null && second.is("TABLE")) {
                    // a table's triggers go with it
                    for (List<Tok> name : SqlSession.items(st, 2, st.size())) {
                        String table = name(name, 0);
                        synchronized (TRIGGERS) {
                            TRIGGERS.values().removeIf(t -> t.table.equals(table));
                        }
                    }
                }
                return false;
            case "DECLARE":
                declare(st, binds);
                return true;
            case "SET":
                if (second == null || second.kind != Tok.VAR) return false;
                if (st.size() < 4 || !st.get(2).sym('=')) throw SqlSession.syntax(st.get(st.size() - 1));
                assign(List.of(second), List.of(st.subList(3, st.size())), List.of(), binds);
                return true;
            case "SELECT":
                if (second == null || second.kind != Tok.VAR || st.size() < 3 || !st.get(2).sym('=')) return false;
                selectAssign(st, binds);
                return true;
            case "RETURN":
                Object rc = st.size() > 1 ? evaluate(st.subList(1, st.size()), type("int"), binds) : null;
                status = rc == null ? 0 : ((Number) rc).intValue();
                throw new Return();
            case "EXEC": case "EXECUTE":
                exec(st, binds, inProc);
                return true;
            case "PRINT":
                if (second == null) throw SqlSession.syntax(st.get(0));
                Object text = evaluate(st.subList(1, st.size()), type("text"), binds);
                out.message(false, 0, 1, 0, text == null ? "" : text.toString(), session.serverName, 1);
                break;
            default:
                return false;
        }
        session.done(inProc, 0, 0, 0);
        return true;
    }

    /** CREATE PROC[EDURE] name [(]@p type [= default] [OUTPUT], ...[)] AS body */
    private void create(List<Tok> st) throws Failure {
        int k = 2;
        while (k < st.size() && !st.get(k).sym('(') && !st.get(k).is("AS") && st.get(k).kind != Tok.VAR) k++;
        String name = name(st.subList(2, k), 0);
        if (name.isEmpty()) throw SqlSession.syntax(st.get(st.size() - 1));
        int as = k, nest = 0;
        for (; as < st.size() && !(nest == 0 && st.get(as).is("AS")); as++) {
            if (st.get(as).sym('(')) nest++;
            if (st.get(as).sym(')')) nest--;
        }
        if (as == st.size()) throw SqlSession.syntax(st.get(st.size() - 1));
        Proc p = new Proc(SqlSession.unquote(st.get(k - 1).text));
        List<List<Tok>> defs = k < as && st.get(k).sym('(') ? SqlSession.items(st, k + 1, -1) : SqlSession.items(st, k, as);
        for (List<Tok> def : defs) {
            if (def.isEmpty() || def.get(0).kind != Tok.VAR) throw SqlSession.syntax(def.isEmpty() ? st.get(as) : def.get(0));
            int at = def.size() > 2 && def.get(1).is("AS") ? 2 : 1;
            Decl d = SqlSession.decl(def, at);
            d.name = def.get(0).text;
            Parameter param = new Parameter(d);
            for (int j = at + 1; j < def.size(); j++) {
                Tok t = def.get(j);
                if (t.is("OUTPUT") || t.is("OUT")) param.output = true;
                else if (t.sym('=')) {
                    int end = j + 1;
                    while (end < def.size() && !def.get(end).is("OUTPUT") && !def.get(end).is("OUT")) end++;
                    if (end == j + 1) throw SqlSession.syntax(t);
                    param.defaultValue = def.subList(j + 1, end);
                    j = end - 1;
                }
            }
            p.params.add(param);
        }
        p.body = body(st.subList(as + 1, st.size()));
        synchronized (PROCS) {
            // Only procedures are checked for this name, so a procedure may take the name of an
            // existing trigger, and a schema prefix is dropped from the key. SQL Server keeps
            // procedures and triggers in one per-schema namespace of objects: it refuses a clash
            // with a trigger with error 2714, and it keeps the same name apart in different
            // schemas.
            if (PROCS.containsKey(name)) throw exists(p.name);
            PROCS.put(name, p);
        }
    }

    /** CREATE TRIGGER name ON table FOR|AFTER INSERT, UPDATE, DELETE AS body */
    private void createTrigger(List<Tok> st) throws Failure {
        int on = 2, as = 2;
        while (on < st.size() && !st.get(on).is("ON")) on++;
        while (as < st.size() && !st.get(as).is("AS")) as++;
        int events = on + 1;
        while (events < as && !st.get(events).is("FOR") && !st.get(events).is("AFTER")) events++;
        if (on == 2 || events >= as) throw SqlSession.syntax(st.get(Math.min(events, st.size() - 1)));
        Trigger t = new Trigger();
        t.name = name(st.subList(2, on), 0);
        t.table = name(st.subList(on + 1, events), 0);
        t.events = new HashSet<>();
        for (Tok e : st.subList(events + 1, as)) {
            if (e.is("INSERT") || e.is("UPDATE") || e.is("DELETE")) t.events.add(e.up());
            else if (!e.sym(',')) throw SqlSession.syntax(e);
        }
        if (!SqlSession.CATALOG.containsKey(t.table)) throw new Failure(208, "Invalid object name '" + st.get(events - 1).text + "'.", true);
        t.body = body(st.subList(as + 1, st.size()));
        synchronized (TRIGGERS) {
            if (TRIGGERS.containsKey(t.name) || PROCS.containsKey(t.name)) throw exists(st.get(on - 1).text);
            TRIGGERS.put(t.name, t);
        }
    }

    private static Failure exists(String name) {
        return new Failure(2714, "There is already an object named '" + name + "' in the database.", false);
    }

    /** DROP PROC[EDURE] | TRIGGER name [, name ...] */
    private static void drop(List<Tok> st, boolean proc) throws Failure {
        for (List<Tok> n : SqlSession.items(st, 2, st.size())) {
            Object gone = proc ? PROCS.remove(name(n, 0)) : TRIGGERS.remove(name(n, 0));
            if (gone == null) {
                throw new Failure(3701, "Cannot drop the " + (proc ? "procedure" : "trigger") + " '"
                    + (n.isEmpty() ? "" : SqlSession.unquote(n.get(n.size() - 1).text)) + "', because it does not exist in the system catalog.", false);
            }
        }
    }

    /** The lower-case last part of the (possibly qualified) name starting at toks[from]. */
    private static String name(List<Tok> toks, int from) {
        String last = "";
        for (int k = from; k < toks.size(); k++) {
            Tok t = toks.get(k);
            if (t.kind == Tok.WORD || t.kind == Tok.QID) last = SqlSession.unquote(t.text);
            else if (!t.sym('.')) break;
            if (!t.sym('.') && !(k + 1 < toks.size() && toks.get(k + 1).sym('.'))) break;
        }
        return last.toLowerCase(Locale.ROOT);
    }

    /** A body's statements, without its BEGIN ... END blocks. */
    private static List<List<Tok>> body(List<Tok> toks) {
        List<Tok> flat = new ArrayList<>();
        int blocks = 0, cases = 0;
        for (int k = 0; k < toks.size(); k++) {
            Tok t = toks.get(k), next = k + 1 < toks.size() ? toks.get(k + 1) : null;
            if (t.is("CASE")) {
                cases++;
            } else if (t.is("END") && cases > 0) {
                cases--;
            } else if (t.is("BEGIN") && !(next != null && (next.is("TRAN") || next.is("TRANSACTION")))) {
                blocks++;
                continue;
            } else if (t.is("END") && blocks > 0) {
                blocks--;
                continue;
            }
            flat.add(t);
        }
        return SqlSession.split(flat);
    }

    /** DECLARE @v type [= expr] [, ...] */
    private void declare(List<Tok> st, Map<String, Bind> binds) throws Failure, SQLException {
        for (List<Tok> def : SqlSession.items(st, 1, st.size())) {
            if (def.size() < 2 || def.get(0).kind != Tok.VAR) throw SqlSession.syntax(def.isEmpty() ? st.get(0) : def.get(0));
            int at = def.get(1).is("AS") ? 2 : 1;
            Decl d = SqlSession.decl(def, at);
            d.name = def.get(0).text;
            binds.put(key(def.get(0)), new Bind(d, null));
            int eq = 0;
            while (eq < def.size() && !def.get(eq).sym('=')) eq++;
            if (eq + 1 < def.size()) assign(List.of(def.get(0)), List.of(def.subList(eq + 1, def.size())), List.of(), binds);
        }
    }

    /** SELECT @v = expr [, @w = expr] [FROM ...]: the values of the last row, none when no row. */
    private void selectAssign(List<Tok> st, Map<String, Bind> binds) throws Failure, SQLException {
        List<Tok> vars = new ArrayList<>();
        List<List<Tok>> exprs = new ArrayList<>();
        int k = 1, nest = 0;
        while (k < st.size()) {
            if (st.get(k).kind != Tok.VAR || k + 2 >= st.size() || !st.get(k + 1).sym('=')) throw SqlSession.syntax(st.get(k));
            int from = k + 2;
            for (k = from; k < st.size(); k++) {
                Tok t = st.get(k);
                if (t.sym('(')) nest++;
                else if (t.sym(')')) nest--;
                else if (nest == 0 && (t.sym(',') || (t.kind == Tok.WORD && LIST_END.contains(t.up())))) break;
            }
            vars.add(st.get(from - 2));
            exprs.add(st.subList(from, k));
            if (k < st.size() && !st.get(k).sym(',')) break;
            k++;
        }
        assign(vars, exprs, st.subList(Math.min(k, st.size()), st.size()), binds);
    }

    /** Sets each variable to its expression's value in SELECT expr, ... [rest], converted to its type. */
    private void assign(List<Tok> vars, List<List<Tok>> exprs, List<Tok> rest, Map<String, Bind> binds) throws Failure, SQLException {
        List<String> sql = new ArrayList<>();
        List<Decl> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int k = 0; k < vars.size(); k++) {
            Bind b = binds.get(key(vars.get(k)));
            if (b == null) throw SqlSession.undeclared(vars.get(k));
            types.add(b.type);
            if (exprs.get(k).isEmpty()) throw SqlSession.syntax(vars.get(k));
            sql.add(session.rewrite(exprs.get(k), binds, values));
        }
        Object[] row = select(sql, types, rest.isEmpty() ? "" : session.rewrite(rest, binds, values), values);
        for (int k = 0; row != null && k < vars.size(); k++) binds.put(key(vars.get(k)), new Bind(types.get(k), row[k]));
    }

    private Object evaluate(List<Tok> expr, Decl type, Map<String, Bind> binds) throws Failure, SQLException {
        List<Object> values = new ArrayList<>();
        String sql = session.rewrite(expr, binds, values);
        return select(List.of(sql), List.of(type), "", values)[0];
    }

    /** SELECT CAST((e1) AS t1), ... rest: the last row in the Java forms TokenWriter writes, or null. */
    private Object[] select(List<String> exprs, List<Decl> types, String rest, List<Object> values) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int k = 0; k < exprs.size(); k++) {
            sql.append(k == 0 ? "" : ", ").append("CAST((").append(exprs.get(k)).append(") AS ").append(SqlSession.h2Type(types.get(k))).append(')');
        }
        sql.append(' ').append(rest);
        Object[] last = null;
        try (PreparedStatement ps = session.h2.prepareStatement(sql.toString())) {
            for (int k = 0; k < values.size(); k++) ps.setObject(k + 1, values.get(k));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    last = new Object[types.size()];
                    for (int k = 0; k < last.length; k++) last[k] = TokenWriter.fetch(rs, k + 1, col(types.get(k)));
                }
            }
        }
        return last;
    }

    /** Values (or defaults, where one is given) converted to types, as SQL Server converts a value
     *  assigned to a parameter. */
    private Object[] convert(List<Object> values, List<Decl> types, List<List<Tok>> defaults) throws Failure {
        if (types.isEmpty()) return new Object[0];
        List<String> sql = new ArrayList<>();
        List<Object> bound = new ArrayList<>();
        try {
            for (int k = 0; k < types.size(); k++) {
                if (defaults != null && defaults.get(k) != null) {
                    sql.add(session.rewrite(defaults.get(k), Map.of(), bound));
                } else {
                    sql.add("?");
                    bound.add(values.get(k));
                }
            }
            return select(sql, types, "", bound);
        } catch (SQLException e) {
            for (int k = 0; k < types.size() && types.size() > 1; k++) {
                convert(values.subList(k, k + 1), types.subList(k, k + 1), defaults == null ? null : defaults.subList(k, k + 1));
            }
            Object v = values.get(0);
            // The message names the Java class of the value in lower case, so a string argument
            // reads "string". SQL Server names the SQL type instead, as in "varchar to int".
            throw new Failure(8114, "Error converting data type " + (v == null ? "null" : v.getClass().getSimpleName().toLowerCase(Locale.ROOT))
                + " to " + types.get(0).type + ".", false);
        }
    }

    // ---------------------------------------------------------------- calls

    /** EXEC[UTE] [@rc =] name [[@p =] value [OUTPUT], ...]: a value is a literal, an @variable or DEFAULT. */
    private void exec(List<Tok> st, Map<String, Bind> binds, boolean inProc) throws Failure, SQLException {
        int k = 1;
        Tok rcVar = null;
        if (k + 1 < st.size() && st.get(k).kind == Tok.VAR && st.get(k + 1).sym('=')) {
            rcVar = st.get(k);
            k += 2;
        }
        int from = k;
        while (k < st.size() && (st.get(k).sym('.') || ((st.get(k).kind == Tok.WORD || st.get(k).kind == Tok.QID)
                && (k == from || st.get(k - 1).sym('.'))))) k++;
        if (k == from) throw SqlSession.syntax(st.get(Math.min(k, st.size() - 1)));
        String name = st.get(from).src.substring(st.get(from).start, st.get(k - 1).end);
        List<Param> args = new ArrayList<>();
        List<Tok> argVars = new ArrayList<>();
        for (List<Tok> item : k < st.size() ? SqlSession.items(st, k, st.size()) : List.<List<Tok>>of()) {
            Param a = new Param();
            int j = 0, end = item.size();
            if (end > 2 && item.get(0).kind == Tok.VAR && item.get(1).sym('=')) {
                a.name = item.get(0).text;
                j = 2;
            }
            if (end > j + 1 && (item.get(end - 1).is("OUTPUT") || item.get(end - 1).is("OUT"))) {
                a.output = true;
                end--;
            }
            Tok var = end == j + 1 && item.get(j).kind == Tok.VAR ? item.get(j) : null;
            a.value = var != null ? variable(var, binds) : literal(item.subList(j, end));
            args.add(a);
            argVars.add(var);
        }
        Proc p = PROCS.get(name(st.subList(from, k), 0));
        if (p == null) {
            // a system procedure, answered as its RPC is
            session.rpc(name, args);
            session.done(inProc, 0, 0, 0);
            return;
        }
        int[] at = new int[args.size()];
        Map<String, Bind> frame = bind(p, args, at);
        int rc = call(p, frame);
        for (int a = 0; a < args.size(); a++) {
            if (!args.get(a).output) continue;
            Tok var = argVars.get(a);
            Bind target = binds.get(key(var));
            Object v = frame.get(key(p.params.get(at[a]).type.name)).value;
            binds.put(key(var), new Bind(target.type, convert(Collections.singletonList(v), List.of(target.type), null)[0]));
        }
        if (rcVar != null) {
            Bind target = binds.get(key(rcVar));
            if (target == null) throw SqlSession.undeclared(rcVar);
            binds.put(key(rcVar), new Bind(target.type, convert(List.of(rc), List.of(target.type), null)[0]));
        }
        if (depth == 0) {
            out.returnStatus(rc);
            out.done(TokenWriter.DONEPROC, TokenWriter.MORE, 0, 0);
            session.done(inProc, 0, 0, 0);
        }
    }

    private static Object variable(Tok var, Map<String, Bind> binds) throws Failure {
        Bind b = binds.get(key(var));
        if (b == null) throw SqlSession.undeclared(var);
        return b.value;
    }

    /** A constant argument of EXEC: a string, a number (signed), 0x bytes, NULL, DEFAULT or a bare word. */
    private static Object literal(List<Tok> toks) throws Failure {
        if (toks.isEmpty()) throw SqlSession.syntax(null);
        Tok t = toks.get(toks.size() - 1);
        boolean minus = toks.size() == 2 && toks.get(0).sym('-');
        if (toks.size() > 1 && !(toks.size() == 2 && (minus || toks.get(0).sym('+')) && t.kind == Tok.NUM)) throw SqlSession.syntax(toks.get(1));
        switch (t.kind) {
            case Tok.STR: return SqlSession.literal(t.text);
            case Tok.NUM:
                if (t.text.startsWith("0x") || t.text.startsWith("0X")) {
                    String hex = (t.text.length() % 2 == 0 ? "" : "0") + t.text.substring(2);
                    byte[] b = new byte[hex.length() / 2];
                    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    return b;
                }
                BigDecimal n = new BigDecimal(t.text);
                if (minus) n = n.negate();
                return n.scale() <= 0 && t.text.indexOf('.') < 0 && n.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 ? (Object) n.longValue() : n;
            case Tok.WORD:
                if (t.is("NULL")) return null;
                if (t.is("DEFAULT")) return DEFAULT;
                return t.text;
            default:
                throw SqlSession.syntax(t);
        }
    }

    /** An RPC to a declared procedure: its results, RETURNSTATUS and a RETURNVALUE per OUTPUT
     *  parameter in the call's order; false when no such procedure is declared. */
    boolean call(String name, List<Param> args) throws Failure {
        // The name is cut at its last dot, so any database or schema prefix is ignored and a
        // procedure in any schema answers. SQL Server looks a qualified name up in that schema
        // only.
        Proc p = PROCS.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (p == null) return false;
        int[] at = new int[args.size()];
        Map<String, Bind> frame = bind(p, args, at);
        int rc = call(p, frame);
        List<Object> values = new ArrayList<>();
        List<Decl> types = new ArrayList<>();
        for (int a = 0; a < args.size(); a++) {
            if (!args.get(a).output) continue;
            values.add(frame.get(key(p.params.get(at[a]).type.name)).value);
            types.add(returnType(args.get(a).type));
        }
        Object[] outs = convert(values, types, null);
        out.returnStatus(rc);
        try {
            for (int k = 0; k < outs.length; k++) out.returnValue(col(types.get(k)), outs[k]);
        } catch (SQLException e) {
            throw new Failure(50000, e.getMessage(), true);
        }
        return true;
    }

    /** The frame of a call: each parameter bound to its argument (by position, or by @name) or
     *  default, converted to the parameter's type; at[k] is the parameter argument k sets. */
    private Map<String, Bind> bind(Proc p, List<Param> args, int[] at) throws Failure {
        int n = p.params.size(), next = 0;
        Object[] given = new Object[n];
        boolean[] set = new boolean[n];
        for (int a = 0; a < args.size(); a++) {
            Param arg = args.get(a);
            int k = -1;
            if (arg.name != null && !arg.name.isEmpty()) {
                for (int i = 0; i < n && k < 0; i++) if (p.params.get(i).type.name.equalsIgnoreCase(arg.name)) k = i;
                if (k < 0) throw new Failure(8145, arg.name + " is not a parameter for procedure " + p.name + ".", true);
            } else {
                k = next++;
                if (k >= n) throw new Failure(8144, "Procedure or function " + p.name + " has too many arguments specified.", true);
            }
            if (arg.output && !p.params.get(k).output) {
                throw new Failure(8162, "The formal parameter \"" + p.params.get(k).type.name
                    + "\" was not declared as an OUTPUT parameter, but the actual parameter passed in requested output.", true);
            }
            at[a] = k;
            if (arg.value != DEFAULT) {
                given[k] = arg.value;
                set[k] = true;
            }
        }
        List<Object> values = new ArrayList<>();
        List<Decl> types = new ArrayList<>();
        List<List<Tok>> defaults = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            Parameter param = p.params.get(k);
            if (!set[k] && param.defaultValue == null) {
                throw new Failure(201, "Procedure '" + p.name + "' expects parameter '" + param.type.name + "', which was not supplied.", true);
            }
            values.add(given[k]);
            types.add(param.type);
            defaults.add(set[k] ? null : param.defaultValue);
        }
        Object[] v = convert(values, types, defaults);
        Map<String, Bind> frame = new HashMap<>();
        for (int k = 0; k < n; k++) frame.put(key(types.get(k).name), new Bind(types.get(k), v[k]));
        return frame;
    }

    /** Runs a body in its frame; its RETURN value, else 0. */
    private int call(Proc p, Map<String, Bind> frame) throws Failure {
        int outer = status;
        status = 0;
        depth++;
        try {
            session.run(p.body, frame, true);
            return status;
        } finally {
            depth--;
            status = outer;
        }
    }

    /** After an INSERT, UPDATE or DELETE: runs the table's triggers for it, before its own DONE. */
    void fire(List<Tok> st) throws Failure {
        int k = st.size() > 1 && (st.get(1).is("INTO") || st.get(1).is("FROM")) ? 2 : 1;
        String table = name(st, k), verb = st.get(0).up();
        List<Trigger> due = new ArrayList<>();
        synchronized (TRIGGERS) {
            for (Trigger t : TRIGGERS.values()) if (t.table.equals(table) && t.events.contains(verb)) due.add(t);
        }
        for (Trigger t : due) {
            int outer = status;
            depth++;
            try {
                session.run(t.body, new HashMap<>(), true);
            } finally {
                depth--;
                status = outer;
            }
        }
    }

    // ---------------------------------------------------------------- sp_sproc_columns

    private static final String[] SPROC_ARGS = {"@procedure_name", "@procedure_owner", "@procedure_qualifier", "@column_name", "@odbcver", "@fusepattern"};
    private static final String[][] SPROC_COLUMNS = {
        {"PROCEDURE_QUALIFIER", "nvarchar", "128"}, {"PROCEDURE_OWNER", "nvarchar", "128"}, {"PROCEDURE_NAME", "nvarchar", "134"},
        {"COLUMN_NAME", "nvarchar", "128"}, {"COLUMN_TYPE", "smallint"}, {"DATA_TYPE", "smallint"}, {"TYPE_NAME", "nvarchar", "128"},
        {"PRECISION", "int"}, {"LENGTH", "int"}, {"SCALE", "smallint"}, {"RADIX", "smallint"}, {"NULLABLE", "smallint"},
        {"REMARKS", "varchar", "254"}, {"COLUMN_DEF", "nvarchar", "4000"}, {"SQL_DATA_TYPE", "smallint"}, {"SQL_DATETIME_SUB", "smallint"},
        {"CHAR_OCTET_LENGTH", "int"}, {"ORDINAL_POSITION", "int"}, {"IS_NULLABLE", "varchar", "254"}, {"SS_DATA_TYPE", "tinyint"}};

    /** sp_sproc_columns [@procedure_name] [, @procedure_owner] [, @procedure_qualifier] [, @column_name]
     *  [, @ODBCVer] [, @fUsePattern]: SQL Server's ODBC 3 layout, @RETURN_VALUE before each
     *  procedure's parameters. */
    void sprocColumns(List<Param> args) throws Failure {
        Map<String, Object> arg = new HashMap<>();
        int next = 0;
        for (Param a : args) {
            String key = a.name == null || a.name.isEmpty() ? (next < SPROC_ARGS.length ? SPROC_ARGS[next++] : "") : a.name.toLowerCase(Locale.ROOT);
            if (!List.of(SPROC_ARGS).contains(key)) throw new Failure(8145, a.name + " is not a parameter for procedure sp_sproc_columns.", true);
            arg.put(key, a.value);
        }
        boolean pattern = arg.get("@fusepattern") == null || !arg.get("@fusepattern").toString().trim().equals("0");
        Object qualifier = arg.get("@procedure_qualifier");
        TokenWriter.Col[] cols = new TokenWriter.Col[SPROC_COLUMNS.length];
        for (int i = 0; i < cols.length; i++) {
            String[] c = SPROC_COLUMNS[i];
            cols[i] = TokenWriter.Col.of(c[1], c.length > 2 ? Integer.parseInt(c[2]) : 0, 0, 0, true, false);
            cols[i].name = c[0];
        }
        out.colMetadata(cols);
        int rows = 0;
        for (Proc p : procedures()) {
            if (!like(arg.get("@procedure_name"), p.name, pattern) || !like(arg.get("@procedure_owner"), "dbo", pattern)
                    || (qualifier != null && !qualifier.toString().equalsIgnoreCase(session.database))) continue;
            Decl rv = new Decl();
            rv.type = "int";
            rv.name = "@RETURN_VALUE";
            for (int k = -1; k < p.params.size(); k++) {
                Parameter param = k < 0 ? null : p.params.get(k);
                Decl d = k < 0 ? rv : param.type;
                if (!like(arg.get("@column_name"), d.name, pattern)) continue;
                Object[] type = Catalog.describe(d, false, 3);
                try {
                    // The owner is always dbo and the qualifier is the session's database,
                    // whatever the procedure was created under. SQL Server reports the schema that
                    // actually owns the procedure.
                    out.row(cols, new Object[] {session.database, "dbo", p.name + ";1", d.name, k < 0 ? 5 : param.output ? 2 : 1,
                        type[0], d.type, type[2], type[3], type[4], type[5], k < 0 ? 0 : 1, null, param == null ? null : param.defaultText(),
                        type[6], type[7], type[8], k + 1, k < 0 ? "NO" : "YES", col(d).type});
                } catch (SQLException e) {
                    throw new Failure(50000, e.getMessage(), true);
                }
                rows++;
            }
        }
        session.done(true, TokenWriter.COUNT, TokenWriter.CMD_SELECT, rows);
        out.returnStatus(0);
    }

    /** SQL Server's LIKE (%, _ and [...]), case-insensitive; a null pattern matches all. */
    static boolean like(Object pattern, String s, boolean wildcards) {
        if (pattern == null) return true;
        String p = pattern.toString();
        if (!wildcards) return p.equalsIgnoreCase(s);
        return Catalog.like(p).matcher(s).matches();
    }

    // ---------------------------------------------------------------- types

    private static String key(Tok var) {
        return key(var.text);
    }

    private static String key(String var) {
        return var.toLowerCase(Locale.ROOT);
    }

    private static Decl type(String name) {
        Decl d = new Decl();
        d.type = name;
        return d;
    }

    /** The wire form of a declared type; text, ntext and image go back as their var types, since
     *  the driver reads an output value of those types without its TYPE_INFO. */
    private static TokenWriter.Col col(Decl d) {
        switch (d.type) {
            case "text": return TokenWriter.Col.of("varchar", 8000, 0, 0, true, false);
            case "ntext": return TokenWriter.Col.of("nvarchar", 4000, 0, 0, true, false);
            case "image": return TokenWriter.Col.of("varbinary", 8000, 0, 0, true, false);
            default: return TokenWriter.Col.of(d.type, d.len, d.prec, d.scale, true, false);
        }
    }

    /** The declared type of the RPC parameter the client sent: an output value goes back in it. */
    private static Decl returnType(TokenWriter.Col c) {
        Decl d = new Decl();
        int len = c.maxLen;
        switch (c.type) {
            case 0x30: case 0x34: case 0x38: case 0x7F: case 0x26:
                int size = c.type == 0x26 ? len : TokenWriter.fixedLength(c.type);
                d.type = size == 1 ? "tinyint" : size == 2 ? "smallint" : size == 8 ? "bigint" : "int";
                break;
            case 0x32: case 0x68: d.type = "bit"; break;
            case 0x3B: case 0x3E: case 0x6D: d.type = c.type == 0x3B || len == 4 ? "real" : "float"; break;
            case 0x3C: case 0x7A: case 0x6E: d.type = c.type == 0x7A || len == 4 ? "smallmoney" : "money"; break;
            case 0x3D: case 0x3A: case 0x6F: d.type = c.type == 0x3A || len == 4 ? "smalldatetime" : "datetime"; break;
            case 0x6A: case 0x6C:
                d.type = c.type == 0x6A ? "decimal" : "numeric";
                d.prec = c.prec;
                d.scale = c.scale;
                break;
            case 0x24: d.type = "uniqueidentifier"; break;
            case 0xA5: case 0xAD: case 0x22: d.type = c.type == 0xAD ? "binary" : "varbinary"; d.len = Math.min(len, 8000); break;
            case 0xA7: case 0xAF: case 0x23: d.type = c.type == 0xAF ? "char" : "varchar"; d.len = Math.min(len, 8000); break;
            default: d.type = c.type == 0xEF ? "nchar" : "nvarchar"; d.len = Math.min(len / 2, 4000);
        }
        return d;
    }
}
