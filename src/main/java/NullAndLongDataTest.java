/*
 * Runs twelve cases: two directions, three column types (TEXT, IMAGE, NUMERIC(15,4)), and a null
 * or non-null short value, recreating the table for each case. Every case inserts two rows, one
 * short or null and one long, then reads back only the long row. Its datalength must equal 20000
 * for TEXT and IMAGE, and NUMERIC must return 7.1234. A failing case reports its indices along
 * with the exception, and the loops continue.
 */
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Test inserting null, short and long values into text, image and numeric columns.
 */
class NullAndLongDataTest extends TestBase {

	public NullAndLongDataTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		BigDecimal bd = new BigDecimal("6");
		BigDecimal bd2 = new BigDecimal("7.1234");

		for (int dir = 0; dir < 2; dir++) {
			for (int nType = 0; nType < 3; nType++) {
				for (int nullIdx = 0; nullIdx < 2; nullIdx++) {
					if (nType == 0)
						createTable(context, getTableName(), "(COL0 TEXT)");
					if (nType == 1)
						createTable(context, getTableName(), "(COL0 IMAGE)");
					if (nType == 2)
						createTable(context, getTableName(), "(COL0 NUMERIC(15,4))");
					try {
						String insert = "INSERT INTO " + getTableName() + " VALUES (?)";
						PreparedStatement preparedStatement = context.connection.prepareStatement(insert);
						int MemLen = 20000;
						// phase starts at dir and flips after each insert, so dir 0 writes the
						// short value first and the long one second, while dir 1 does the reverse.
						int phase = dir;
						for (int i = 0; i < 2; i++) {
							if (phase == 0) {
								if (nullIdx == 1) {
									if (nType == 0)
										preparedStatement.setNull(1, Types.CHAR);
									if (nType == 1)
										preparedStatement.setNull(1, Types.BINARY);
									if (nType == 2)
										preparedStatement.setNull(1, Types.DECIMAL);
								} else {
									if (nType == 0)
										preparedStatement.setString(1, "A");
									if (nType == 1)
										preparedStatement.setBytes(1, new byte[20]);
									if (nType == 2)
										preparedStatement.setBigDecimal(1, bd);
								}
								phase = 1;
							} else {
								StringBuffer sb = new StringBuffer(MemLen);
								byte[] blob = new byte[MemLen];
								for (int m = 0; m < MemLen; m++) {
									sb.append('A');
									// The byte cast keeps only m modulo 256, so the blob repeats a
									// 256-byte pattern across its 20000 bytes.
									blob[m] = (byte) m;
								}
								if (nType == 0)
									preparedStatement.setString(1, new String(sb));
								if (nType == 1)
									preparedStatement.setBytes(1, blob);
								if (nType == 2)
									preparedStatement.setBigDecimal(1, bd2);
								phase = 0;
							}
							preparedStatement.executeUpdate();
						}
						Statement stmt = context.connection.createStatement();
						String sql = null;
						if (nType == 0 || nType == 1)
							sql = "SELECT datalength(col0) FROM " + getTableName();
						if (nType == 2)
							sql = "SELECT col0 FROM " + getTableName();
						ResultSet rs = stmt.executeQuery(sql);
						// The long row is second for dir 0 and first for dir 1, so one extra
						// next() skips the short row; this relies on rows coming back in insertion
						// order.
						if (dir == 0)
							rs.next();
						rs.next();
						if (nType == 0 || nType == 1) {
							int nlen = rs.getInt(1);
							if (nlen != MemLen) {
								reporter.reportFailure(this, "Long data length mismatch:" + nlen + ", nType:" + nType);
							}
						}
						if (nType == 2) {
							BigDecimal dec = rs.getBigDecimal(1);
							// compareTo ignores scale, so 7.1234 read back with extra trailing
							// zeros still matches.
							if (dec.compareTo(bd2) != 0) {
								reporter.reportFailure(this, "Decimal value mismatch, got:" + dec + ", Expect:" + bd2);
							}
						}
					} catch (SQLException E) {
						reporter.reportFailure(this, "Dir:" + dir + " type:" + nType + " null:" + nullIdx);
						reporter.reportError(this, E);
					}
				}
			}
		}
	}
}
