/*
 * Supplies the shared plumbing that tests build on: name and driver filters that decide whether a
 * test applies, a timed wrapper around the overridable runTest, table recreation, and reflective
 * getters and setters on a DataSource. runTimed stores the connection in the context field before
 * calling runTest. It then reports the elapsed milliseconds to the logger and adds them to
 * totalTime. Failures and errors are reported through the logger rather than thrown.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.sql.DataSource;

/**
 * Base for all tests. Subclasses override runTest, and runTimed times each run.
 */
class TestBase {
  protected TestLogger logger;
  protected TestLogger reporter; // the same logger, under the name most tests use
  /**
   * Sum of elapsed milliseconds over every runTimed call on this instance.
   */
  long totalTime = 0;
  public DbConnection context;
  public static Timestamp sharedTimestamp;
  /**
   * Substring that the driver object's toString text must contain for appliesTo to accept a
   * connection; null accepts every connection.
   */
  public String filter;
  String name;

  public TestBase(TestLogger logger) {
    this.logger = reporter = logger;
  }

  public TestBase(TestLogger logger, String name) {
    this.logger = reporter = logger;
    this.name = name;
  }

  public TestBase(TestLogger logger, String name, String filter) {
    this.logger = reporter = logger;
    this.name = name;
    this.filter = filter;
  }

  public boolean matchesName(String name) {
    if (name == null) {
      return true; // if no name specified, all tests allowed
    }
    if (this.name == null) {
      return false; // test has no name, so it cannot match
    }
    // Exact, case-sensitive comparison.
    return this.name.equals(name);
  }

  public boolean appliesTo(DbConnection context) {
    if (filter == null) {
      return true; // all connections are OK
    } else {
      String driverName = context.driver.toString();
      if (driverName.indexOf(filter) >= 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Prints the message and blocks until one byte is read from standard input; any exception is
   * ignored.
   */
  static void printAndWait(String msg) {
    try {
      System.out.println(msg);
      System.in.read();
    } catch (Exception e) {
    }
  }

  /**
   * Each subclass gets its own table, named after its fully qualified class name.
   */
  public String getTableName() {
    return this.getClass().getName();
  }

  public void runTest(DbConnection context) {
  }

  public void runTimed(DbConnection context) {
    long time1 = System.currentTimeMillis();
    this.context = context;
    runTest(context);
    long time2 = System.currentTimeMillis();
    long elapsed = (time2 - time1);
    logger.addElapsedTime(this, elapsed);
    totalTime += elapsed;
  }

  /**
   * Drops and recreates the table, returning false only when CREATE TABLE fails. A failing DROP,
   * such as for a table that does not exist yet, is caught and the CREATE is attempted on that
   * path instead; otherwise the CREATE runs after the DROP.
   */
  boolean createTable(DbConnection context, String tableName, String info) {
    boolean bOk = true;
    Statement stmt = null;
    try {
      stmt = context.connection.createStatement();
      stmt.executeUpdate("DROP TABLE " + tableName);
    } catch (SQLException e) {
      try {
        stmt.executeUpdate("CREATE TABLE " + tableName + " " + info);
        stmt.close();
      } catch (SQLException e1) {
        logger.logLine(
          null,
          "***** Failed Create table : " + e1.getMessage());
        bOk = false;
      }
      return bOk;
    } catch (Throwable t) {
      try {
        stmt.executeUpdate("CREATE TABLE " + tableName + " " + info);
        stmt.close();
      } catch (SQLException e1) {
        logger.logLine(
          null,
          "***** Failed Create table : " + e1.getMessage());
        bOk = false;
      }
      return bOk;
    }
    try {
      stmt.executeUpdate("CREATE TABLE " + tableName + " " + info);
      stmt.close();
    } catch (SQLException e) {
      logger.logLine(null, "***** Failed Create table : " + e.getMessage());
      bOk = false;
    }
    return bOk;
  }

  public Object invokeMethod(
    DataSource ds,
    String methodName,
    String param)
    throws SQLException {
    // With param null the lookup is for a no-argument method, otherwise for one taking a single
    // String; a null class list passed to getMethod means no parameters.
    Class c = ds.getClass();
    Class[] classList = null;
    if (param != null) {
      classList = new Class[] { String.class };
    }
    try {
      Method method = c.getMethod(methodName, classList);
      int nRequiredParams = 0;
      if (param != null) {
        nRequiredParams++;
      }
      // The argument array matches that lookup: empty for a getter, one String for a setter.
      Object[] params = new Object[nRequiredParams];
      if (param != null) {
        params[0] = param;
      }
      return method.invoke(ds, params);
    } catch (NoSuchMethodException e) {
      throw new SQLException(e.toString());
    } catch (InvocationTargetException e) {
      throw new SQLException(e.toString());
    } catch (IllegalAccessException e) {
      throw new SQLException(e.toString());
    }
  }

  public void setProperty(DataSource ds, String propertyName, String value)
    throws SQLException {
    // A null value leaves the property unset; invokeMethod would look for a no-argument setter.
    if (value != null) invokeMethod(ds, "set" + propertyName, value);
  }

  /**
   * Calls the method named exactly propertyName with no arguments, so callers pass the full getter
   * name, and casts its result to Integer; a null result reads as 0.
   */
  public int getIntProperty(DataSource ds, String propertyName)
    throws SQLException {
    Integer value = (Integer) invokeMethod(ds, propertyName, null);
    if (value == null) {
      return 0;
    }
    return value.intValue();
  }
}
