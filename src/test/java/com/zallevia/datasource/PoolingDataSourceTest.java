/*
 * Tests the driver's plain, connection-pool and pooling data sources and the pool's bookkeeping
 * against the server at url(). Each test closes the inherited connection before building its own,
 * because the server admits one session, and most end with closeAllConnections so the next sign-in
 * can succeed. The tests read three things: the session count in master.dbo.sysprocesses, the
 * pool's counters, and the text of getStatus.
 */
package com.zallevia.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

import com.zallevia.jsql.JSQLConnection;
import com.zallevia.jsql.JSQLConnectionPoolDataSource;
import com.zallevia.jsql.JSQLDataSource;
import com.zallevia.jsql.JSQLPoolingDataSource;

import standin.StandInBase;

/** J10: the data sources, the pooled connection's events and the pool's rules, against the
 *  stand-in. The trial licence allows one connection, so each test first closes the base's. */
public class PoolingDataSourceTest extends StandInBase {

    /**
     * Counts the sessions the server lists. Since only one session is allowed, a result of 1 means
     * the connection in hand is the only physical one.
     */
    private static int sessions(Connection c) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery("select count(*) from master.dbo.sysprocesses")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * A new pool aimed at url(), with every other setting at its default; tests tune it before the
     * first getConnection.
     */
    private static JSQLPoolingDataSource pool() throws Exception {
        JSQLPoolingDataSource pool = new JSQLPoolingDataSource();
        pool.setURL(url());
        return pool;
    }

