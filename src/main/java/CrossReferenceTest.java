/*
 * Reads every cross-reference row between parent table pk and foreign table fk in schema yyy
 * without checking the values; only an SQLException is reported.
 */
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Test database metadata.
 */
class CrossReferenceTest extends TestBase {
	public CrossReferenceTest(TestLogger logger) {
		super(logger);
	}


	public void runTest(DbConnection context) {
		try {
			DatabaseMetaData mdm = context.connection.getMetaData();
			mdm.getURL();
			
			ResultSet rs = mdm.getCrossReference(null, null, "pk", null, "yyy", "fk");
			while (rs.next()) {
				
			}
			
			
		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}
}
