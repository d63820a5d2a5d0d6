import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Basic Create table / Insert test
 */
class TableInsertSelectTest extends TestBase {
	
	public TableInsertSelectTest(TestLogger lp) {
		super(lp);
	}

	public void runTest(DbConnection lt) {
		int nRows = 100;
		int prints = 10;
		int nPrint = 0;
		
		try {
			createTable(lt, getTableName(), "(COL1 INT, COL2 CHAR(32))");

			Statement stmt = lt.connection.createStatement();
			for (int i = 0; i < nRows; i++) {
				stmt.executeUpdate("INSERT INTO " + getTableName() + " VALUES (1,'a')");
			}

			{
				// Opens a second connection through the data source instead of lt.connection. It
				// only checks that the query runs, so an empty result is not a failure.
				DataSource ds = lt.createDataSource(this, lt.dataSourceName);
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
