import java.io.FileOutputStream;

// Simple class to provide log output for the Driver Tests
class TestLogger {
    private int errorCount;
    FileOutputStream logFile;
    long elapsedTime = 0;
    boolean verbose = false;

    public int testsRun = 0;

    TestLogger() {
        try {
            logFile = new FileOutputStream("JTestSuiteLog.txt");
        } catch (Exception e) {
            System.out.println("Error Handler:" + e.getMessage());
        }
    }

    String formatSeconds(long x) {
        // Converts milliseconds to seconds, e.g. 1500 gives "1.5".
        Float fl = new Float(new Long(x).floatValue() / 1000.0f);
		return fl.toString();
    }

    public void addElapsedTime(TestBase test, long time) {
        elapsedTime += time;
    }
    public void printSummary(String label, boolean isJDBC3) {
        // Turns verbose on for good, so the summary and every later message also go to the
        // console.
        verbose = true;
        label = "-----> [" + label + "] ";
        if (errorCount == 0) {
            label += "Tests completed OK - No Errors";
        } else {
            label += "Tests completed - Errors Found:" + errorCount;
        }
        label += ", Tests run:" + testsRun;
        label += ", Total Time Elaspsed : " + formatSeconds(elapsedTime);
        label += ", JDBC 3.0:" + isJDBC3;
        logLine(null, label);
        // Only the elapsed time is reset; errorCount and testsRun keep growing across summaries.
        elapsedTime = 0;
    }

    public void reportError(Object source, Exception e) {
        // Errors and failures count the same and always reach the console, even in quiet mode.
        errorCount++;
        writeLog(source, ">>*************>> Error *** : " + e, true);
        e.printStackTrace();
    }

    public void reportFailure(Object source, String msg) {
        errorCount++;
        writeLog(source, ">>*************>> Error *** : " + msg, true);
    }
    // Other names the tests use: a failure or an exception counts as an error.
    public void report(Object source, String msg) { reportFailure(source, msg); }
    public void report(Object source, Exception e) { reportError(source, e); }
    public void reportException(Object source, Exception e) { reportError(source, e); }
    public void logError(Object source, String msg) { reportFailure(source, msg); }
    public void logException(Object source, Exception e) {
        writeLog(source, "" + e, false);
    }

    public void logLine(Object source, String msg) {
        writeLog(source, msg, false);
    }
    public void logMessage(Object source, String msg, boolean overrideVerbose) {
        writeLog(source, msg, overrideVerbose);
    }

    // Do the Mechanics
    private void writeLog(Object source, String msg, boolean overrideVerbose) {
        String prefix = "";
        if (source != null) {
            prefix = source.getClass().getName() + ":";
        }
        msg = prefix + msg;
		// note that overrideVerbose will be set if a log message needs
		// to be seen even when the test suite is in quiet mode		
		
        if (verbose || overrideVerbose) { 
            System.out.println(msg);
        }
		// Always write to a file.
        byte writeBuffer[] = new byte[msg.length() + 10]; // a few spare bytes on the buffer
        msg.getBytes(0, msg.length(), writeBuffer, 0);
        try {
            logFile.write(writeBuffer, 0, msg.length()); // write this bit to the file
            // Every line ends with CR LF, whatever the platform.
            byte nl[] = new byte[2];
            nl[0] = 13;
            nl[1] = 10;
            logFile.write(nl);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    int getErrorCount() {
        return errorCount;
    }

}
