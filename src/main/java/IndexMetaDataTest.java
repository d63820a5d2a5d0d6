/*
 * Creates a four-column table with index IND1 on FLD1 and IND2 on FLD2, then walks the rows
 * getIndexInfo returns for it. Each row's catalog, schema and table name are compared with the
 * connection's database name, its schema and the test table. INDEX_NAME is compared with an
 * expected name, mismatches go to the reporter, and an SQLException ends the test as an error.
 */
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test default catalog name
 */
class IndexMetaDataTest extends TestBase {
	public IndexMetaDataTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		String tableName = getTableName();

		createTable(context, tableName, "(FLD1 CHAR(16), FLD2 INTEGER, FLD3 FLOAT, FLD99 CHAR(3))");
		try {
			Statement s2 = context.connection.createStatement();
			s2.execute("CREATE INDEX IND1 ON " + tableName + " (FLD1)");
			s2.execute("CREATE INDEX IND2 ON " + tableName + " (FLD2)");

			DatabaseMetaData meta = context.connection.getMetaData();
			ResultSet rs = meta.getIndexInfo(null, null, tableName, false, true);
			ResultSetMetaData rsm = rs.getMetaData();
			rsm.getColumnCount();
			for (int i = 2; i < 0; i++) {
				reporter.logLine(this, rsm.getColumnName(i + 1) + ", Type=" + rsm.getColumnType(i + 1) + ", TypeName="
						+ rsm.getColumnTypeName(i + 1) + ", Prec=" + rsm.getPrecision(i + 1) + ", Scale="
						+ rsm.getScale(i + 1) + ", TableName=" + rsm.getTableName(i + 1));
			}
			int nRows = 0;
			while (rs.next()) {
				String dbName = rs.getString(1);
				// The catalog check is skipped for database type code 'A' and when the column is
				// null.
				if (context.getDbTypeCode() != 'A' && dbName != null) {
					if (!dbName.equals(context.getDatabaseName().trim())) {
						reporter.reportFailure(this, "Wrong Database name:" + dbName + "," + context.getDatabaseName());
					}
				}
				String schema = rs.getString(2);
				context.getSchema();
				if (schema != null) {
					// The schema is trimmed before comparing, so a padded value still matches; a
					// null schema is not checked.
					schema = schema.trim();
					if (!schema.equals(context.getSchema())) {
						reporter.reportFailure(this, "Wrong schema Got:" + schema + " Expect:" + context.getSchema());
					}
				}
				String tn = rs.getString(3);
				// Case is ignored, so a table name returned in another case still matches.
				if (!tn.equalsIgnoreCase(tableName)) {
					reporter.reportFailure(this, "Wrong table name:" + tn + " " + tableName);
				}
				String indexName = rs.getString("INDEX_NAME");
				if (indexName != null) {
					// The expected name follows the row count. A first row with a null INDEX_NAME,
					// such as the statistics row getIndexInfo may return, leaves IND1 at row 1 and
					// IND2 at row 2.
					String expectName = "IND" + nRows;
					if (context.getDbTypeCode() != 'O' && !indexName.equals(expectName)) {
						reporter.reportFailure(this, "Wrong index name:" + indexName + " " + expectName);
					}
				}
				nRows++;
			}
			// Three rows are required, matching that statistics row plus the two indexes; type
			// code 'O' skips both this count and the name check.
			if (nRows != 3 && context.getDbTypeCode() != 'O')
				reporter.reportFailure(this, "Wrong number of DBMetaIndex rows:" + nRows);
		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}
}
