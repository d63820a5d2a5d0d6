// Stand-in for Microsoft SQL Server so the driver can run here (no SQL Server can run on these
// machines). This file is the catalogue DatabaseMetaData reads: the system procedures sp_tables,
// sp_columns, sp_column_privileges, sp_table_privileges, sp_pkeys, sp_fkeys, sp_statistics,
// sp_special_columns, sp_stored_procedures and sp_datatype_info, answered in SQL Server's ODBC-3
// column layouts from H2's INFORMATION_SCHEMA and the declared SQL Server types (SqlSession.CATALOG);
// and the system tables sysdatabases and sysusers and the function USER_NAME(), kept in H2 as
// views over INFORMATION_SCHEMA and an alias.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.SqlSession.Decl;
import standin.SqlSession.Failure;
import standin.SqlSession.Tok;

public final class Catalog {

    /** Each catalogue procedure's parameters in order, for positional and named arguments. */
    private static final Map<String, List<String>> PROCS = Map.of(
        "sp_tables", List.of("@table_name", "@table_owner", "@table_qualifier", "@table_type"),
        "sp_columns", List.of("@table_name", "@table_owner", "@table_qualifier", "@column_name", "@odbcver"),
        "sp_column_privileges", List.of("@table_name", "@table_owner", "@table_qualifier", "@column_name"),
        "sp_table_privileges", List.of("@table_name", "@table_owner", "@table_qualifier"),
        "sp_pkeys", List.of("@table_name", "@table_owner", "@table_qualifier"),
        "sp_fkeys", List.of("@pktable_name", "@pktable_owner", "@pktable_qualifier", "@fktable_name", "@fktable_owner",
            "@fktable_qualifier"),
        "sp_statistics", List.of("@table_name", "@table_owner", "@table_qualifier", "@index_name", "@is_unique", "@accuracy"),
        "sp_special_columns", List.of("@table_name", "@table_owner", "@table_qualifier", "@col_type", "@scope", "@nullable",
            "@odbcver"),
        "sp_stored_procedures", List.of("@sp_name", "@sp_owner", "@sp_qualifier"),
        "sp_datatype_info", List.of("@data_type", "@odbcver"));
    private static final Set<String> NEED_TABLE = Set.of("sp_columns", "sp_column_privileges", "sp_table_privileges",
        "sp_pkeys", "sp_statistics", "sp_special_columns");
    /** The system tables the stand-in itself keeps: sysprocesses (StandInServer) and the views made here. */
    private static final Set<String> SYSTEM = Set.of("sysprocesses", "sysdatabases", "sysusers");

    // Result layouts, "NAME type [null]" in SQL Server's column order; sysname is nvarchar(128).
    private static final String QUALIFIED = "TABLE_QUALIFIER sysname null, TABLE_OWNER sysname null, TABLE_NAME sysname";
    private static final String TABLES = QUALIFIED + ", TABLE_TYPE varchar(32), REMARKS varchar(254) null";
    private static final String COLUMNS = QUALIFIED + ", COLUMN_NAME sysname, DATA_TYPE smallint, TYPE_NAME sysname,"
        + " PRECISION int null, LENGTH int null, SCALE smallint null, RADIX smallint null, NULLABLE smallint,"
        + " REMARKS varchar(254) null, COLUMN_DEF nvarchar(4000) null, SQL_DATA_TYPE smallint, SQL_DATETIME_SUB smallint null,"
        + " CHAR_OCTET_LENGTH int null, ORDINAL_POSITION int, IS_NULLABLE varchar(254), SS_DATA_TYPE tinyint null";
    private static final String GRANTS = "GRANTOR sysname null, GRANTEE sysname, PRIVILEGE varchar(32), IS_GRANTABLE varchar(3) null";
    private static final String PKEYS = QUALIFIED + ", COLUMN_NAME sysname, KEY_SEQ smallint, PK_NAME sysname null";
    private static final String FKEYS = "PKTABLE_QUALIFIER sysname null, PKTABLE_OWNER sysname null, PKTABLE_NAME sysname,"
        + " PKCOLUMN_NAME sysname, FKTABLE_QUALIFIER sysname null, FKTABLE_OWNER sysname null, FKTABLE_NAME sysname,"
        + " FKCOLUMN_NAME sysname, KEY_SEQ smallint, UPDATE_RULE smallint null, DELETE_RULE smallint null,"
        + " FK_NAME sysname null, PK_NAME sysname null, DEFERRABILITY smallint null";
    private static final String STATISTICS = QUALIFIED + ", NON_UNIQUE smallint null, INDEX_QUALIFIER sysname null,"
        + " INDEX_NAME sysname null, TYPE smallint, SEQ_IN_INDEX smallint null, COLUMN_NAME sysname null,"
        + " COLLATION char(1) null, CARDINALITY int null, PAGES int null, FILTER_CONDITION varchar(128) null";
    private static final String SPECIAL = "SCOPE smallint null, COLUMN_NAME sysname, DATA_TYPE smallint, TYPE_NAME sysname,"
        + " PRECISION int null, LENGTH int null, SCALE smallint null, PSEUDO_COLUMN smallint null";
    private static final String PROCEDURES = "PROCEDURE_QUALIFIER sysname null, PROCEDURE_OWNER sysname null,"
        + " PROCEDURE_NAME nvarchar(134) null, NUM_INPUT_PARAMS int null, NUM_OUTPUT_PARAMS int null,"
        + " NUM_RESULT_SETS int null, REMARKS varchar(254) null, PROCEDURE_TYPE smallint null";
    private static final String TYPE_INFO = "TYPE_NAME sysname, DATA_TYPE smallint, PRECISION int null,"
        + " LITERAL_PREFIX varchar(32) null, LITERAL_SUFFIX varchar(32) null, CREATE_PARAMS varchar(32) null,"
        + " NULLABLE smallint, CASE_SENSITIVE smallint, SEARCHABLE smallint, UNSIGNED_ATTRIBUTE smallint null,"
        + " MONEY smallint, AUTO_INCREMENT smallint null, LOCAL_TYPE_NAME sysname null, MINIMUM_SCALE smallint null,"
        + " MAXIMUM_SCALE smallint null, SQL_DATA_TYPE smallint, SQL_DATETIME_SUB smallint null, NUM_PREC_RADIX int null,"
        + " INTERVAL_PRECISION smallint null, USERTYPE smallint null";

