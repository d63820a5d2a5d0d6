/*
 * Checks the driver's catalogue calls against known tables: DatabaseMetaData, the catalogue
 * procedures run as plain SQL, ResultSetMetaData over a table of every column type, and
 * ParameterMetaData of a prepared insert. Most tests call keys first, then read each result
 * through col or names, which consume and close it. Row and column orders are asserted exactly, so
 * a change in sort order or layout fails a test.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** J8 DatabaseMetaData, J7 ResultSetMetaData and J3's ParameterMetaData against the stand-in's catalogue. */
public class CatalogTest extends StandInBase {

    /**
     * Builds CatParent with a primary key and a unique constraint on Code, and CatChild with an
     * identity key, a timestamp column, a foreign key on PId and a non-unique index on Note.
     * CatChild is dropped and created again so that it can carry the foreign key, which needs
     * CatParent to exist already, so the two table calls must stay in this order.
     */
    private void keys() throws SQLException {
        table("CatChild", "CId int identity primary key, PId int not null, Note nvarchar(40), Ver timestamp");
        table("CatParent", "Id int not null primary key, Code nchar(4) not null, Amount money, constraint UQ_CatCode unique (Code)");
        try (Statement s = con.createStatement()) {
            s.executeUpdate("drop table CatChild");
            s.executeUpdate("create table CatChild (CId int identity primary key, PId int not null, Note nvarchar(40),"
                + " Ver timestamp, foreign key (PId) references CatParent (Id))");
            s.executeUpdate("create index IX_CatNote on CatChild (Note)");
        }
    }

    /** Column i of every row. */
    private static List<String> col(ResultSet rs, String name) throws SQLException {
        // Reads the column by name, not by position, from each remaining row in order, then closes
        // the set, so a result passed here can't be read again.
        List<String> out = new ArrayList<>();
        while (rs.next()) out.add(rs.getString(name));
        rs.close();
        return out;
    }

