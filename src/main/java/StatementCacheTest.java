/*
 * Opens thirty scrollable, updatable statements on one connection, each querying PERFORMANCE for
 * FINT0 of 0 or 1 alternately and reading at most three rows. All of them stay open until the last
 * has run, and then they are closed together.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class StatementCacheTest extends TestBase {

	public StatementCacheTest (TestLogger reporter_) {
		super(reporter_);
	}

	public void runTest(DbConnection con_) {
		try {
			int max = 30;
			Statement [] stmt = new Statement[max];
			for(int i = 0; i < max; i++) {
				stmt[i] = con_.connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
				ResultSet rs = stmt[i].executeQuery("SELECT * FROM PERFORMANCE WHERE FINT0 = " + (i%2));
				int count = 0;
				while(rs.next()) {
					count++;
					if(count > 2)
						break;
				}
			}
			for(int i = 0; i < max; i++)
				stmt[i].close();

		}
		catch (SQLException e) {
			reporter.logException(this, e);
		}
	}
}
