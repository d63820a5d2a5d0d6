import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Basic Create table / Insert test
 */
class TableInsertSelectTest extends TestBase {
	
	public TableInsertSelectTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		int nRows = 100;
		int prints = 10;
		int nPrint = 0;
		
		try {
			createTable(context, getTableName(), "(COL1 INT, COL2 CHAR(32))");

			Statement stmt = context.connection.createStatement();
			for (int i = 0; i < nRows; i++) {
				stmt.executeUpdate("INSERT INTO " + getTableName() + " VALUES (1,'a')");
			}

			{
				// Opens a second connection through the data source instead of context.connection. It
				// only checks that the query runs, so an empty result is not a failure.
				DataSource ds = context.createDataSource(this, context.dataSourceName);
				Statement stmtn = ds.getConnection().createStatement();
				ResultSet rs = stmtn.executeQuery("Select * FROM dbo.syscharsets");
				if(rs.next()) {
					
				}
			}

		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}
}