    /** SQL Server's types as its catalogue describes them: ODBC DATA_TYPE, PRECISION (the largest
     *  for sized types), LENGTH in bytes (0 for sized types), SCALE, RADIX, LITERAL_PREFIX and
     *  LITERAL_SUFFIX, CREATE_PARAMS ('_' for a space), SEARCHABLE, MONEY, the storage type given as
     *  SS_DATA_TYPE for NOT NULL and for nullable columns, and USERTYPE; '-' is NULL. */
    private static final String[] TYPE_ROWS = {
        "bit -7 1 1 0 - - - - 2 0 50 50 16",
        "tinyint -6 3 1 0 10 - - - 2 0 48 38 5",
        "smallint 5 5 2 0 10 - - - 2 0 52 38 6",
        "int 4 10 4 0 10 - - - 2 0 56 38 7",
        "bigint -5 19 8 0 10 - - - 2 0 127 38 0",
        "real 7 7 4 - 10 - - - 2 0 59 109 23",
        "float 6 15 8 - 10 - - - 2 0 62 109 8",
        "money 3 19 21 4 10 $ - - 2 1 60 110 11",
        "smallmoney 3 10 12 4 10 $ - - 2 1 122 110 21",
        "decimal 3 38 0 0 10 - - precision,scale 2 0 55 106 24",
        "numeric 2 38 0 0 10 - - precision,scale 2 0 63 108 10",
        "datetime 93 23 16 3 - ' ' - 3 0 61 111 12",
        "smalldatetime 93 16 16 0 - ' ' - 3 0 58 111 22",
        "char 1 8000 0 - - ' ' length 3 0 47 47 1",
        "varchar 12 8000 0 - - ' ' max_length 3 0 39 39 2",
        "nchar -8 4000 0 - - N' ' length 3 0 47 47 0",
        "nvarchar -9 4000 0 - - N' ' max_length 3 0 39 39 0",
        "text -1 2147483647 2147483647 - - ' ' - 1 0 35 35 19",
        "ntext -10 1073741823 2147483646 - - N' ' - 1 0 35 35 0",
        "binary -2 8000 0 - - 0x - length 2 0 45 45 3",
        "varbinary -3 8000 0 - - 0x - max_length 2 0 37 37 4",
        "image -4 2147483647 2147483647 - - 0x - - 0 0 34 34 20",
        "timestamp -2 8 8 - - 0x - - 2 0 45 45 80",
        "uniqueidentifier -11 36 16 - - ' ' - 2 0 37 37 0",
    };
    private static final Set<Integer> CHARS_AND_BINARIES = Set.of(1, 12, -1, -8, -9, -10, -2, -3, -4);

    private static final class Type {
        final String name, prefix, suffix, params;
        final int dataType, prec, length, searchable, money, ss, ssNull, userType;
        final Integer scale, radix;

        Type(String row) {
            String[] w = row.split(" ");
            name = w[0];
            dataType = Integer.parseInt(w[1]);
            prec = Integer.parseInt(w[2]);
            length = Integer.parseInt(w[3]);
            scale = w[4].equals("-") ? null : Integer.valueOf(w[4]);
            radix = w[5].equals("-") ? null : Integer.valueOf(w[5]);
            prefix = w[6].equals("-") ? null : w[6];
            suffix = w[7].equals("-") ? null : w[7];
            params = w[8].equals("-") ? null : w[8].replace('_', ' ');
            searchable = Integer.parseInt(w[9]);
            money = Integer.parseInt(w[10]);
            ss = Integer.parseInt(w[11]);
            ssNull = Integer.parseInt(w[12]);
            userType = Integer.parseInt(w[13]);
        }

