/*
 * Checks that rows inserted through a DataSource connection are kept or discarded according to
 * autocommit and the final commit or rollback. For the plain and connection-pool data source names
 * it runs four cases. Each case recreates the table, inserts numInserts rows, closes the
 * connection and then counts the rows through dbs.connection. Cases 0, 1 and 3 expect all three
 * rows, while case 2, which rolls back, expects none. An SQLException ends the whole run and is
 * reported as an error.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

// Test different autocommit settings.

class CommitLevelTest extends TestBase {

  public CommitLevelTest(TestLogger reporter) {
    super(reporter);
  }

  public void runTest(DbConnection dbs) {
    int numInserts = 3;
    try {
      for (int dsType = 0; dsType < 2; dsType++) {

        String dataSourceName = null;

        if (dsType == 0)
          dataSourceName = dbs.dataSourceName;
        if (dsType == 1)
          dataSourceName = dbs.connPoolDataSourceName;
        if (dsType == 2)
          dataSourceName = dbs.xaDataSourceName;

        DataSource ds = dbs.createDataSource(this, dataSourceName);
        setProperty(ds, "User", dbs.user);
        setProperty(ds, "Password", dbs.password);

        for (int type = 0; type < 4; type++) {

          createTable(dbs, getTableName(), "(FINT INTEGER, FCHAR CHAR(32))");
          Connection con = null;

          int rowCount = 0;

          // type 0 - autocommit (default) + close
          // type 1 - nonautocommit + commit + close
          // type 2 - nonautocommit + rollback + close
          // type 3 - nonautocommit set twice + commit + close

          con = ds.getConnection();
          if (type > 0) {
            con.setAutoCommit(false);

            // Switch autocommit off a second time
            if (type == 3)
              con.setAutoCommit(false);
          }

          Statement stmt = con.createStatement();
          for (int i = 0; i < numInserts; i++) {
            stmt.executeUpdate("INSERT INTO " + getTableName() + " (FINT, FCHAR) VALUES (1, 'STR')");
          }
          // Case 0 relies on autocommit, so it keeps its rows without an explicit commit; only
          // case 2 is expected to leave the table empty.
          boolean shouldCommit = type == 0 || type == 1 || type == 3;

          if (type > 0) {
            // Case 0 skips both calls because autocommit is on. In case 2 shouldCommit is false,
            // so the rollback discards the three inserts before close.
            if (shouldCommit)
              con.commit();
            else
          if (type != 4)
              con.rollback();
          }
          con.close();

          // Counts through the separate dbs.connection, so the count reflects what the closed data
          // source connection left in the table.
          ResultSet rs = dbs.connection.createStatement().executeQuery("SELECT * FROM " + getTableName());
          rowCount = 0;

          while (rs.next()) {
            rowCount++;
          }
          rs.close();

          if (shouldCommit) {
            if (rowCount != numInserts)
              reporter.reportFailure(this, "Datasource:" + dsType + " CommitLevel:" + type + ", wrong row count:" + rowCount);
          } else {
            if (rowCount != 0)
              reporter.reportFailure(this, "Datasource:" + dsType + " CommitLevel:" + type + ", wrong row count:" + rowCount);
          }
        }
      }

    } catch (SQLException e) {
      reporter.reportError(this, e);
    }

  }

}