    @Test
    public void theDataSourcesConnectAndRoundTripThroughJndi() throws Exception {
        con.close();
        // The file-system JNDI provider keeps its bindings under a fresh temporary directory. Each
        // lookup rebuilds the source from what rebind stored, and the asserts check that the class
        // and port survive that round trip.
        File dir = Files.createTempDirectory("jndi").toFile();
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, dir.toURI().toString());
        for (JSQLDataSource ds : new JSQLDataSource[] { new JSQLDataSource(), new JSQLConnectionPoolDataSource(), pool() }) {
            ds.setURL(url());
            new InitialContext(env).rebind("ds", ds);
            JSQLDataSource back = (JSQLDataSource) new InitialContext(env).lookup("ds");
            assertSame(ds.getClass(), back.getClass());
            assertEquals(ds.getPortNumber(), back.getPortNumber());
            try (Connection c = back.getConnection()) {
                assertEquals(1, sessions(c));
            }
            // A pooling source keeps its physical connection after the logical close, so it must
            // be emptied before the next pass can sign in.
            if (back instanceof JSQLPoolingDataSource) ((JSQLPoolingDataSource) back).closeAllConnections();
        }
    }

    @Test
    public void aLogicalCloseAndABrokenSocketFireTheirEventsFromThePooledConnection() throws Exception {
        con.close();
        JSQLConnectionPoolDataSource ds = new JSQLConnectionPoolDataSource();
        ds.setURL(url());
        PooledConnection pc = ds.getPooledConnection();
        List<String> events = new ArrayList<>();
        // Records which event fired and whether its source is the pooled connection itself; any
        // other source is logged as foreign.
        pc.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { events.add(e.getSource() == pc ? "closed" : "foreign"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add(e.getSource() == pc ? "error" : "foreign"); }
        });
        // Closing the first logical handle must fire connectionClosed, and the same physical
        // connection then hands out a second handle.
        pc.getConnection().close();
        Connection logical = pc.getConnection();
        // With the server stopped, the next query through the handle fails and must fire
        // connectionErrorOccurred.
        stopServer();
        try {
            sessions(logical);
        } catch (Exception expected) {
            // the socket is gone
        }
        assertEquals("[closed, error]", events.toString());
    }

    @Test
    public void aClosedConnectionIsReusedAndCounted() throws Exception {
        con.close();
        JSQLPoolingDataSource pool = pool();
        for (int i = 0; i < 3; i++) {
            try (Connection c = pool.getConnection()) {
                assertEquals(1, sessions(c));
            }
        }
        // Three borrow-and-close cycles ran on one physical connection: none is in use afterwards,
        // and three logical opens were counted.
        assertEquals(1, pool.getConnectionCount());
        assertEquals(0, pool.getUsedConnectionCount());
        assertEquals(3, pool.getLogicalOpennedCount());
        // Of the three requests, the first opened a connection and the other two reused it; 2 of 3
        // is 66.7 percent, which the status shows as 66.
        assertTrue(pool.getStatus(), pool.getStatus().contains("Pool hit percentage:66%"));
        pool.closeAllConnections();
        assertEquals(0, pool.getConnectionCount());
    }

    @Test
    public void threadsTakingTheFirstConnectionAtOnceShareOnePool() throws Exception {
        // The spid of the inherited session is read before that session is closed, so the pool's
        // single sign-in can be measured against it.
        int spid = ((Number) one("select spid from master.dbo.sysprocesses")).intValue();
        con.close();
        JSQLPoolingDataSource pool = pool();
        pool.setInitialPoolSize(1);
        // The barrier releases all four threads together so that their first calls into the pool
        // race.
        CyclicBarrier start = new CyclicBarrier(4);
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++) threads.add(new Thread(() -> {
            try {
                start.await();
            } catch (Exception e) {
                // start anyway
            }
            // This is each thread's first touch of the pool. The count of 1 asserted afterwards
            // means the racing calls opened the initial connection once, not once per thread.
            pool.getConnectionCount();
        }));
        for (Thread t : threads) t.start();
        for (Thread t : threads) t.join();
        assertEquals(1, pool.getConnectionCount());
        pool.closeAllConnections();
        con = DriverManager.getConnection(url());
        // each sign-in takes the next spid: one pool signed in once between the two sessions
        assertEquals(spid + 2, ((Number) one("select spid from master.dbo.sysprocesses")).intValue());
    }

    @Test
    public void validationReplacesABrokenFreeConnection() throws Exception {
        con.close();
        JSQLPoolingDataSource pool = pool();
        // With a verify table set, the pool checks a free connection before lending it again,
        // which is how it notices the socket broken below.
        pool.setConnectionVerifyTable("sysprocesses");
        Connection c = pool.getConnection();
        ((JSQLConnection) c).sender.close(); // the physical socket breaks while the handle is out
        c.close();
        try (Connection again = pool.getConnection()) {
            assertEquals(1, sessions(again));
        }
        assertEquals(1, pool.getConnectionCount());
        // Two physical opens in total but one held now: the broken connection was dropped and
        // replaced.
        assertTrue(pool.getStatus(), pool.getStatus().contains("Total physical connections openned:2"));
        pool.closeAllConnections();
    }

    @Test
    public void aFreeConnectionIdleLongerThanMaxIdleTimeIsClosed() throws Exception {
        con.close();
        JSQLPoolingDataSource pool = pool();
        // Both settings are 1, so a maintenance pass soon finds the free connection idle for too
        // long; the loop waits for up to 50 polls of 100 ms.
        pool.setMaxIdleTime(1);
        pool.setPropertyCycle(1);
        pool.getConnection().close();
        assertEquals(1, pool.getConnectionCount());
        for (int i = 0; i < 50 && pool.getConnectionCount() > 0; i++) Thread.sleep(100);
        assertEquals(0, pool.getConnectionCount());
        assertTrue(pool.getStatus(), pool.getStatus().contains("Idle connections closed:1"));
    }

    @Test
    public void closeAllLeavesThePoolEmptyUntilItIsUsedAgain() throws Exception {
        con.close();
        JSQLPoolingDataSource pool = pool();
        // Even with a minimum size of 1 and a running maintenance cycle, a pool emptied by
        // closeAllConnections must not reopen a connection by itself.
        pool.setMinPoolSize(1);
        pool.setPropertyCycle(1);
        pool.closeAllConnections();
        Thread.sleep(1500); // a maintenance cycle passes
        assertEquals(0, pool.getConnectionCount());
        try (Connection c = pool.getConnection()) {
            assertEquals(1, sessions(c));
        }
        pool.closeAllConnections();
    }
}
