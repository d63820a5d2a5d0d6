package com.zallevia.log;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Static logging facility shared by the driver classes.
 */

public class Log {
    /**
     * Shared static outputs. Every message goes to each output that is non-null.
     */
    public static java.io.PrintWriter logWriter=null;
    public static java.io.PrintStream logStream=null;
    public static java.io.PrintWriter logFileWriter = null; 
    
    public static final boolean debug = false;
    
    private static boolean initialized = false;

    public static void printToConsole(String s) {
        System.out.println("NetDirect.xaLog:["+s+"]");
    }
    
    /**
     * Sets up a log file capability.
     * Note: this creates an PrintWriter object using a FileOutputStream
     * @param logfileName name of log file
     */
    public static void setLogFile(Object requestor, String logfileName) {
        
        // Null or blank names are ignored and leave an already open file untouched.
        if (logfileName == null || logfileName.trim().length() == 0) return;

        //
        // Only the first log file is opened; later calls are ignored.
        //
        if (logFileWriter == null) {

            try {
              //
              // Note: this call does overwrite
              //
              logFileWriter = new java.io.PrintWriter(
                  new java.io.FileOutputStream(logfileName));
              writeLogHeader(requestor);
              logFileWriter.flush();

            } catch (Exception e) {
                // A failure is reported on stdout only. logFileWriter stays null, so a later call
                // can try again.
                System.out.println( "setCustomLogger cannot create log file:"+logfileName+" "+e.toString() );
            }
        }
    }

    /**
     * The header goes through log(), so it is written to every configured output, not only the new
     * one. requestor must not be null.
     */
    private static void writeLogHeader(Object requestor) {
	    log("Logfile: created by:"+requestor.getClass());
	    log("-------- RUNTIME --------");
            log ("java.vm.version:" + 
                 java.lang.System.getProperty("java.vm.version"));
            log ("file.encoding:" + 
                 java.lang.System.getProperty("file.encoding"));
	    log("java.version:" + java.lang.System.getProperty("java.version"));
	    log("os.name:" + java.lang.System.getProperty("os.name"));
	    log("os.version:" + java.lang.System.getProperty("os.version"));
	    log("user.timezone:" + java.lang.System.getProperty("user.timezone"));
	    log("java.class.path:" + java.lang.System.getProperty("java.class.path"));
	    log("java.class.path:" + java.lang.System.getProperty("java.class.path"));
	    log("runtime.totalMemory:" + Runtime.getRuntime().totalMemory());
	    log("runtime.freeMemory:" + Runtime.getRuntime().freeMemory());
	    log("-------- START OF LOG --------");
    }

    /**
     * Errors raised while logging are swallowed, so logging never throws into the caller.
     */
    public static void logException(Exception ex) {
        try {
        if (logFileWriter != null) {
            ex.printStackTrace(logFileWriter);
            logFileWriter.flush();
        }

        //
        // Log PrintWriter
        //
        if (logWriter != null) {
            ex.printStackTrace(logWriter);
            logWriter.flush();
        }

        } catch (Exception lex) {
        }
    }

    public final static boolean isEnabled() {
        if (
            logWriter != null
            || logStream != null
            || logFileWriter != null
        ) return true;
        else return false;
    }

    public final static void logWithClass(Class c, String msg) {
        log(c + " " + msg);
    }

    /**
     * Logs a timestamped message to every configured output.
     * @param msg String containing message
     */
    public final static synchronized void log(String msg) {

        // Nothing is formatted when no output is set. The method is synchronized on the Log class,
        // so each message is written whole to all outputs before the next one.
        if (!isEnabled()) return;

        String separator = " ";
        java.sql.Timestamp timestamp = new java.sql.Timestamp( System.currentTimeMillis() );

        // logWriter
        if (logWriter != null) {
            logWriter.println( timestamp + separator + msg );
            logWriter.flush();
        }

        // logStream
        if (logStream != null) {
            logStream.println( timestamp + separator + msg );
            logStream.flush();
        }

        // Log filewriter
        if (logFileWriter != null) {
            logFileWriter.println( timestamp + separator + msg );
            logFileWriter.flush();
        }

    }
        
    /**
     * Sets the print writer for the drivers.
     * This replaces any previously set writer.
     */
    public static void setLogWriter(Object requestor, PrintWriter writer) {
        // A null writer clears the current one. The header is written only for the first non-null
        // writer ever set.
        logWriter=writer;
        if (writer == null) return;
        // Write the header only once
        if (initialized) return; 
        initialized = true;
        writeLogHeader(requestor);
    }

    /**
     * Sets the print stream for the drivers.
     * This is an alternative to a PrintWriter.
     */
    public static void setLogStream(Object requestor, PrintStream stream) {
        // A null stream is ignored, so the stream cannot be cleared here. Unlike setLogWriter,
        // every call writes a new header.
        if (stream == null) return;
        logStream = stream;
        writeLogHeader(requestor);
    }

}
