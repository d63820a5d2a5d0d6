/*
 * Checks how the driver handles null values and out parameters declared with java.sql.Types codes.
 * For each of three modes it walks type indices 0 to 99 and maps indices 1 to 27 to type codes. It
 * then inserts a null through a prepared statement, inserts a null through an updatable result
 * set, or calls a one-parameter stored procedure with that type registered as output. Errors whose
 * text mentions conversion are tolerated; any other error is reported and ends that mode's type
 * loop.
 */
import java.sql.Types;

class JdbcTypeMappingTest extends TestBase {

	public JdbcTypeMappingTest(TestLogger logWriter) {
		super(logWriter);
	}

	public void runTest(DbConnection dbc) {

		int updateType = 0;
		int dataType = 0;

		createTable(dbc, getTableName(), "(COL0 INT PRIMARY KEY, COl1 CHAR(32))");

		// A failure to drop, for example because the procedure does not exist yet, is swallowed so
		// that creation below still runs.
		try {
			// drop stored procedure object if it exists
			dbc.connection.createStatement().executeUpdate("DROP PROCEDURE " + "SP_" + getTableName()); // ignore
		} catch (java.sql.SQLException ex) {
		}

		try {
			// The procedure has one char(32) output parameter and assigns it 0.
			dbc.connection.createStatement().execute(("CREATE PROCEDURE SP_" + getTableName()) + " @p1 char(32) output as begin select @p1=0 end");

			// Mode 0 uses a prepared insert, mode 1 an updatable result set insert and mode 2 a
			// callable statement.
			for (updateType = 0; updateType < 3; updateType++) {

				for (dataType = 0; dataType < 100; dataType++) {
					// Types.NULL means the data type index is skipped
					int sqlType = Types.NULL;

					switch (dataType) {

						case 1:
							sqlType = Types.BIGINT;
							break;
						case 2:
							sqlType = Types.SMALLINT;
							break;

						case 3:
							sqlType = Types.BINARY;
							break;

						case 4:
							sqlType = Types.BIT;
							break;

						case 5:
							sqlType = Types.BLOB;
							break;
						case 6:
							sqlType = Types.CHAR;
							break;

						case 7:
							sqlType = Types.CLOB;
							break;
						case 8:
							sqlType= Types.DATE;
							break;
						case 9:
							sqlType = Types.DECIMAL;
							break;
						case 10:
							sqlType = Types.DOUBLE;
							break;
						case 11:
							sqlType = Types.FLOAT;
							break;
						case 12:
							sqlType = Types.INTEGER;
							break;
						case 13:
							sqlType= Types.JAVA_OBJECT;
							break;
						case 14:
							sqlType = Types.LONGVARBINARY;
							break;
						case 15:
							sqlType = Types.LONGVARCHAR;
							break;

						// Mapping index 16 to Types.NULL makes the check below skip it, as it
						// skips the unmapped indices 0 and 28 to 99.
						case 16:
							sqlType = Types.NULL;
							break;
						case 17:

							sqlType = Types.NUMERIC;
							break;

						case 18:
							sqlType = Types.OTHER;
							break;

						case 19:
							sqlType = Types.REAL;
							break;

						case 20:
							sqlType = Types.REF;
							break;
						case 21:
							sqlType = Types.SMALLINT;
							break;
						case 22:
							sqlType = Types.STRUCT;
							break;
						case 23:
							sqlType = Types.TIME;
							break;
						case 24:
							sqlType = Types.TIMESTAMP;
							break;

						case 25:
							sqlType = Types.TINYINT;
							break;
						case 26:
							sqlType = Types.VARBINARY;
							break;
						case 27:
							sqlType = Types.VARCHAR;
							break;
					}

					if (sqlType != Types.NULL) {
						try {
							if (updateType == 0) {
								java.sql.PreparedStatement pstmt= dbc.connection.prepareStatement("INSERT INTO " + getTableName()
										+ " (COL0, COL1) VALUES (?, ?)");
								// The key keeps rows from different modes distinct: mode 0 with
								// type 12 gives 12 and mode 1 with type 12 gives 112, so the
								// primary key is not hit twice.
								pstmt.setInt(1, updateType * 100 + dataType);
								pstmt.setNull(2, sqlType);

								pstmt.executeUpdate();
							}
							if (updateType == 1) {
								java.sql.ResultSet rset =dbc.connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_SENSITIVE,
										java.sql.ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT COL0, COl1 FROM " +
										getTableName());
								rset.moveToInsertRow();
								rset.updateInt(1, updateType * 100 + dataType);
								// updateNull takes no type code, so in this mode sqlType only
								// decides which indices are skipped.
								rset.updateNull(2);
								rset.insertRow();

							}
							if (updateType == 2) {
								java.sql.CallableStatement cstmt = dbc.connection.prepareCall("{call SP_" + getTableName() + "(?)}");
								cstmt.registerOutParameter(1, sqlType);

								cstmt.executeUpdate();
							}

						} catch (java.sql.SQLException ex) {

							// Tolerance depends on words in the exception text: the insert modes
							// accept "incompatible" or "conversion", and the call mode accepts
							// "conversion" or "converting".
							String errMsg = ex.toString();

							boolean reportError = true;

							// conversion errors are tolerated for inserts and updatable result sets
							if (reportError &&
									((updateType == 0) || (updateType == 1)) &&
									((errMsg.indexOf("incompatible") >= 0)
											|| (errMsg.indexOf("conversion") >= 0))) {
								reportError = false;
							}

							// conversion errors are tolerated for out parameters
							if (reportError &&
									(updateType == 2) &&
									((errMsg.indexOf("conversion") >= 0)
											|| (errMsg.indexOf("converting") >= 0))) {
								reportError = false;
							}

							if (reportError) {
								reporter.reportFailure(this, "\nupdateType:" + updateType + " dataType:" + dataType);
								reporter.reportFailure(this, "SQL Error, reason:" + ex.toString());
								// Only the inner loop ends; the next mode still runs.
								break;// break data types loop

							}

						}
					}

				}

			}

		} catch (java.sql.SQLException e) {
			// This is reached when creating the procedure fails; at that point both counters are
			// still 0.
			reporter.reportFailure(this, "SQL Error, updateType:" + updateType + " dataType:" + dataType + " reason:" + e.toString());
		}
	}
}
