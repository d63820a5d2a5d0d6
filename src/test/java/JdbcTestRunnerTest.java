import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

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
      test.execute2(cx);
      cx.close();
    }
    assertEquals(0, log.getErrorCount());
  }
}
