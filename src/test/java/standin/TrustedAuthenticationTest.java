package standin;

import static org.junit.Assert.assertEquals;

import java.sql.DriverManager;

import org.junit.Test;

/** J16: trustedAuthentication=true signs in through the sign-in library (stubs/native, on
 *  java.library.path in the test run) as this machine's user, with no user or password. */
public class TrustedAuthenticationTest extends StandInBase {

    @Test
    public void signsInAsThisMachinesUser() throws Exception {
        con.close();
        con = DriverManager.getConnection(url().replaceFirst("/database=.*", "/database=master/trustedAuthentication=true"));
        assertEquals(System.getProperty("user.name"), one("select loginame from master.dbo.sysprocesses").toString().trim());
    }
}
