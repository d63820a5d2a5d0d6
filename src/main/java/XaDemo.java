/*
 * Runs one XA transaction branch end to end from a main method. It obtains a physical XA
 * connection from the data source, takes a logical Connection and the XAResource from it, and
 * brackets some table work between start and end on a single Xid. The branch is then prepared and
 * committed in two phases, with progress printed after each step. An SQLException or XAException
 * is printed and stops the sequence.
 */
import com.zallevia.jsql.JSQLXADataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

public class XaDemo { 

    public static void main(String[] args) {
        JSQLXADataSource ds;
        ds = new JSQLXADataSource();
        ds.setServerName("localhost");
        ds.setDatabaseName("master");
        // These data source setters take their flag values as strings.
        ds.setDtcEnabled("true");
        ds.setDtcLoggingEnabled("true");
        Connection con;
        try {
            System.out.print("XA Physical connection aquire..");

            XAConnection xa = ds.getXAConnection("sa", "");
            System.out.println("Done");
            System.out.print("Logical Connection aquire..");
            con = xa.getConnection();
            System.out.println("Done");
            System.out.print("XA Resource aquire..");
            XAResource xar = xa.getXAResource();
            System.out.println("Done");
            XidImpl xid = new XidImpl();
            System.out.print("XA transaction start..");
            // TMNOFLAGS starts a new branch for this Xid, so statements on con below belong to it
            // until end is called.
            xar.start(xid, XAResource.TMNOFLAGS);
            System.out.println("Done");
            System.out.print("Transaction work starting..");
            Statement stmt = con.createStatement();
            
            try {
                // A failed DROP, as when the table does not exist yet, is ignored so the CREATE
                // can follow.
                stmt.executeUpdate("DROP TABLE XA_TEST");
            } catch (SQLException e) {
                
            }
            
            stmt.executeUpdate("CREATE TABLE XA_TEST (COL1 INT)");
            stmt.executeUpdate("INSERT INTO XA_TEST (COL1) VALUES (1)");
            // The logical connection is closed before end; the branch is still ended, prepared and
            // committed through xar, which came from the physical connection.
            con.close();
            System.out.println("Done");
            System.out.print("Transaction end..");
            xar.end(xid, XAResource.TMSUCCESS);
            System.out.println("Done");
            System.out.print("Transaction prepare..");
            // Commit runs only when prepare returns XA_OK, with onePhase false because the branch
            // is already prepared; any other return, such as XA_RDONLY, skips straight to closing.
            int rc = xar.prepare(xid);
            if (rc == XAResource.XA_OK) {
                System.out.println("Done");
                System.out.print("Transaction commit..");
                xar.commit(xid, false);
                System.out.println("Done");
            }
            System.out.print("XA Physical connection close..");
            // If any earlier step throws, this close is skipped.
            xa.close();
            System.out.println("Done");
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (XAException e1) {
            e1.printStackTrace();
        }
    }

}
