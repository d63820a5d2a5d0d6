/*
 * Drives the resource adapter's managed-connection factory against url(). First it takes handles
 * through the factory's connection factory. Then it uses one managed connection whose listener
 * logs every event while a local transaction is rolled back, another is committed, and a third is
 * left open at cleanup.
 */
package com.zallevia.jca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;

import org.junit.Test;

import standin.StandInBase;

/** J12: the resource adapter's data source through SimpleConnectionManager, and a managed
 *  connection's local transaction and handle close. */
public class JdbcManagedConnectionTest extends StandInBase {

    @Test
    public void handlesAndLocalTransactionsSendTheirEvents() throws Exception {
        table("jca_t", "id int");
        con.close();
        JdbcManagedConnectionFactory mcf = new JdbcManagedConnectionFactory();
        mcf.setUrl(url());
        for (int i = 0; i < 2; i++) { // closing the handle releases the physical connection
            // Each handle comes from a new connection factory; with one session allowed, the
            // second pass can connect only because the first close freed the physical connection.
            Connection h = ((JdbcDataSource) mcf.createConnectionFactory()).getConnection();
            h.close();
            assertTrue(h.isClosed());
        }
        ManagedConnection mc = mcf.createManagedConnection(null, null);
        List<String> events = new ArrayList<>();
        mc.addConnectionEventListener(new ConnectionEventListener() {
            // The closed event is expected to carry the handle that was closed.
            public void connectionClosed(ConnectionEvent e) { events.add(e.getConnectionHandle() != null ? "closed" : "closed without handle"); }
            public void localTransactionStarted(ConnectionEvent e) { events.add("started"); }
            public void localTransactionCommitted(ConnectionEvent e) { events.add("committed"); }
            public void localTransactionRolledback(ConnectionEvent e) { events.add("rolledback"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add("error"); }
        });
        Connection h = (Connection) mc.getConnection(null, null);
        Statement st = h.createStatement();
        LocalTransaction lt = mc.getLocalTransaction();
        lt.begin();
        st.executeUpdate("insert into jca_t values (1)");
        // The rollback discards the insert of 1, and the next transaction commits 2, so the sum
        // read below is 2.
        lt.rollback();
        lt.begin();
        st.executeUpdate("insert into jca_t values (2)");
        lt.commit();
        try (ResultSet rs = st.executeQuery("select sum(id) from jca_t")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
        h.close();
        // A third transaction starts, and its insert of 4 through a fresh handle is left open.
        lt.begin();
        ((Connection) mc.getConnection(null, null)).createStatement().executeUpdate("insert into jca_t values (4)");
        mc.cleanup(); // the released handle's open work is dropped, not committed
        try (ResultSet rs = ((Connection) mc.getConnection(null, null)).createStatement().executeQuery("select sum(id) from jca_t")) {
            rs.next();
            // The sum is still 2, so the insert of 4 is gone.
            assertEquals(2, rs.getInt(1));
        }
        mc.destroy();
        // cleanup and destroy add no events, and the third transaction shows only its start; the
        // single closed event comes from h.close.
        assertEquals("[started, rolledback, started, committed, closed, started]", events.toString());
    }
}
