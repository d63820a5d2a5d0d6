/*
 * Connects with a logfile property that names a temporary file, runs one query, and checks that
 * the file holds the log header and the text of that query.
 */
package com.zallevia.jsql;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Test;

import standin.StandInBase;

/** J13: the logfile connection property makes the driver write its log, the SQL it sends included. */
public class DriverLogTest extends StandInBase {

    @Test
    public void theLogfilePropertyWritesTheDriversLog() throws Exception {
        con.close();
        File log = File.createTempFile("jsql", ".log");
        Properties props = new Properties();
        props.put("logfile", log.getPath());
        con = DriverManager.getConnection(url(), props);
        one("select 'logged here'");
        // The file is read while the connection is still open, so the query must already have been
        // written out.
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("Logfile: created by") && text.contains("select 'logged here'"));
    }
}
