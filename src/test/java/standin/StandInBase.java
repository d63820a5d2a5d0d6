package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;

/** Runs each test through the driver against the SQL Server stand-in, started once in-process on
 *  a free port. The trial licence allows one open connection, so each test closes its own. */
public abstract class StandInBase {

    private static StandInServer server;
    protected Connection con;

    protected static synchronized String url() throws Exception {
        if (server == null) server = new StandInServer(0);
        return "jdbc:JSQLConnect://127.0.0.1:" + server.getPort() + "/database=master/user=sa/password=x";
    }

    /** Ends every session (and so any request stuck on it); the next test starts a new server. */
    protected static synchronized void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    @Before
    public void connect() throws Exception {
        con = DriverManager.getConnection(url());
    }

    @After
    public void disconnect() throws Exception {
        if (con != null) con.close();
    }

    /** Drops the table if it is there, then creates it. */
    protected void table(String name, String columns) throws SQLException {
        try (Statement s = con.createStatement()) {
            try {
                s.executeUpdate("drop table " + name);
            } catch (SQLException e) {
                // not there yet
            }
            s.executeUpdate("create table " + name + " (" + columns + ")");
        }
    }

    /** The first column of the first row. */
    protected Object one(String sql) throws SQLException {
        try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** The SQL Server error number the statement fails with, or 0. */
    protected int errorOf(String sql) throws SQLException {
        try (Statement s = con.createStatement()) {
            return errorOf(() -> s.execute(sql));
        }
    }

    protected interface Call {
        void run() throws SQLException;
    }

    protected static int errorOf(Call call) {
        try {
            call.run();
            return 0;
        } catch (SQLException e) {
            return e.getErrorCode();
        }
    }
}
