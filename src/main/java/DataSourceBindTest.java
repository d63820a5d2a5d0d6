/*
 * Binds each of three data source kinds under the JNDI name MyDS and looks it up again through a
 * fresh InitialContext built from system properties. It checks that the returned object has the
 * same class and can open a connection. Naming errors are wrapped as SQLException and reported
 * without stopping the loop, while other SQL errors end it.
 */
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

// Test bind to JNDI of different types of datasources.

class DataSourceBindTest extends TestBase {

  public DataSourceBindTest(TestLogger reporter) {
    super(reporter);
  }

  public void runTest(DbConnection dbs) {
    try {
      for (int dsType = 0; dsType < 3; dsType++) {

        String dataSourceName = null;
        String jndiName = "MyDS";

        if (dsType == 0)
          dataSourceName = dbs.dataSourceName;
        if (dsType == 1)
          dataSourceName = dbs.connPoolDataSourceName;
        if (dsType == 2)
          dataSourceName = dbs.poolingDataSourceName;

        DataSource ds = dbs.createDataSource(this, dataSourceName);
        Class classToBind = ds.getClass();

        Context dbNames = dbs.getJndiContext();

        try {
          // rebind replaces whatever is already bound under MyDS, so each pass overwrites the
          // previous data source.
          dbNames.rebind(jndiName, ds);
          Context ctx = new InitialContext(System.getProperties());
          ctx.lookup(jndiName);
          DataSource rds = (DataSource) ctx.lookup(jndiName);
          Class boundClass = rds.getClass();

          if (classToBind != boundClass)
            reporter.reportFailure(this, "Wrong class:" + boundClass.toString());

          rds.getConnection().close();

        } catch (NamingException e) {
          reporter.reportError(this, new SQLException(e.toString()));
        }
        ;
      }
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }

  }

}
