/*
 * Creates a four-column table (CHAR(30), INTEGER, FLOAT and the connection's date-time type) and
 * checks what DatabaseMetaData.getColumns returns for it. First it checks the shape of the result
 * set: 18 columns, empty catalog names, and the standard column names and labels in order. Then it
 * walks the rows, one per table column, checking schema, table name, column name, JDBC type code
 * and column size against expectations that vary with the connection's type code. Each mismatch
 * goes to reporter.reportFailure and checking continues; a SQLException ends the test through
 * reportError.
 */
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Tests the column metadata returned by DatabaseMetaData.getColumns
 */
class ColumnMetadataTest extends TestBase {

    public ColumnMetadataTest(TestLogger log) {
        super(log);
    }

    public void runTest(DbConnection conn) {
            //  Create a test table to use
            createTable(conn, getTableName(), "(" +
                "FLD1 CHAR(30), " +
                "FLD2 INTEGER, " +
                "FLD3 FLOAT, " +
                "FLD4 " +conn.getDateTimeType() + ")");
        try {
            int rowCount = 0;
            // Null catalog, schema and column patterns mean those criteria do not narrow the
            // search, so every column of the named table should come back.
            ResultSet meta = conn.connection.getMetaData().getColumns(
                    null, null, getTableName(), null);
            // Check out some details of the MetaData for the ResultSet
            ResultSetMetaData rsMeta = meta.getMetaData();
            // first the column names
            int colCount = rsMeta.getColumnCount();
            // 18 is the count of the standard getColumns columns up to IS_NULLABLE; the loop below
            // still walks whatever count the driver reports, and past index 18 check stays null,
            // so only the catalog name is tested there.
            if (colCount != 18) {
                reporter.reportFailure(this,
                    "Wrong DBMeta column count: Got:" + colCount + " Expect 18");
            }
            for (int i = 1; i <= colCount; i++) {
                // Each metadata column must report an empty string as its catalog name.
                if (!(rsMeta.getCatalogName(i).equals(""))) {
                    reporter.reportFailure(this,
                        "MetaCatName" + rsMeta.getCatalogName(i));
                }

                String check = null;

                // Maps positions 1 to 18 to the expected names in the JDBC-defined getColumns
                // order.
                if (i == 1) {
                    check = "TABLE_CAT";
                }
                if (i == 2) {
                    check = "TABLE_SCHEM";
                }
                if (i == 3) {
                    check = "TABLE_NAME";
                }
                if (i == 4) {
                    check = "COLUMN_NAME";
                }
                if (i == 5) {
                    check = "DATA_TYPE";
                }
                if (i == 6) {
                    check = "TYPE_NAME";
                }
                if (i == 7) {
                    check = "COLUMN_SIZE";
                }
                if (i == 8) {
                    check = "BUFFER_LENGTH";
                }
                if (i == 9) {
                    check = "DECIMAL_DIGITS";
                }
                if (i == 10) {
                    check = "NUM_PREC_RADIX";
                }
                if (i == 11) {
                    check = "NULLABLE";
                }
                if (i == 12) {
                    check = "REMARKS";
                }
                if (i == 13) {
                    check = "COLUMN_DEF";
                }
                if (i == 14) {
                    check = "SQL_DATA_TYPE";
                }
                if (i == 15) {
                    check = "SQL_DATETIME_SUB";
                }
                if (i == 16) {
                    check = "CHAR_OCTET_LENGTH";
                }
                if (i == 17) {
                    check = "ORDINAL_POSITION";
                }
                if (i == 18) {
                    check = "IS_NULLABLE";
                }
                if (check != null) {
                    if (!rsMeta.getColumnName(i).equals(check)) {
                        reporter.reportFailure(this, "MetaColumnName" + i +
                            " Got:" + rsMeta.getColumnName(i) + " expect:" + check);
                    }
                    // The label is held to the same expected name as the column name.
                    if (!rsMeta.getColumnLabel(i).equals(check)) {
                        reporter.reportFailure(this,
                            "MetaColumnName" + i + ":" + rsMeta.getColumnLabel(i));
                    }
                }
            }
            String schema = "";
            String table = "";
            String col = "";

            // Now Check values, as well as keys
            // first get the initial schema
            String s = conn.getSchema();
            // Rows are expected in ordinal order, so rowCount doubles as the zero-based table
            // column index: row 0 must be FLD1 and row 3 FLD4.
            while (meta.next()) {
                String expectCol = "FLD" + (rowCount + 1);
                schema = meta.getString("TABLE_SCHEM");
                table = meta.getString("TABLE_NAME");
                col = meta.getString("COLUMN_NAME");
                // schemas are not checked on Access
                if ((schema != null) || (s != null)) {
                    // The schema is checked only when the row schema or the connection schema is
                    // non-null and the type code is not 'A'; then both must be equal, so a null
                    // row schema against a non-null connection schema fails, while both null
                    // passes.
                    if (conn.getDbTypeCode() != 'A') {
                        if (schema == null || !schema.equals(s)) {
                              reporter.reportFailure(this,
                                        "Wrong Schema Got:" + schema + " expect:" + s);
                        }
                    }
                }

                // Names are compared case-insensitively, so a driver that reports fld1 or an
                // upper-cased table name still passes.
                if (!table.equalsIgnoreCase(getTableName())) {
                    reporter.reportFailure(this,
                            "wrong table name:" + table);
                }
                if (!col.equalsIgnoreCase(expectCol)) {
                    reporter.reportFailure(this,
                            "wrong column name:" + col);
                }
                // now test data type
                int dataType = 0;

                // The code below relies on tests being done in the correct order
                // based on the table structure
                if (rowCount == 0) dataType = Types.CHAR;
                if (rowCount == 1) {
                    // Under type code 'O' the INTEGER column is expected back as DECIMAL.
                    if (conn.getDbTypeCode() == 'O') {
                        dataType = Types.DECIMAL;
                    } else {
                        dataType = Types.INTEGER;
                    }
                }
                if (rowCount == 2) {
                    // The FLOAT column expects DOUBLE for 'A' and for 'O' (the second test
                    // overrides the first), and FLOAT for every other type code.
                    if (conn.getDbTypeCode() == 'A') {
                        dataType = Types.DOUBLE;
                    } else {
                        dataType = Types.FLOAT;
                    }
                    if (conn.getDbTypeCode() == 'O') {
                        dataType = Types.DOUBLE;
                    }
                }
                // the timestamp/datetime field
                if (rowCount == 3) dataType = Types.TIMESTAMP;
                // For a fifth or later row dataType stays 0, so such a row fails here unless the
                // driver reports 0.
                if (meta.getInt("DATA_TYPE") != dataType) {
                    reporter.reportFailure(this, col + " has wrong data type: expect" +
                        dataType + " Found:" + meta.getInt("DATA_TYPE") +
                        " " + meta.getString("TYPE_NAME"));
                }

                // getInt returns 0 for a SQL NULL, which is also the size expected for the
                // date-time column under 'O'.
                int size = meta.getInt("COLUMN_SIZE");

                // now test size
                int expectedSize = -1;
                // Expected sizes are 30 for CHAR(30); 38 for both numeric columns under 'O',
                // otherwise 10 for INTEGER and 15 for FLOAT; the date-time size comes from the
                // connection.
                if (rowCount == 0) expectedSize = 30;
                if (rowCount == 1) {
                    if (conn.getDbTypeCode() == 'O') {
                        expectedSize = 38;
                    } else {
                        expectedSize = 10;
                    }
                }
                if (rowCount == 2) {
                    if (conn.getDbTypeCode() == 'O') {
                        expectedSize = 38;
                    } else {
                        expectedSize = 15;
                    }
                }
                // the timestamp/datetime field
                    if (rowCount == 3) {
                        if (conn.getDbTypeCode() == 'O') {
                            expectedSize = 0;
                        } else {
                            expectedSize = conn.getTimestampLength();
                        }
                    }
                    // Rows past the fourth keep expectedSize at -1, so they fail here too.
                    if (size != expectedSize) {
                          reporter.reportFailure(this, col + "wrong column size:" + size);
                    }

                rowCount++;
            }

            // Exactly four rows are expected, one per FLD column; zero rows, such as when the
            // table name matches nothing, also fails here.
            if (rowCount != 4) {
                reporter.reportFailure(this, "Wrong row count:" + rowCount);
            }
        } catch (SQLException e) {
            reporter.reportError(this, e);
        }
    }
}
