/*
 * Starts an instance resolver that answers for STANDIN with the live server's port, then connects
 * by host and instance name with no port. The URL gives the name in lower case, so the lookup
 * ignores case; an unknown name must fail with SQLState 08001 and a message naming the instance.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.BindException;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Assume;
import org.junit.Test;

/** J14: host\instance with no port; the driver asks UDP 1434 (a fixed port), so the test skips
 *  itself when something else holds that port. */
public class NamedInstanceTest extends StandInBase {

    @Test
    public void instanceResolvesToThePortAndAnUnknownOneFails() throws Exception {
        String url = url();
        InstanceResolver resolver = null;
        try {
            resolver = new InstanceResolver("STANDIN", Integer.parseInt(url.replaceAll(".*:(\\d+)/.*", "$1")));
        } catch (BindException e) {
            // assumeNoException throws, so after a bind failure the test ends skipped and never
            // reaches the block that stops the resolver.
            Assume.assumeNoException("UDP 1434 is taken", e);
        }
        try {
            con.close();
            con = DriverManager.getConnection("jdbc:JSQLConnect://127.0.0.1\\standin/database=master/user=sa/password=x");
            assertEquals(1, ((Number) one("select 1")).intValue());
            try {
                DriverManager.getConnection("jdbc:JSQLConnect://127.0.0.1\\NOPE/database=master/user=sa/password=x").close();
                fail("an unknown instance connected");
            } catch (SQLException e) {
                assertEquals("08001", e.getSQLState());
                assertTrue(e.getMessage(), e.getMessage().contains("Failed connection to named instance [NOPE]"));
            }
        } finally {
            resolver.stop();
        }
    }
}
