/*
 * Standalone connectivity probe: the constructor loads the named driver class, opens a connection
 * and creates a statement, and main prints success only if none of these steps throws.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionCheck {

    // Connection globals
    private Connection      connection;
    private Statement       statement;
    private ResultSet       resultSet;

    public ConnectionCheck(String dbURL, String provider, String login, String password)
        throws Exception
    {
    try
    {
      // Load the appropriate driver
      Class.forName (provider);

      // Now connect
      connection = DriverManager.getConnection (dbURL, login, password);

      // Create statement
      statement = connection.createStatement ();
    }
    catch (ClassNotFoundException ex)
    {
        // Both catch blocks rethrow unchanged, so main's catch receives the original
        // ClassNotFoundException or SQLException and prints its stack trace.
        throw (ex);
    }
    // Catch sql errors
    catch (SQLException ex)
    {
        throw (ex);
    }
    }

    public static void main(String[] args) 
    {
        try
        {
            new ConnectionCheck("jdbc:JSQLConnect://127.0.0.1:1433/database=authorization",
                "com.zallevia.jsql.JSQLDriver", "sa", "");
            System.out.println("Connected ok!");
        }
        catch (Exception ex)
        {
        ex.printStackTrace();
        }
    }
}
