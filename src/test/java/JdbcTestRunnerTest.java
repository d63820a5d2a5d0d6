import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Statement;
import java.util.function.Function;

import org.junit.Test;

import standin.StandInBase;

/**
 * The harness's testClass=generic job, run as JdbcTestRunner runs it (a fresh connection for each
 * test), against the stand-in.
 */
public class JdbcTestRunnerTest extends StandInBase {

  @Test
  public void genericTestsLogNoError() throws Exception {
    con.close(); // the trial licence allows one connection: the harness opens its own
    System.setIn(new ByteArrayInputStream(new byte[0])); // a failed connect waits for a key
    TestLogger log = new TestLogger();
    DbConnection cx = new DbConnection("SQLServer", "com.zallevia.jsql.JSQLDriver", url(), "", log);
    TestBase[] tests = { new CommitRollbackTest(log, "generic"), new ResultSetRangeTest(log, "generic"),
        new DataTypeRoundTripTest(log, "generic") };
    for (TestBase test : tests) {
      assertTrue(test.matchesName("generic") && cx.connect(null));
      test.runTimed(cx);
      cx.close();
    }
    assertEquals(0, log.getErrorCount());
  }

  /** A harness connection to the stand-in, as JdbcTestRunner opens one for each test. */
  private DbConnection connect(TestLogger log) throws Exception {
    con.close(); // the trial licence allows one connection
    System.setIn(new ByteArrayInputStream(new byte[0])); // a failed connect waits for a key
    DbConnection cx = new DbConnection("SQLServer", "com.zallevia.jsql.JSQLDriver", url(), "", log);
    assertTrue(cx.connect(null));
    return cx;
  }

  /** Runs one harness test after the given SQL on its connection; the errors it logs. */
  private int errorsOf(Function<TestLogger, TestBase> test, String... setup) throws Exception {
    TestLogger log = new TestLogger();
    DbConnection cx = connect(log);
    try (Statement s = cx.connection.createStatement()) {
      for (String sql : setup) s.execute(sql);
    }
    test.apply(log).runTimed(cx);
    cx.close();
    return log.getErrorCount();
  }

  @Test(timeout = 60000)
  public void shortResultSetIsReportedAndEnds() throws Exception {
    assertEquals(1, errorsOf(InterleavedStatementsTest::new, "set rowcount 2"));
  }

  @Test
  public void procedureSqlErrorsAreReported() throws Exception {
    TestLogger log = new TestLogger();
    DbConnection cx = connect(log);
    stopServer(); // every statement now fails
    new StoredProcedureOutputTest2(log).runTimed(cx);
    new StoredProcedureTest(log).runTimed(cx);
    assertEquals(3, log.getErrorCount());
  }
}
