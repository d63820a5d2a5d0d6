/*
 * Manually checks how the pooling data source copes with a database server restart. It prints the
 * pool status, then waits once for the operator to restart the server. It then runs seven cycles
 * of get, query and close, counting every SQLException, and finally prints the error count and the
 * pool status again.
 */
import com.zallevia.jsql.JSQLPoolingDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConnectionPoolTest {

	public static void main(String[] args) {
		int i;
		JSQLPoolingDataSource poolSrc;
		int errors = 0;

		poolSrc = new JSQLPoolingDataSource();
		poolSrc.setServerName("localhost");
		poolSrc.setUser("sa");
		poolSrc.setInitialPoolSize(3);

		boolean restarted = false;

		// Output the DataSource connection pool status
		System.out.println(poolSrc.getStatus());

		Connection con = null;
		for(i = 0; i < 7; i++) {
			try {
				// The flag makes the pause block only before the first getConnection call, so all
				// seven cycles run after the restart.
				if(!restarted) {
					pause("shut down and restart SQL Server here");
					restarted = true;
				}
				con = poolSrc.getConnection();
				// force server I/O
				ResultSet rs = con.createStatement().executeQuery("SELECT * FROM SYSDATABASES");
				while(rs.next());
			} catch (SQLException e) {
				e.printStackTrace();
				errors++;
			} finally {
				try {
					if(con != null)
						con.close();
				} catch (SQLException e) {
				}
			}
		}

		System.out.println("========>errors:" + errors);
		System.out.println(poolSrc.getStatus());

	}

	static void pause(String msg) {
		try {
		System.out.print(msg);
		System.in.read();
		} catch (Exception e) {
		}
	}
}
