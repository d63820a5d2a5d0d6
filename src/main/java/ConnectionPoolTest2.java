/*
 * Fills a table with 100 rows, then checks the pool statistics of a pooling DataSource over two
 * rounds. Each round takes two connections one after another, counts the rows on each and compares
 * counters read by name through getIntProperty. Round 0 closes every connection; round 1 keeps the
 * first open. closeAllConnections runs after each round, and at the end the pool must report zero
 * connections.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

class ConnectionPoolTest2 extends TestBase
{

  public ConnectionPoolTest2(TestLogger logger, String name)
  {
    super(logger, name);
  }

  public void runTest(DbConnection con)
  {
    final int numInserts = 100;
    final int maxConnections = 2;

    Connection poolConnection[] = new Connection[maxConnections];

    DataSource dataSource = null;

    try {
      createTable(con, getTableName(), "(COL1 INT, COL2 CHAR(32))");
      Statement stmt = con.connection.createStatement();

      for (int i = 0; i < numInserts; i++) {
        stmt.executeUpdate("INSERT INTO " + getTableName() + " VALUES (1,'a')");
      }

      dataSource = con.createDataSource(this, con.poolingDataSourceName);

      // execute through the same test twice. first time every connection
      // is closed again; second time the first connection is left open
      // so the pool has to hand out another one
      final int repeatCount = 2;

      for (int i1 = 0; i1 < repeatCount; i1++) {
        for (int i = 0; i < maxConnections; i++) {
          // Each connection is requested only after the previous one was handled, so in round 0
          // the first is already closed when the second is asked for.
          poolConnection[i] = dataSource.getConnection();

          ResultSet rs = poolConnection[i].createStatement().
              executeQuery("SELECT * FROM " + getTableName());
          int count = 0;

          while (rs.next()) {
            count++;
          }

          // first time around close every connection
          // second time keep the first connection open
          if ( (i1 == 0) || (i > 0)) {
            poolConnection[i].close();
          }

          // Every connection must see all 100 inserted rows.
          if (count != numInserts) {
            reporter.reportFailure(this, "Wrong row count:" + count);
            break;
          }
        }

        int retVal;
        retVal = getIntProperty(dataSource, "getLogicalOpennedCount");

        // Logical opens add up across rounds: 1 × 2 = 2 after round 0 and 2 × 2 = 4 after round 1.
        int expect = (i1 + 1) * maxConnections;
        if (retVal != expect) {
          reporter.reportFailure(this, "Wrong getLogicalOpennedCount:" + retVal);
        }

        // Physical connections: in round 0 the closed first connection can serve the second
        // request, giving 1; in round 1 the first is still held, so a second is needed, giving 2.
        expect = 1;
        if (i1 == 1) {
          expect = 2;
        }

        retVal = getIntProperty(dataSource, "getConnectionCount");
        if (retVal != expect) {
          reporter.reportFailure(this, "Wrong getConnectionCount:" + retVal +
                                 " expect:" + expect + " mode:" + i1);
        }

        // In use: 0 after round 0, since all were closed, and 1 after round 1, since the first
        // stays open.
        expect = 0;
        if (i1 == 1) {
          expect = 1;
        }

        retVal = getIntProperty(dataSource, "getUsedConnectionCount");
        if (retVal != expect) {
          reporter.reportFailure(this, "getUsedConnectionCount:" + retVal +
                                 " expect:" + expect + " mode:" + i1);
        }

        // Called through the same helper only to empty the pool; the returned value is not
        // checked.
        retVal = getIntProperty(dataSource, "closeAllConnections");
      }

      int retVal = getIntProperty(dataSource, "getConnectionCount");
      if (retVal != 0) {
        reporter.reportFailure(this, "Wrong getConnectionCount:" + retVal);
      }
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }

}
