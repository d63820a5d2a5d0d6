/*
 * Shows that a CachedRowSet edits only its own copy of the rows until acceptChanges writes the
 * edits through a given connection.
 */
package com.zallevia.jsql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.StandInBase;

/** J17: a CachedRowSet filled from a URL and a command, changed in memory, written back with
 *  acceptChanges and read again. */
public class CachedRowSetJobTest extends StandInBase {

    @Test
    public void changesReachTheTableOnlyWithAcceptChanges() throws Exception {
        table("crs_t", "id int primary key, stamp datetime");
        con.createStatement().executeUpdate("insert into crs_t values (1, '2001-02-03')");
        con.createStatement().executeUpdate("insert into crs_t values (2, '2001-02-03')");
        // The rowset opens its own connection from the URL during execute, so the inherited
        // connection must be closed first.
        con.close();
        CachedRowSet rows = new CachedRowSet();
        rows.setUrl(url());
        rows.setCommand("select id, stamp from crs_t");
        rows.execute();
        rows.next();
        // The second row is id 2, whose stamp is set to null below.
        rows.next();
        rows.updateTimestamp("stamp", null);
        rows.updateRow();
        con = java.sql.DriverManager.getConnection(url());
        // Before acceptChanges, both stamps in the table are still non-null.
        assertEquals(2, ((Number) one("select count(stamp) from crs_t")).intValue());
        rows.acceptChanges(con);
        assertEquals(1, ((Number) one("select count(stamp) from crs_t")).intValue());
        assertEquals(null, one("select stamp from crs_t where id = 2"));
    }
}
