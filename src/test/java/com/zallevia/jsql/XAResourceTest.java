/*
 * Runs XA branches over one XAConnection from JSQLXADataSource. One branch is prepared and
 * committed and another is rolled back. A DTC-enabled source then fails to start a branch because
 * it needs a second connection. The test table is created before the inherited connection is
 * closed.
 */
package com.zallevia.jsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import standin.StandInBase;

/** J11: an XA transaction branch through JSQLXADataSource, without DTC, committed and rolled back. */
public class XAResourceTest extends StandInBase {

    /**
     * The identifiers differ only in the second byte of the first array, so xid(1), xid(2) and
     * xid(3) are distinct.
     */
    private static Xid xid(int n) {
        return new JSQLXid(4660, new byte[] { 1, (byte) n }, new byte[] { 2 });
    }

    private static JSQLXADataSource dataSource() throws Exception {
        JSQLXADataSource ds = new JSQLXADataSource();
        ds.setURL(url());
        return ds;
    }

    @Test
    public void aCommittedBranchStaysAndARolledBackOneGoes() throws Exception {
        table("xa_t", "id int");
        con.close();
        XAConnection xc = dataSource().getXAConnection();
        XAResource xr = xc.getXAResource();
        Connection c = xc.getConnection();
        Statement st = c.createStatement();
        xr.start(xid(1), XAResource.TMNOFLAGS);
        st.executeUpdate("insert into xa_t values (1)");
        xr.end(xid(1), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xr.prepare(xid(1)));
        // The false flag asks for a two-phase commit, after prepare has voted XA_OK.
        xr.commit(xid(1), false);
        xr.start(xid(2), XAResource.TMNOFLAGS);
        st.executeUpdate("insert into xa_t values (2)");
        xr.end(xid(2), XAResource.TMSUCCESS);
        xr.rollback(xid(2));
        try (ResultSet rs = st.executeQuery("select count(*) from xa_t")) {
            rs.next();
            // Only the row from branch 1 remains.
            assertEquals(1, rs.getInt(1));
        }
        xc.close();
    }

    @Test
    public void dtcNeedsASecondConnectionWhichTheTrialLicenceRefuses() throws Exception {
        con.close();
        JSQLXADataSource ds = dataSource();
        ds.setDtcEnabled("true");
        XAConnection xc = ds.getXAConnection();
        try {
            // a refused control connection is opened again on the next call
            for (int i = 0; i < 2; i++) {
                try {
                    // With DTC enabled, starting a branch opens a control connection, which the
                    // server refuses; each time, the refusal must surface as an XAException
                    // carrying the server's message.
                    xc.getXAResource().start(xid(3), XAResource.TMNOFLAGS);
                    fail("the DTC control connection passed the licence");
                } catch (XAException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains("This license allows a maximum of 1 connections"));
                }
            }
        } finally {
            // Closes the XAConnection even when an assertion fails, so the one session is given
            // back.
            xc.close();
        }
    }
}
