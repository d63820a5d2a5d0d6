/*
 * Checks that DriverManager picks JSQLDriver for a jdbc:JSQLConnect URL, and that the driver
 * accepts its own URLs, with host and options, but rejects another subprotocol.
 */
package com.zallevia.jsql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Driver;
import java.sql.DriverManager;

import org.junit.Test;

public class JSQLDriverTest {

    @Test
    public void driverManagerFindsTheDriverForItsOwnUrlsOnly() throws Exception {
        Driver driver = DriverManager.getDriver("jdbc:JSQLConnect://127.0.0.1:1433/database=master");
        assertTrue(driver instanceof JSQLDriver);
        assertTrue(driver.acceptsURL("jdbc:JSQLConnect://dbhost/user=sa/password=x"));
        assertFalse(driver.acceptsURL("jdbc:postgresql://dbhost/db"));
    }
}