    private static String names(ResultSet rs) throws SQLException {
        // Joins the labels of columns 1 to the column count with commas, e.g. "A,B,C", then closes
        // the set; only the layout matters, so a result with no rows works as well.
        ResultSetMetaData md = rs.getMetaData();
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= md.getColumnCount(); i++) b.append(i > 1 ? "," : "").append(md.getColumnName(i));
        rs.close();
        return b.toString();
    }

    @Test
    public void databaseMetaDataDescribesTablesKeysAndIndexes() throws Exception {
        keys();
        DatabaseMetaData md = con.getMetaData();
        // The catalog comes back upper-cased, while the lower-case "master" in a later getTables
        // call still matches.
        assertEquals(List.of("MASTER"), col(md.getCatalogs(), "TABLE_CAT"));
        assertEquals(List.of("dbo"), col(md.getSchemas(), "TABLE_SCHEM"));
        assertTrue(col(md.getTableTypes(), "TABLE_TYPE").containsAll(List.of("TABLE", "VIEW", "SYSTEM TABLE")));
        assertEquals("dbo", md.getUserName());
        // Both tables match Cat% and come back sorted by name, CatChild before CatParent.
        assertEquals(List.of("CatChild", "CatParent"), col(md.getTables(null, null, "Cat%", null), "TABLE_NAME"));
        // The name differs in case and its underscore stands for one character, P here, and the
        // type "table" is lower case, yet CatParent is found and CatChild is not.
        assertEquals(List.of("CatParent"), col(md.getTables("master", "dbo", "cat_ARENT", new String[] {"table"}), "TABLE_NAME"));
        // A VIEW-only filter drops both tables, and a pattern matching nothing gives an empty
        // result, not an error.
        assertEquals(List.of(), col(md.getTables(null, null, "Cat%", new String[] {"VIEW"}), "TABLE_NAME"));
        assertEquals(List.of(), col(md.getTables(null, null, "NoSuch%", null), "TABLE_NAME"));

        ResultSet rs = md.getColumns(null, null, "CatParent", null);
        // Each row holds DATA_TYPE, COLUMN_SIZE, BUFFER_LENGTH and NULLABLE. Code, nchar(4), holds
        // 4 characters in 8 bytes, two per character; Amount, money, is a decimal of precision 19
        // in a 21-byte buffer and is the only nullable column.
        int[][] expect = {{Types.INTEGER, 10, 4, 0}, {Types.CHAR, 4, 8, 0}, {Types.DECIMAL, 19, 21, 1}};   // nchar reads as CHAR
        for (int[] e : expect) {
            assertTrue(rs.next());
            assertArrayEquals(e, new int[] {rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("BUFFER_LENGTH"), rs.getInt("NULLABLE")});
        }
        assertFalse(rs.next());

        assertEquals(List.of("Id"), col(md.getPrimaryKeys(null, null, "CatParent"), "COLUMN_NAME"));
        // The same single foreign key is reached from the child, from the parent and as a cross
        // reference of the pair; each route must give exactly one row.
        for (ResultSet fk : new ResultSet[] {md.getImportedKeys(null, null, "CatChild"), md.getExportedKeys(null, null, "CatParent"),
                md.getCrossReference(null, null, "CatParent", null, null, "CatChild")}) {
            assertTrue(fk.next());
            assertEquals("CatParent.Id>CatChild.PId", fk.getString("PKTABLE_NAME") + "." + fk.getString("PKCOLUMN_NAME") + ">"
                + fk.getString("FKTABLE_NAME") + "." + fk.getString("FKCOLUMN_NAME"));
            assertFalse(fk.next());
        }
        assertEquals(List.of(), col(md.getCrossReference(null, null, "CatChild", null, null, "CatParent"), "FKTABLE_NAME"));

        // With unique false the rows are the table statistic row, which has no index name, then
        // the key index on CId, then IX_CatNote with NON_UNIQUE 1.
        rs = md.getIndexInfo(null, null, "CatChild", false, true);
        assertTrue(rs.next());
        assertEquals(DatabaseMetaData.tableIndexStatistic, rs.getShort("TYPE"));
        assertNull(rs.getString("INDEX_NAME"));
        assertTrue(rs.next());
        assertEquals("CId", rs.getString("COLUMN_NAME"));
        assertTrue(rs.next());
        assertEquals("IX_CatNote", rs.getString("INDEX_NAME"));
        assertEquals(1, rs.getInt("NON_UNIQUE"));
        assertFalse(rs.next());
        // With unique true the non-unique IX_CatNote drops out: three rows less one leaves two.
        assertEquals(2, col(md.getIndexInfo(null, null, "CatChild", true, true), "TABLE_NAME").size());

        // Of the key on Id and the unique Code, only Id comes back.
        assertEquals(List.of("Id"), col(md.getBestRowIdentifier(null, null, "CatParent", DatabaseMetaData.bestRowSession, false), "COLUMN_NAME"));
        assertEquals(List.of("Ver"), col(md.getVersionColumns(null, null, "CatChild"), "COLUMN_NAME"));
        // The table gives five privilege rows, while Code, the one column matching Co%, gives
        // four, in name order.
        assertEquals(5, col(md.getTablePrivileges(null, null, "CatParent"), "PRIVILEGE").size());
        assertEquals(List.of("INSERT", "REFERENCES", "SELECT", "UPDATE"), col(md.getColumnPrivileges(null, null, "CatParent", "Co%"), "PRIVILEGE"));
        rs = md.getTypeInfo();
        boolean money = false;
        while (rs.next()) money |= rs.getString("TYPE_NAME").equals("money") && rs.getBoolean("FIXED_PREC_SCALE");
        assertTrue(money);
    }

    @Test
    public void aCatalogueCallThatFailsInAnotherCatalogSwitchesBack() throws Exception {
        // sp_fkeys takes qualifiers of the current database only, so a cross-database reference fails
        assertEquals(15250, errorOf(() -> con.getMetaData().getCrossReference("otherdb", "dbo", "CatParent", "master", "dbo", "CatChild")));
        // Whichever database the failing call touched, the connection must be left on master.
        assertEquals("master", con.getCatalog());
    }

    @Test
    public void resultLayoutsKeepSqlServersOrderUnderTheDriversRenames() throws Exception {
        keys();
        DatabaseMetaData md = con.getMetaData();
        // Where the name x matches no table, the layout still comes back. Each list is compared
        // whole, so a column added, dropped or moved fails; the extra SS_DATA_TYPE and USERTYPE
        // sit after the standard columns.
        assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS", names(md.getTables(null, null, "x", null)));
        assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,"
            + "NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,"
            + "IS_NULLABLE,SS_DATA_TYPE", names(md.getColumns(null, null, "CatParent", null)));
        assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME", names(md.getPrimaryKeys(null, null, "CatParent")));
        assertEquals("PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,"
            + "KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY", names(md.getImportedKeys(null, null, "CatChild")));
        assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,ORDINAL_POSITION,COLUMN_NAME,"
            + "ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION", names(md.getIndexInfo(null, null, "CatChild", false, false)));
        assertEquals("SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN",
            names(md.getVersionColumns(null, null, "CatChild")));
        assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE",
            names(md.getColumnPrivileges(null, null, "CatParent", null)));
        assertEquals("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE", names(md.getTablePrivileges(null, null, "x")));
        assertEquals("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,NUM_INPUT_PARAMS,NUM_OUTPUT_PARAMS,NUM_RESULT_SETS,REMARKS,"
            + "PROCEDURE_TYPE", names(md.getProcedures(null, null, null)));
        assertEquals("TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,SEARCHABLE,"
            + "UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,"
            + "SQL_DATETIME_SUB,NUM_PREC_RADIX,INTERVAL_PRECISION,USERTYPE", names(md.getTypeInfo()));
    }

    @Test
    public void argumentsAndPatternsAreReadAsSqlServerReadsThem() throws Exception {
        keys();
        try (Statement s = con.createStatement()) {
            // Positional arguments are table, owner, qualifier and column pattern; the class [AC]%
            // takes names starting with A or C, so Id is left out and Code precedes Amount in
            // table order.
            assertEquals(List.of("Code", "Amount"), col(s.executeQuery("exec sp_columns CatParent, dbo, master, '[AC]%'"), "COLUMN_NAME"));
            // Without exec the call still runs as the first statement of the batch; the underscore
            // in Cat_hild fits CatChild only.
            assertEquals(List.of("CatChild"), col(s.executeQuery("sp_tables @table_name = 'Cat_hild'"), "TABLE_NAME"));
            // [^CP] refuses C and P as the fourth character, so neither table matches.
            assertEquals(List.of(), col(s.executeQuery("exec sp_tables @table_name = 'Cat[^CP]%'"), "TABLE_NAME"));
            // The statistic row, with its null name, is kept beside UQ_CatCode; no other index
            // name matches UQ%.
            assertEquals(Arrays.asList(null, "UQ_CatCode"), col(s.executeQuery("exec sp_statistics 'CatParent', @index_name = 'UQ%'"), "INDEX_NAME"));
            // nullable 'O' passes over a unique index on a column that allows NULL
            table("NullKeyOfCat", "a int null, constraint UQ_NullKeyOfCat unique (a)");
            assertEquals(List.of(), col(s.executeQuery("exec sp_special_columns NullKeyOfCat, @nullable = 'O'"), "COLUMN_NAME"));
            assertEquals(List.of("a"), col(s.executeQuery("exec sp_special_columns NullKeyOfCat, @nullable = 'U'"), "COLUMN_NAME"));
        }
        // Each call breaks an argument rule: a parameter name the procedure lacks, a call without
        // the table name, a qualifier naming another database, and a positional argument after a
        // named one.
        assertEquals(8145, errorOf("exec sp_columns @nosuch = 1"));
        assertEquals(201, errorOf("exec sp_pkeys @table_owner = 'dbo'"));
        assertEquals(15250, errorOf("exec sp_columns CatParent, null, otherdb"));
        assertEquals(119, errorOf("exec sp_columns @table_name = CatParent, dbo"));
    }

    @Test
    public void resultSetMetaDataDescribesEveryType() throws Exception {
        table("TypesOfCat", StatementTest.ALL_TYPES);
        try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("select * from TypesOfCat")) {
            ResultSetMetaData md = rs.getMetaData();
            // precision and scale of id, ti, si, i, bi, b, r, f, m, sm, d, n, dt, sdt, c, vc, nc, nvc, t
            int[] ps = {10, 0, 3, 0, 5, 0, 10, 0, 8, 0, 1, 0, 24, 0, 53, 0, 19, 4, 10, 4, 10, 2, 18, 4, 23, 3, 16, 0,
                5, 0, 20, 0, 5, 0, 20, 0, Integer.MAX_VALUE, 0};
            // k walks the precision and scale pairs; the last, k = 18, expects Integer.MAX_VALUE
            // and 0 for column 19, t. The column name is the assertion message, so a failure names
            // the column.
            for (int k = 0; k < ps.length / 2; k++) {
                assertEquals(md.getColumnName(k + 1), ps[2 * k] + "/" + ps[2 * k + 1], md.getPrecision(k + 1) + "/" + md.getScale(k + 1));
            }
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(Types.REAL, md.getColumnType(7));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
            assertTrue(md.isCurrency(9));
            assertEquals(Types.TIMESTAMP, md.getColumnType(13));
        }
    }

    @Test
    public void parameterMetaDataOfAPreparedInsert() throws Exception {
        table("ParamsOfCat", "COl1 int, COL2 char(32) not null");
        // COL1 and COl2 differ in case from the table's COl1 and COL2, so parameters must be
        // matched to columns without regard to case.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO ParamsOfCat (COL1,COl2) VALUES (?, ?)")) {
            ParameterMetaData pm = ps.getParameterMetaData();
            assertEquals(2, pm.getParameterCount());
            assertEquals("java.lang.Integer", pm.getParameterClassName(1));
            // The int column allows NULL and has precision 10; COL2 is declared not null, so the
            // second parameter reports parameterNoNulls, with the char length 32 as precision.
            assertEquals("int 10 " + ParameterMetaData.parameterNullable, pm.getParameterTypeName(1) + " " + pm.getPrecision(1) + " " + pm.isNullable(1));
            assertEquals(Types.CHAR, pm.getParameterType(2));
            assertEquals("char 32 " + ParameterMetaData.parameterNoNulls, pm.getParameterTypeName(2) + " " + pm.getPrecision(2) + " " + pm.isNullable(2));
        }
    }
}