        /** DATA_TYPE: datetimes are 11 under ODBC 2 and 93 under ODBC 3. */
        int dataType(int odbc) { return dataType == 93 && odbc < 3 ? 11 : dataType; }
        int sqlDataType() { return dataType == 93 ? 9 : dataType; }
        Integer datetimeSub() { return dataType == 93 ? 3 : null; }
        /** Exact numbers of scale 0 can be identity columns. */
        boolean identityCapable() { return radix != null && Integer.valueOf(0).equals(scale); }
        boolean decimal() { return length == 0 && radix != null; }
        String identityName() { return name + (decimal() ? "()" : "") + " identity"; }
    }

    private static final Map<String, Type> TYPES = new LinkedHashMap<>();
    static {
        for (String row : TYPE_ROWS) TYPES.put(row.substring(0, row.indexOf(' ')), new Type(row));
    }

    private final Connection h2;
    private final TokenWriter out;
    private final String database;
    private final boolean inProc;

    Catalog(Connection h2, TokenWriter out, String database, boolean inProc) {
        this.h2 = h2;
        this.out = out;
        this.database = database;
        this.inProc = inProc;
    }

    /** Adds to a new database the system tables and the function the driver's queries read. Every
     *  schema is owned by the login, whose SID as sa is 0x01; INFORMATION_SCHEMA and the PUBLIC role
     *  have none, as in SQL Server's sysusers. */
    static void init(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE VIEW IF NOT EXISTS sysdatabases AS SELECT CAST(CATALOG_NAME AS VARCHAR(128)) AS name"
                + " FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME");
            s.execute("CREATE VIEW IF NOT EXISTS sysusers AS SELECT CAST(SCHEMA_NAME AS VARCHAR(128)) AS name,"
                + " CASE WHEN SCHEMA_NAME IN ('INFORMATION_SCHEMA', 'PUBLIC') THEN NULL ELSE X'01' END AS sid"
                + " FROM INFORMATION_SCHEMA.SCHEMATA");
            s.execute("CREATE ALIAS IF NOT EXISTS USER_NAME FOR 'standin.Catalog.userName'");
        }
    }

    /** USER_NAME(): the database user the session acts as, which owns its default schema. */
    public static String userName(Connection c) throws SQLException {
        return c.getSchema();
    }

    // ---------------------------------------------------------------- requests

    /** Whether the statement runs a catalogue procedure: EXEC [db.owner.]name ..., or the name alone
     *  at the start of a batch. */
    static boolean answers(List<Tok> st) {
        return PROCS.containsKey(procedure(st));
    }

    private static int nameStart(List<Tok> st) {
        return st.get(0).is("EXEC") || st.get(0).is("EXECUTE") ? 1 : 0;
    }

    /** Where the possibly qualified procedure name that starts at from ends. */
    private static int nameEnd(List<Tok> st, int from) {
        int k = from;
        while (k < st.size() && (st.get(k).sym('.') || ((st.get(k).kind == Tok.WORD || st.get(k).kind == Tok.QID)
                && (k == from || st.get(k - 1).sym('.'))))) {
            k++;
        }
        return k;
    }

    private static String procedure(List<Tok> st) {
        int from = nameStart(st), end = nameEnd(st, from);
        return end > from ? SqlSession.unquote(st.get(end - 1).text).toLowerCase(Locale.ROOT) : "";
    }

    /** Runs the procedure and writes its result, its return status and its DONEPROC. */
    void run(List<Tok> st) throws Failure, SQLException {
        String proc = procedure(st);
        Map<String, String> a = arguments(proc, st, nameEnd(st, nameStart(st)));
        if (NEED_TABLE.contains(proc) && !a.containsKey("@table_name")) {
            throw new Failure(201, "Procedure '" + proc + "' expects parameter '@table_name', which was not supplied.", true);
        }
        switch (proc) {
            case "sp_tables": tables(a); break;
            case "sp_columns": columns(a); break;
            case "sp_column_privileges": columnPrivileges(a); break;
            case "sp_table_privileges": tablePrivileges(a); break;
            case "sp_pkeys": primaryKeys(a); break;
            case "sp_fkeys": foreignKeys(a); break;
            case "sp_statistics": statistics(a); break;
            case "sp_special_columns": specialColumns(a); break;
            case "sp_stored_procedures": storedProcedures(a); break;
            default: typeInfo(a);
        }
    }

    /** The arguments by parameter name, given by name (@name = value) or by position; a NULL
     *  argument is kept as null, DEFAULT leaves the parameter out. */
    private static Map<String, String> arguments(String proc, List<Tok> st, int from) throws Failure {
        List<String> names = PROCS.get(proc);
        Map<String, String> args = new HashMap<>();
        List<Tok> arg = new ArrayList<>();
        boolean named = false;
        for (int k = from, position = 0; k <= st.size(); k++) {
            if (k < st.size() && !st.get(k).sym(',')) {
                arg.add(st.get(k));
                continue;
            }
            if (arg.isEmpty()) {
                if (k < st.size() || k > from) throw syntax(k < st.size() ? st.get(k) : st.get(k - 1));
                break;
            }
            String name;
            if (arg.size() > 2 && arg.get(0).kind == Tok.VAR && arg.get(1).sym('=')) {
                name = arg.get(0).text.toLowerCase(Locale.ROOT);
                arg = arg.subList(2, arg.size());
                named = true;
            } else if (named) {
                throw new Failure(119, "Must pass parameter number " + (position + 1)
                    + " and subsequent parameters as '@name = value'. After the form '@name = value' has been used,"
                    + " all subsequent parameters must be passed in the form '@name = value'.", true);
            } else if (position < names.size()) {
                name = names.get(position);
            } else {
                throw new Failure(8144, "Procedure or function " + proc + " has too many arguments specified.", true);
            }
            position++;
            if (!names.contains(name)) throw new Failure(8145, name + " is not a parameter for procedure " + proc + ".", true);
            if (!(arg.size() == 1 && arg.get(0).is("DEFAULT"))) args.put(name, value(arg));
            arg = new ArrayList<>();
        }
        return args;
    }

    /** A constant argument: a string, a number or NULL; a bare name stands for its text. */
    private static String value(List<Tok> arg) throws Failure {
        Tok t = arg.get(arg.size() - 1);
        if (arg.size() == 2 && arg.get(0).sym('-') && t.kind == Tok.NUM) return "-" + t.text;
        if (arg.size() > 1) throw syntax(arg.get(1));
        switch (t.kind) {
            case Tok.STR: return t.text.substring(t.text.indexOf('\'') + 1, t.text.length() - 1).replace("''", "'");
            case Tok.NUM: return t.text;
            case Tok.VAR: throw new Failure(137, "Must declare the variable '" + t.text + "'.", true);
            case Tok.WORD: case Tok.QID: return t.is("NULL") ? null : SqlSession.unquote(t.text);
            default: throw syntax(t);
        }
    }

    private static Failure syntax(Tok near) {
        return new Failure(170, "Line 1: Incorrect syntax near '" + near.text + "'.", true);
    }

    /** A qualifier names the current database, as SQL Server requires of these procedures. */
    private void qualifier(String name) throws Failure {
        if (name != null && !name.equalsIgnoreCase(database)) {
            throw new Failure(15250, "The database name component of the object qualifier must be the name of the current database.", false);
        }
    }

    private static int odbcVersion(Map<String, String> a) throws Failure {
        String v = a.get("@odbcver");
        try {
            return v == null ? 2 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Failure(8114, "Error converting data type varchar to int.", false);
        }
    }

    // ---------------------------------------------------------------- procedures

    /** sp_tables: the tables, views and system tables whose owner and name match the patterns, of
     *  the listed types ('TABLE','VIEW','SYSTEM TABLE'), by type, owner and name. */
    private void tables(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@table_qualifier"));
        Set<String> types = null;
        if (a.get("@table_type") != null) {
            types = new HashSet<>();
            Matcher m = Pattern.compile("'([^']*)'").matcher(a.get("@table_type"));
            while (m.find()) types.add(m.group(1).trim().toUpperCase(Locale.ROOT));
            if (types.isEmpty()) {
                for (String t : a.get("@table_type").split(",")) types.add(t.trim().toUpperCase(Locale.ROOT));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] t : tableList(a.get("@table_owner"), a.get("@table_name"), true)) {
            if (types == null || types.contains(t[2])) rows.add(new Object[] {database, t[0], t[1], t[2], null});
        }
        sort(rows, 3, 0, 1, 2);
        result(TABLES, rows);
    }

    /** sp_columns: each column of the matching tables with its declared type, by table and position. */
    private void columns(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@table_qualifier"));
        int odbc = odbcVersion(a);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] c : columnList(a.get("@table_owner"), a.get("@table_name"), a.get("@column_name"), true)) {
            Decl d = (Decl) c[3];
            Type t = TYPES.get(d.type);
            boolean nullable = (Boolean) c[5];
            Object[] type = describe(d, (Boolean) c[6], odbc);
            rows.add(new Object[] {database, c[0], c[1], c[2], type[0], type[1], type[2], type[3], type[4], type[5],
                nullable ? 1 : 0, null, c[7] == null ? null : "(" + c[7] + ")", type[6], type[7], type[8], c[4], nullable ? "YES" : "NO",
                nullable ? t.ssNull : t.ss});
        }
        sort(rows, 0, 1, 2, 16);
        result(COLUMNS, rows);
    }

    /** sp_column_privileges: the owner's rights on each column of the table whose name matches. */
    private void columnPrivileges(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@table_qualifier"));
        List<Object[]> rows = new ArrayList<>();
        if (a.get("@table_name") != null) {
            for (Object[] c : columnList(a.get("@table_owner"), a.get("@table_name"), a.get("@column_name"), false)) {
                for (String right : List.of("INSERT", "REFERENCES", "SELECT", "UPDATE")) {
                    rows.add(new Object[] {database, c[0], c[1], c[2], c[0], c[0], right, "YES"});
                }
            }
        }
        sort(rows, 3, 6);
        result(QUALIFIED + ", COLUMN_NAME sysname, " + GRANTS, rows);
    }

    /** sp_table_privileges: the owner's rights on each matching table. */
    private void tablePrivileges(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@table_qualifier"));
        List<Object[]> rows = new ArrayList<>();
        if (a.get("@table_name") != null) {
            for (Object[] t : tableList(a.get("@table_owner"), a.get("@table_name"), true)) {
                for (String right : List.of("DELETE", "INSERT", "REFERENCES", "SELECT", "UPDATE")) {
                    rows.add(new Object[] {database, t[0], t[1], t[0], t[0], right, "YES"});
                }
            }
        }
        sort(rows, 0, 1, 2, 5);
        result(QUALIFIED + ", " + GRANTS, rows);
    }

    /** sp_pkeys: the primary key's columns of the table, in key order. */
    private void primaryKeys(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@table_qualifier"));
        List<Object[]> rows = new ArrayList<>();
        if (a.get("@table_name") != null) {
            Filter f = new Filter("SELECT k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION, k.CONSTRAINT_NAME"
                + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS t JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                + " ON k.CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = t.CONSTRAINT_NAME"
                + " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY'")
                .is("t.TABLE_SCHEMA", a.get("@table_owner")).is("t.TABLE_NAME", a.get("@table_name"));
            for (Object[] k : query(f)) rows.add(new Object[] {database, k[0], k[1], k[2], k[3], k[4]});
        }
        sort(rows, 0, 1, 2, 4);
        result(PKEYS, rows);
    }

    /** sp_fkeys: the foreign keys that reference the primary-key table, or that the foreign-key
     *  table holds, or both. */
    private void foreignKeys(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@pktable_qualifier"));
        qualifier(a.get("@fktable_qualifier"));
        String pk = a.get("@pktable_name"), fk = a.get("@fktable_name");
        if (pk == null && fk == null) throw new Failure(15252, "Primary or foreign key table name must be given.", false);
        Filter f = new Filter("SELECT p.TABLE_SCHEMA, p.TABLE_NAME, p.COLUMN_NAME, k.TABLE_SCHEMA, k.TABLE_NAME, k.COLUMN_NAME,"
            + " k.ORDINAL_POSITION, r.UPDATE_RULE, r.DELETE_RULE, r.CONSTRAINT_NAME, r.UNIQUE_CONSTRAINT_NAME"
            + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
            + " ON k.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = r.CONSTRAINT_NAME"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA"
            + " AND p.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND p.ORDINAL_POSITION = k.POSITION_IN_UNIQUE_CONSTRAINT"
            + " WHERE TRUE")
            .is("p.TABLE_SCHEMA", a.get("@pktable_owner")).is("p.TABLE_NAME", pk)
            .is("k.TABLE_SCHEMA", a.get("@fktable_owner")).is("k.TABLE_NAME", fk);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] k : query(f)) {
            rows.add(new Object[] {database, k[0], k[1], k[2], database, k[3], k[4], k[5], k[6], rule(k[7]), rule(k[8]),
                k[9], k[10], 7});
        }
        if (pk != null) sort(rows, 4, 5, 6, 8);
        else sort(rows, 0, 1, 2, 8);
        result(FKEYS, rows);
    }

    /** SQL Server's rule codes: CASCADE 0, NO ACTION 1, SET NULL 2, SET DEFAULT 4. */
    private static int rule(Object h2Rule) {
        switch (String.valueOf(h2Rule)) {
            case "CASCADE": return 0;
            case "SET NULL": return 2;
            case "SET DEFAULT": return 4;
            default: return 1;
        }
    }

    /** sp_statistics: a statistics row for the table (TYPE 0, its row count), then each index column,
     *  by NON_UNIQUE, TYPE, INDEX_NAME and SEQ_IN_INDEX; @is_unique = 'Y' keeps the unique indexes. */
    private void statistics(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@table_qualifier"));
        String owner = a.get("@table_owner"), table = a.get("@table_name");
        List<Object[]> rows = new ArrayList<>();
        if (table != null) {
            for (Object[] t : tableList(owner, table, false)) {
                if (!"VIEW".equals(t[3])) rows.add(new Object[] {database, t[0], t[1], null, null, null, 0, null, null, null, t[4], null, null});
            }
            boolean uniqueOnly = "Y".equalsIgnoreCase(a.get("@is_unique"));
            for (Object[] i : indexList(owner, table, a.get("@index_name"))) {
                if (uniqueOnly && !(Boolean) i[3]) continue;
                rows.add(new Object[] {database, i[0], i[1], (Boolean) i[3] ? 0 : 1, i[1], i[2], (Boolean) i[4] ? 1 : 3,
                    i[5], i[6], "DESC".equals(i[7]) ? "D" : "A", i[8], null, null});
            }
        }
        sort(rows, 3, 6, 4, 5, 7);
        result(STATISTICS, rows);
    }

    /** sp_special_columns: with @col_type 'R' the columns of the unique index that best identifies a
     *  row (the one of fewest columns, the primary key first); with 'V' the timestamp columns.
     *  @nullable = 'O' leaves out what allows NULL. */
    private void specialColumns(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@table_qualifier"));
        String colType = a.getOrDefault("@col_type", "R").toUpperCase(Locale.ROOT);
        String nullable = a.getOrDefault("@nullable", "U").toUpperCase(Locale.ROOT);
        int odbc = odbcVersion(a);
        String owner = a.get("@table_owner"), table = a.get("@table_name");
        Map<String, Object[]> cols = new LinkedHashMap<>();
        if (table != null) {
            for (Object[] c : columnList(owner, table, null, false)) cols.put(c[0] + "." + c[1] + "." + c[2], c);
        }
        List<Object[]> chosen = new ArrayList<>();
        if (colType.equals("V")) {
            for (Object[] c : cols.values()) if (((Decl) c[3]).type.equals("timestamp")) chosen.add(c);
        } else if (table != null) {
            // each unique index's columns, keyed so that the primary key sorts first, then by name
            Map<String, List<Object[]>> unique = new TreeMap<>();
            List<Object[]> index = indexList(owner, table, null);
            sort(index, 5);
            for (Object[] i : index) {
                if ((Boolean) i[3]) unique.computeIfAbsent(((Boolean) i[4] ? "0" : "1") + i[0] + "." + i[1] + "." + i[2],
                    k -> new ArrayList<>()).add(cols.get(i[0] + "." + i[1] + "." + i[6]));
            }
            for (List<Object[]> candidate : unique.values()) {
                boolean anyNull = false;
                for (Object[] c : candidate) anyNull |= (Boolean) c[5];
                if (!(anyNull && nullable.equals("O")) && (chosen.isEmpty() || candidate.size() < chosen.size())) chosen = candidate;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] c : chosen) {
            if (nullable.equals("O") && (Boolean) c[5]) continue;
            Object[] type = describe((Decl) c[3], (Boolean) c[6], odbc);
            rows.add(new Object[] {colType.equals("R") ? 0 : null, c[2], type[0], type[1], type[2], type[3], type[4], 1});
        }
        result(SPECIAL, rows);
    }

    /** sp_stored_procedures: the procedures whose owner and name match, as name;1. */
    private void storedProcedures(Map<String, String> a) throws Failure, SQLException {
        qualifier(a.get("@sp_qualifier"));
        Pattern owner = like(a.get("@sp_owner")), name = like(a.get("@sp_name"));
        List<Object[]> rows = new ArrayList<>();
        for (Procedures.Proc p : Procedures.procedures()) {
            if (owner.matcher("dbo").matches() && name.matcher(p.name).matches()) {
                rows.add(new Object[] {database, "dbo", p.name + ";1", -1, -1, -1, null, 2});
            }
        }
        sort(rows, 0, 1, 2);
        result(PROCEDURES, rows);
    }

    /** sp_datatype_info: every type the stand-in declares, each identity-capable one also as an
     *  identity type, by DATA_TYPE; @data_type other than 0 keeps that type. */
    private void typeInfo(Map<String, String> a) throws Failure, SQLException {
        int odbc = odbcVersion(a);
        int wanted;
        try {
            wanted = a.get("@data_type") == null ? 0 : Integer.parseInt(a.get("@data_type"));
        } catch (NumberFormatException e) {
            throw new Failure(8114, "Error converting data type varchar to smallint.", false);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Type t : TYPES.values()) {
            for (boolean identity : t.identityCapable() ? List.of(false, true) : List.of(false)) {
                if (wanted != 0 && wanted != t.dataType(odbc) && wanted != t.sqlDataType()) continue;
                String name = identity ? t.identityName() : t.name;
                boolean range = t.decimal() && !identity;
                rows.add(new Object[] {name, t.dataType(odbc), t.prec, t.prefix, t.suffix,
                    identity ? (t.decimal() ? "precision" : null) : t.params, identity ? 0 : 1, 0, t.searchable,
                    t.radix == null ? null : t.name.equals("tinyint") ? 1 : 0, t.money, t.radix == null ? null : identity ? 1 : 0,
                    name, range ? Integer.valueOf(0) : t.scale, range ? Integer.valueOf(38) : t.scale, t.sqlDataType(), t.datetimeSub(), t.radix, null, t.userType});
            }
        }
        sort(rows, 1);
        result(TYPE_INFO, rows);
    }

    /** DATA_TYPE, TYPE_NAME, PRECISION, LENGTH, SCALE, RADIX, SQL_DATA_TYPE, SQL_DATETIME_SUB and
     *  CHAR_OCTET_LENGTH of a declared type, as sp_columns, sp_special_columns and sp_sproc_columns
     *  give them. */
    static Object[] describe(Decl d, boolean identity, int odbc) {
        Type t = TYPES.get(d.type);
        boolean sized = t.length == 0;
        int precision = !sized ? t.prec : t.radix == null ? d.len : d.prec;
        int length = !sized ? t.length : t.radix != null ? d.prec + 2 : d.type.startsWith("n") ? 2 * d.len : d.len;
        return new Object[] {t.dataType(odbc), identity ? t.identityName() : t.name, precision, length,
            sized && t.radix != null ? Integer.valueOf(d.scale) : t.scale, t.radix, t.sqlDataType(), t.datetimeSub(),
            CHARS_AND_BINARIES.contains(t.dataType) ? length : null};
    }

    // ---------------------------------------------------------------- reading INFORMATION_SCHEMA

    /** {owner, name, SQL Server type, H2 type, row count} of the tables and views, by pattern or
     *  by name; a null owner or pattern matches all. */
    private List<Object[]> tableList(String owner, String name, boolean patterns) throws SQLException {
        Filter f = new Filter("SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE, ROW_COUNT_ESTIMATE FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'");
        if (patterns) f.like("TABLE_SCHEMA", owner).like("TABLE_NAME", name);
        else f.is("TABLE_SCHEMA", owner).is("TABLE_NAME", name);
        List<Object[]> list = new ArrayList<>();
        for (Object[] t : query(f)) {
            String type = SYSTEM.contains(t[1].toString().toLowerCase(Locale.ROOT)) ? "SYSTEM TABLE"
                : "VIEW".equals(t[2]) ? "VIEW" : "TABLE";
            list.add(new Object[] {t[0], t[1], type, t[2], t[3]});
        }
        return list;
    }

    /** {owner, table, column, Decl, position, nullable, identity, default} of the columns, the
     *  table by pattern or by name, the column by pattern. */
    private List<Object[]> columnList(String owner, String table, String column, boolean patterns) throws SQLException {
        Filter f = new Filter("SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, IS_NULLABLE, IS_IDENTITY,"
            + " COLUMN_DEFAULT, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'");
        if (patterns) f.like("TABLE_SCHEMA", owner).like("TABLE_NAME", table);
        else f.is("TABLE_SCHEMA", owner).is("TABLE_NAME", table);
        f.like("COLUMN_NAME", column);
        List<Object[]> list = new ArrayList<>();
        for (Object[] c : query(f)) {
            Map<String, Decl> decls = SqlSession.CATALOG.get(c[1].toString().toLowerCase(Locale.ROOT));
            Decl d = decls == null ? null : decls.get(c[2].toString().toLowerCase(Locale.ROOT));
            if (d == null) d = undeclared(c[7].toString(), (Number) c[8], (Number) c[9], (Number) c[10]);
            list.add(new Object[] {c[0], c[1], c[2], d, c[3], "YES".equals(c[4]), d.identity || "YES".equals(c[5]), c[6]});
        }
        return list;
    }

    /** The SQL Server type of a column the stand-in holds no declaration for (a view's, say), as
     *  SqlSession reports H2's types in results. */
    private static Decl undeclared(String h2Type, Number charLen, Number prec, Number scale) {
        Decl d = new Decl();
        long len = charLen == null ? 0 : charLen.longValue();
        switch (h2Type) {
            case "BOOLEAN": d.type = "bit"; break;
            case "TINYINT": d.type = "tinyint"; break;
            case "SMALLINT": d.type = "smallint"; break;
            case "INTEGER": d.type = "int"; break;
            case "BIGINT": d.type = "bigint"; break;
            case "REAL": d.type = "real"; break;
            case "DOUBLE PRECISION": case "DECFLOAT": d.type = "float"; break;
            case "NUMERIC": case "DECIMAL":
                d.type = h2Type.toLowerCase(Locale.ROOT);
                d.prec = prec.intValue();
                d.scale = scale.intValue();
                break;
            case "UUID": d.type = "uniqueidentifier"; break;
            case "CHARACTER": d.type = len > 4000 ? "ntext" : "nchar"; break;
            case "BINARY": d.type = len > 8000 ? "image" : "binary"; break;
            case "BINARY VARYING": d.type = len > 8000 ? "image" : "varbinary"; break;
            case "BINARY LARGE OBJECT": d.type = "image"; break;
            default: d.type = h2Type.startsWith("TIME") || h2Type.equals("DATE") ? "datetime" : len > 4000 ? "ntext" : "nvarchar";
        }
        d.len = (int) Math.max(1, Math.min(len, 8000));
        return d;
    }

    /** {owner, table, index name, unique, primary key, column position, column, ordering, row count}
     *  of each column of the table's indexes: those made by CREATE INDEX and those of primary keys
     *  and unique constraints (by the constraint's name), not the ones H2 adds for foreign keys. */
    private List<Object[]> indexList(String owner, String table, String indexName) throws SQLException {
        String name = "COALESCE(k.CONSTRAINT_NAME, i.INDEX_NAME)";
        Filter f = new Filter("SELECT i.TABLE_SCHEMA, i.TABLE_NAME, " + name + ", i.INDEX_TYPE_NAME <> 'INDEX',"
            + " i.INDEX_TYPE_NAME = 'PRIMARY KEY', c.ORDINAL_POSITION, c.COLUMN_NAME, c.ORDERING_SPECIFICATION,"
            + " t.ROW_COUNT_ESTIMATE FROM INFORMATION_SCHEMA.INDEXES i JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c"
            + " ON c.INDEX_SCHEMA = i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME AND c.TABLE_NAME = i.TABLE_NAME"
            + " JOIN INFORMATION_SCHEMA.TABLES t ON t.TABLE_SCHEMA = i.TABLE_SCHEMA AND t.TABLE_NAME = i.TABLE_NAME"
            + " LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS k ON k.INDEX_SCHEMA = i.INDEX_SCHEMA"
            + " AND k.INDEX_NAME = i.INDEX_NAME AND k.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')"
            + " WHERE (i.IS_GENERATED = FALSE OR k.CONSTRAINT_NAME IS NOT NULL)")
            .is("i.TABLE_SCHEMA", owner).is("i.TABLE_NAME", table).like(name, indexName);
        return query(f);
    }

    /** SQL text with its parameters: conditions on names or LIKE patterns, null matching all. */
    private static final class Filter {
        final StringBuilder sql;
        final List<Object> params = new ArrayList<>();

        Filter(String sql) {
            this.sql = new StringBuilder(sql);
        }

        /** The column equals the name; INFORMATION_SCHEMA compares without regard to case, as
         *  SQL Server's default collation does. */
        Filter is(String column, String name) {
            if (name != null) {
                sql.append(" AND ").append(column).append(" = ?");
                params.add(name);
            }
            return this;
        }

        Filter like(String column, String pattern) {
            if (pattern != null) {
                sql.append(" AND REGEXP_LIKE(").append(column).append(", ?, 'i')");
                params.add(Catalog.like(pattern).pattern());
            }
            return this;
        }
    }

    /** A T-SQL LIKE pattern as a regular expression: % any run, _ any character, [set] and [^set]. */
    static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder("^");
        String p = pattern == null ? "%" : pattern;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            int close = c == '[' ? p.indexOf(']', i + 2) : -1;
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else if (close > 0) {
                re.append('[');
                for (int k = i + 1; k < close; k++) {
                    char s = p.charAt(k);
                    if ((s == '^' && k == i + 1) || (s == '-' && k > i + 1 && k + 1 < close) || Character.isLetterOrDigit(s)) re.append(s);
                    else re.append('\\').append(s);
                }
                re.append(']');
                i = close;
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.append('$').toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private List<Object[]> query(Filter f) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement(f.sql.toString())) {
            for (int k = 0; k < f.params.size(); k++) ps.setObject(k + 1, f.params.get(k));
            try (ResultSet rs = ps.executeQuery()) {
                List<Object[]> rows = new ArrayList<>();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] r = new Object[n];
                    for (int i = 0; i < n; i++) r[i] = rs.getObject(i + 1);
                    rows.add(r);
                }
                return rows;
            }
        }
    }

    // ---------------------------------------------------------------- results

    /** Sorts as SQL Server's ORDER BY does here: NULL first, names without regard to case. */
    private static void sort(List<Object[]> rows, int... keys) {
        rows.sort((x, y) -> {
            for (int k : keys) {
                Object a = x[k], b = y[k];
                int c = a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1)
                    : a instanceof Number ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : a.toString().compareToIgnoreCase(b.toString());
                if (c != 0) return c;
            }
            return 0;
        });
    }

    /** The columns of a layout "NAME type [null], ...". */
    private static TokenWriter.Col[] layout(String spec) {
        String[] items = spec.split(",\\s*");
        TokenWriter.Col[] cols = new TokenWriter.Col[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] w = items[i].trim().split(" ");
            String type = w[1].equals("sysname") ? "nvarchar(128)" : w[1];
            int open = type.indexOf('(');
            int len = open < 0 ? 0 : Integer.parseInt(type.substring(open + 1, type.length() - 1));
            cols[i] = TokenWriter.Col.of(open < 0 ? type : type.substring(0, open), len, 0, 0, w.length > 2, false);
            cols[i].name = w[0];
        }
        return cols;
    }

    /** The rows as a procedure's result: COLMETADATA, ROWs, DONEINPROC, then the return status and
     *  the DONEPROC of a procedure the batch ran. */
    private void result(String spec, List<Object[]> rows) throws SQLException {
        TokenWriter.Col[] cols = layout(spec);
        out.colMetadata(cols);
        for (Object[] r : rows) out.row(cols, r);
        out.done(TokenWriter.DONEINPROC, TokenWriter.MORE | TokenWriter.COUNT, TokenWriter.CMD_SELECT, rows.size());
        if (!inProc) {
            out.returnStatus(0);
            out.done(TokenWriter.DONEPROC, TokenWriter.MORE, 0, 0);
        }
    }
}
