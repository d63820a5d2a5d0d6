/*
 * Checks how the driver opens sessions from a URL: a second session is refused while one is open,
 * a session after the server stops sees only itself, a user name with a percent sign passes
 * through as written, a closed port fails with SQLState 08001, and with a login timeout a refused
 * first address falls through to the next.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/** J1: connecting by URL. */
public class ConnectTest extends StandInBase {

    @Test
    public void oneSessionIsListedAndASecondEndsAtTheLicenceMessage() throws Exception {
        assertEquals("JSQLConnect", one("select program_name from master.dbo.sysprocesses").toString().trim());
        try {
            // con is still open, so this attempt is the second session.
            DriverManager.getConnection(url()).close();
            fail("a second connection passed the trial licence");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("This license allows a maximum of 1 connections and 1 are already connected"));
        }
    }

    @Test
    public void aRestartedServerListsOnlyItsOwnSessionsAndProcedures() throws Exception {
        con.createStatement().execute("create procedure Kept as select 1");
        stopServer();
        con = DriverManager.getConnection(url());
        // A count of one, and the second create of Kept passing, show that neither the old session
        // nor the procedure outlived the stop.
        assertEquals(1, ((Number) one("select count(*) from master.dbo.sysprocesses")).intValue());
        con.createStatement().execute("create procedure Kept as select 1");
    }

    @Test
    public void aUserWithAPercentSignButNoSlotMarkerSignsInAsIs() throws Exception {
        con.close();
        con = DriverManager.getConnection(url().replace("user=sa", "user=s%a"));
        assertEquals("s%a", one("select loginame from master.dbo.sysprocesses").toString().trim());
    }

    @Test
    public void aWrongPortFailsWith08001() throws Exception {
        int port;
        // Binding port 0 takes a free ephemeral port, and closing it at once leaves nothing
        // listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            DriverManager.getConnection("jdbc:JSQLConnect://127.0.0.1:" + port + "/database=master/user=sa/password=x");
            fail("connected to a closed port");
        } catch (SQLException e) {
            assertEquals("08001", e.getSQLState());
        }
    }

    @Test
    public void withALoginTimeoutARefusedFirstServerFailsOverToTheNext() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        con.close();
        // Takes the digits between the colon and slash of the URL, e.g. ":5000/" gives 5000; the
        // new URL names the closed port ahead of the live one.
        String live = url().replaceAll(".*:(\\d+)/.*", "$1");
        con = DriverManager.getConnection(url().replace(":" + live + "/", ":%0" + port + "%1" + live + "/") + "/loginTimeout=5");
        assertEquals(1, ((Number) one("select count(*) from master.dbo.sysprocesses")).intValue());
    }
}
