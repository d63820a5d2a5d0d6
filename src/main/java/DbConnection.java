/*
 * Holds one JDBC test target: the driver, the connection URL and the column-type names for a given
 * database type, plus the open Connection. Two constructors fill these fields. One takes an
 * explicit driver, URL and comma-separated data source properties and later connects by URL alone;
 * the other derives the driver and URL from substrings of a driver description and a configuration
 * type. Both call configureForType, which must recognise the type or throw. connect then opens the
 * connection by one of three paths and logs the driver version once per JVM, while
 * createDataSource and close read what the constructors and connect stored.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

//=============================================================================
// DbConnection.
//
// Database connection - and default settings for different data sources
//
//=============================================================================

class DbConnection
{
    /**
     * These four names are matched as substrings of a configuration string in configureForType, so
     * a value such as "SQLServer7" still selects the SQLSERVER mappings.
     */
    public final static String ORACLE    = "Oracle";    // Oracle
    public final static String ACCESS    = "Access";
    public final static String SQLSERVER = "SQLServer";    // MS SQL server 
    public final static String MYSQL    = "MySQL";    // MySQL 
    public static long startTimeMillis = 0;
    public static long totalMillis     = 0;
    public static long lastMillis      = 0;

    /**
     * Null until connect succeeds; close, logVersion and the test classes use it directly.
     */
    public Connection connection;
    TestLogger reporter;

    String driverClassName;        // Driver class
    String url;                    // Connection url
    String databaseName;        // Database (orcl, test, ...)
    String dateTimeType;        // Date time column type
    String timestampType;        // Timestamp column type
    String dateType;            // Date column type
    public String tableSuffix;        // Table type (ie: type=innodb)
    int    timestampLength;        // Date time length (including decimal point)
    int    maxTextLength;        // Maximum text length
    /**
     * Only configureForType sets this, to 'A' for the ACCESS type or 'S' for SQLSERVER; other
     * types leave the char default of zero.
     */
    char   dbTypeCode;            // Database code (A,S)
    /**
     * Set only by the description-based constructor, and several driver blocks share a code ('W',
     * 'I', 'J', 'O' and 'a' each appear twice), so the code alone does not identify one driver
     * class.
     */
    char   driverCode;            // Driver code
    String binaryType;            // Binary column type
    String memoType;            // Memo column type
    String textType;            // Text column type
    String schema;                // Database Schema
    boolean useHttp = false;     // Use JDataConnect HTTP protocol
    boolean sslEnabled = false; // Use ssl
    boolean jsslEnabled = false; // Use jssl
    Driver  driver;                // JDBC Driver class
    public String serverName;    // Server name

    /**
     * Static so the DriverManager log writer is opened at most once per JVM, however many
     * instances connect.
     */
    static boolean logFileOpened = false;

    // Last url
    public String lastUrl;

    // DataSources
    public String dbType;
    /**
     * Filled from the explicit constructor's properties or by some driver blocks; createDataSource
     * applies serverName, trustedAuth, user, password and databaseNameProperty when they are
     * non-null.
     */
    public String dataSourceName;
    public String connPoolDataSourceName;
    public String xaDataSourceName;
    public String poolingDataSourceName;
    public String databaseNameProperty;
    public String user;
    public String password;

    // Trusted auth
    public String trustedAuth;

    // Timings
    final static int TIMING_SLOTS = 1000;
    /**
     * Ring buffer written by markTime and read by elapsedSince; valid indexes are 0 to
     * TIMING_SLOTS-1.
     */
    long timings[] = new long[TIMING_SLOTS];
    int timingIndex;
    /**
     * True only after the explicit-URL constructor; it makes connect skip the properties,
     * credentials and log-writer steps and pass only the URL to DriverManager.
     */
    private boolean useUrlOnly = false;
    /**
     * Static, so logVersion writes the version only for the first successful connect in the JVM,
     * across all instances.
     */
    static boolean versionNotLogged = true;
    String decimalType;

    //-------------------------------------------------------------------------
    // Register a jdbc driver
    //-------------------------------------------------------------------------
    public DbConnection(String connectionDescription, String driverName, String url, 
            String properties, TestLogger reporter) throws SQLException
    {
        // Create the driver
        try 
        {
            this.driverClassName = driverName;
            // Loading the class by name lets the driver register itself with DriverManager, which
            // connect relies on for the URL-only path; any load or instantiation failure is
            // rethrown as SQLException carrying the original's text.
            driver = (Driver)Class.forName(driverClassName).newInstance();        
        }
        catch (Exception e) { throw new SQLException(e.toString()); }
        this.url = url;
        this.reporter = reporter;
        this.useUrlOnly = true;
        this.dbType = connectionDescription;

        // Configure for the connection type
        configureForType(connectionDescription);
        // The SQLSERVER type gets "master" as its database name after configureForType has run;
        // separately, a URL containing "trusted" anywhere after its first character turns
        // trustedAuth on.
        if (connectionDescription.equals(SQLSERVER))
            databaseName = "master";

        // TrustedAuth?
        if (url.indexOf("trusted") > 0)
            this.trustedAuth = "true";

        // Read properties and assign
        StringTokenizer st = new StringTokenizer(properties, ",", false);
        // Properties are comma-separated key=value pairs, so values cannot contain commas; for
        // "user=sa,databaseName=master" the loop sets user to "sa" and databaseNameProperty to
        // "master", and unknown keys are printed but otherwise ignored.
        System.out.println("DataSource properties:-");
        while (st.hasMoreTokens())
        {
            String tok = st.nextToken();
            // Never print the password value
            System.out.println(tok.startsWith("password=") ? "password=****" : tok);
            // Only the first '=' splits the token, so a value may itself contain '='; a token with
            // no '=' gives -1 here and the substring below throws StringIndexOutOfBoundsException,
            // which nothing in this constructor catches.
            int eq = tok.indexOf('=');
            String key = tok.substring(0, eq);
            String value = tok.substring(eq+1, tok.length());

            // Each key is tested on its own, so a key repeated later in the list overwrites the
            // earlier value.
            if (key.equals("dataSourceName"))
                dataSourceName = value;

            if (key.equals("poolingDataSourceName"))
                poolingDataSourceName = value;

            if (key.equals("serverName"))
                serverName = value;

            if (key.equals("serverName"))
                serverName = value;

            if (key.equals("databaseName"))
                databaseNameProperty = value;

            if (key.equals("user"))
                user = value;

            if (key.equals("password"))
                password = value;

            if (key.equals("connPoolDataSourceName"))
                connPoolDataSourceName = value;

            if (key.equals("xaDataSourceName"))
                this.xaDataSourceName = value;
        }
    }

    // Mark a time point
    public int markTime()
    {
        // Advances before writing, so the first mark after construction lands in slot 1; a mark
        // made while at slot 999 wraps to 0. After 1000 further marks a slot is reused, and an old
        // index then measures from the newer time.
        if (timingIndex >= TIMING_SLOTS-1)
            timingIndex = 0;
        else
            timingIndex++;
        timings[timingIndex] = System.currentTimeMillis();
        return timingIndex;    
    }
    // Print time taken since
    public void printTiming(int index, String msg)
    {
        System.out.println("Timing(" + index + "): " + msg + " " + elapsedSince(index));
    }
    public long elapsedSince(int index)
    {
        // Milliseconds since the mark stored at index; a slot never marked still holds 0, so the
        // result is the whole current epoch time.
        return System.currentTimeMillis() - timings[index];
    }
    
    //-------------------------------------------------------------------------
    // Configure for the database type.  Example
    // setConfigureForType("Access")
    //-------------------------------------------------------------------------
    private void configureForType(String configType) throws SQLException
    {
        // Reset first so the final check reflects only this call: each of ACCESS, SQLSERVER,
        // ORACLE and MYSQL sets dateType, so the exception fires only when configType is null or
        // contains none of them.
        dateType = null;
        // Blocks run in fixed order and each may overwrite fields set before it, so a string
        // containing several type names gets, field by field, the value of the last matching
        // block.
        if ((configType != null) && configType.indexOf(DbConnection.ORACLE) >= 0)
        {
            // Oracle
            databaseName = "Oracle";
        }        
        if ((configType != null) && configType.indexOf(DbConnection.ACCESS) >= 0)
        {
            // Access
            databaseName          += "_A";
            dateTimeType        = "TIMESTAMP";
            dateType            = "DATE";
            timestampType        = "TIMESTAMP";
            // Per the field's own comment the length includes the decimal point; "yyyy-mm-dd
            // hh:mm:ss" is exactly 19 characters, while SQLSERVER's 23 leaves room for a point and
            // three fraction digits.
            timestampLength        = 19;
            maxTextLength        = 50;
            dbTypeCode            = 'A';
            binaryType            = "OLEOBJECT";
            memoType            = "MEMO";
            textType            = "MEMO";
            schema                = "";
            decimalType            = "NUMBER";
        }
        if ((configType != null) && configType.indexOf(DbConnection.SQLSERVER) >= 0)
        {
            // Microsoft SQL Server
            dateTimeType        = "DATETIME";
            timestampType        = "DATETIME";
            dateType            = "DATETIME";
            timestampLength        = 23;
            maxTextLength        = 300;
            binaryType            = "IMAGE";
            memoType            = "TEXT";
            textType            = "VARCHAR(1000)";
            dbTypeCode            = 'S';
            schema                = "dbo";
            decimalType            = "DECIMAL(12,4)";
        }
        // ORACLE and MYSQL set only column types, so schema, memo, text, binary, length and code
        // fields keep what they held, which on a new instance is null, zero or the zero char.
        if ((configType != null) && configType.indexOf(DbConnection.ORACLE) >= 0)
        {
            // Oracle
            dateTimeType = "DATE";
            dateType   = "DATE";
            timestampType = "DATE";
            decimalType            = "DECIMAL(12,4)";
        }
        if ((configType != null) && configType.indexOf(DbConnection.MYSQL) >= 0)
        {
            // MySQL
            dateTimeType = "DATETIME";
            dateType   = "DATE";
            timestampType = "DATE";
            decimalType            = "DECIMAL(12,4)";
            // Only MYSQL sets tableSuffix; every other type leaves it null.
            tableSuffix = "TYPE=InnoDB";
        }

        // Check for error
        if (this.dateType == null)
            throw new SQLException("No database type mappings for type:" + configType);
    }


    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public DbConnection(String driverDescription, String serverName, int port, String options, 
                        String configurationType, TestLogger reporter, boolean serverIs6) 
                        throws SQLException
    {
        // Several driver blocks below build their URL from this, and createDataSource passes it on
        // as ServerName.
        this.serverName = serverName;

        // Log
        this.reporter = reporter;

        // Define the driver              
        String uid = null;
        String pwd = null;
        // Set before configureForType so driver blocks can embed it in URLs; the ORACLE type
        // replaces it with "Oracle" and the ACCESS type turns it into "master_A".
        this.databaseName = "master";       // Set default db...
        this.dbType= "";        // SQLServer, Oracle, Access

        // An unknown or null configuration type throws SQLException here, before any driver is
        // chosen.
        configureForType(configurationType);
        // Only SQLSERVER types get a user id; for other types uid stays null, so the user segments
        // guarded by a null check below are left out.
        if ((configurationType != null) && configurationType.indexOf(DbConnection.SQLSERVER) >= 0)
        {
            uid = "sa";
        }

        // Each driver block tests the description on its own, so a description matching several
        // substrings ends with the class and URL of the last matching block; if none match,
        // driverClassName stays null and the load at the end fails into its exit path.
        if(driverDescription.indexOf("JData") >= 0) 
        {     
            this.driverCode = 'J';
            this.driverClassName = "JData2_0.sql.$Driver";
            url = "jdbc:JDataConnect://127.0.0.1/" + databaseName;
            if(uid != null) 
                url = url + (":" + uid);            
            if(pwd != null) 
                url = url + (":" + pwd);                
            if(driverDescription.indexOf("HTTP") >= 0) 
                this.useHttp = true;
            // "JSSL" is tested first because it also contains "SSL"; the else-if keeps the two
            // flags from both being set.
            if(driverDescription.indexOf("JSSL") >= 0) 
                 this.jsslEnabled = true;
            else if(driverDescription.indexOf("SSL") >= 0) 
                 this.sslEnabled = true;
        }

        if (driverDescription.indexOf("WebLogic") >= 0)
        {                    
            driverCode = 'W';
            driverClassName = "weblogic.jdbc.mssqlserver4.Driver";        
            url = "jdbc:weblogic:mssqlserver4:127.0.0.1:1433";
            url = "jdbc:weblogic:mssqlserver4:" + 
                  "127.0.0.1:1433?db=" + databaseName + ";" +
                  "user=sa;password=";        
        }

        if (driverDescription.indexOf("Merant") >= 0)
        {                    
            driverCode = 'W';
            driverClassName = "com.merant.datadirect.jdbc.sqlserver.SQLServerDriver";        
            url = "jdbc:sqlserver://127.0.0.1:1433;user=testuser;password=PASSWORD_PLACEHOLDER";
        }

        if(driverDescription.indexOf("NewAtlanta") >= 0) 
        {                    
            driverCode = 'A';
            driverClassName = "com.newatlanta.jturbo.driver.Driver";
            url = "jdbc:JTurbo://127.0.0.1/" + databaseName;
            url = "jdbc:JTurbo://" + serverName + "/" + databaseName;
            url = url + "/user=sa";    // For Turbo
            // The sql70 segment is added only when a configuration type is given and does not
            // contain "6.5".
            if(configurationType != null && configurationType.indexOf("6.5") < 0) 
                url = url + "/sql70=true";
        }

        if(driverDescription.indexOf("ThinWeb") >= 0) 
        {                    
            driverCode = 'T';
            driverClassName = "com.thinweb.thintds.Driver";
            url = "jdbc:twtds:sqlserver://localhost/test/user=sa";
        }

        // IDS
        if(driverDescription.indexOf("IDS") >= 0) 
        {                    
            driverCode = 'I';
            driverClassName = "ids.sql.IDSDriver";
            url = "jdbc:ids://localhost:12/conn?dsn=" + databaseName;
            if(uid != null) 
                url = url + ("&uid=" + uid);
            if(pwd != null) 
                url = url + ("&pwd=" + pwd);
        }

        // RMI Bridge (RMI-JDBC Bridge)
        if(driverDescription.indexOf("RMI") >= 0) 
        {                    
            driverCode = 'R';
            driverClassName = "RmiJdbc.RJDriver";
            url = "jdbc:rmi://localhost/jdbc:odbc:JDataTestSuite_S";
        }

        // JSQLConnect
        if(driverDescription.indexOf("JSQLConnect") >= 0) 
        {                    
            driverCode = 'J';
            driverClassName = "com.zallevia.jsql.JSQLDriver";
            url = "jdbc:JSQLConnect://" + serverName;
            url += "/trustedAuthentication=true";
            // This is the only use of port: the value 2000 adds a codepage segment. options must
            // be non-null whenever this block matches.
            if (port  == 2000)
                url += "/codepage=Cp1253";

            // Statement pooling
            if (options.indexOf("disable") >= 0)
                url += "/disableStatementPooling=1";

            if (serverIs6)
                url += "&sqlVersion=6";

            // Datasources
            this.dataSourceName = "com.zallevia.jsql.JSQLDataSource";
            // Filling the data source class names and trusted auth here lets createDataSource work
            // with this driver without a properties string.
            this.databaseNameProperty = "master";
            this.trustedAuth = "true";
            this.connPoolDataSourceName = "com.zallevia.jsql.JSQLConnectionPoolDataSource";
            this.poolingDataSourceName = "com.zallevia.jsql.JSQLPoolingDataSource";
            this.xaDataSourceName = "com.zallevia.jsql.JSQLXADataSource";
        }

        if(driverDescription.indexOf("Microsoft") >= 0) 
        {                    
            driverCode = 'M';
            driverClassName = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
            url = "jdbc:microsoft:sqlserver://" + serverName + ":1433;user=sa";
        }

        // DataDirect
        if(driverDescription.indexOf("DataDirect") >= 0) 
        {                    
            driverCode = 'D';
            driverClassName = "com.merant.datadirect.jdbc.oracle.OracleDriver";
            url = "jdbc:merant:oracle://localhost:1521;SID=ORA";
        }

        // JSecureConnect
        if (driverDescription.indexOf("JSecureConnect") >= 0) 
        {                    
            driverCode = 'S';
            driverClassName = "com.zallevia.jdbc.secure.Driver";        
            String jaasConfiguration = null;
            int traceLevel = 0;
            String traceFile = null;
            String protocol = "raw";
            // The URL is built from this field rather than databaseName, and createDataSource
            // later applies the same value as DatabaseName.
            this.databaseNameProperty = "JSecure_S";
            url = "jdbc:JSecureConnect://" + serverName + 
                  "/databaseName=" + databaseNameProperty +
                  "/protocol=" + protocol;        
            this.dataSourceName = "com.zallevia.jdbc.secure.DataSource";
            this.trustedAuth = "true";
            this.connPoolDataSourceName = "com.zallevia.jdbc.secure.ConnectionPoolDataSource";
            this.poolingDataSourceName = "com.zallevia.jdbc.secure.PoolingDataSource";
        }

        // i-net
        if(driverDescription.indexOf("inet") >= 0) 
        {                    
            driverCode = 'I';
            // Within this block the ORACLE configuration type takes precedence, then serverIs6,
            // otherwise the version 7 URL form is used.
            if (configurationType != null && 
                configurationType.indexOf(DbConnection.ORACLE) >= 0)
            {
                // i-net connection                 
                driverClassName = "com.inet.ora.OraDriver";
                url = "jdbc:inetora:localhost:1521:ORA";
            }
            else if (serverIs6)
            {
                driverClassName = "com.inet.tds.TdsDriver";
                url = "jdbc:inetdae6:" + serverName;                
                url = url + "?database=" + databaseName;
                url = url + "&user=sa";
            }
            else
            {
                driverClassName = "com.inet.tds.TdsDriver";
                url = "jdbc:inetdae7:" + serverName;                
                url = url + "?database=" + databaseName;
                url = url + "&user=sa";
            }
        }

        // Oracle Driver
        if(configurationType != null && driverDescription.indexOf("Oracle") >= 0) 
        {                    
            // Both the description and the configuration type must contain the ORACLE text;
            // otherwise any earlier block's choice stands.
            if ((configurationType != null) && configurationType.indexOf(DbConnection.ORACLE) >= 0)
            {
                // Oracle thin connection                
                driverCode = 'O';
                driverClassName = "oracle.jdbc.driver.OracleDriver";
                url = "jdbc:oracle:thin:@localhost:1521:ora";
            }
        }


        // aveConnect
        if(driverDescription.indexOf("aveConnectSQL") >= 0) 
        {                    
            driverCode = 'a';
            driverClassName = "net.avenir.jdbc2.Driver";
            url = "jdbc:AvenirDriver://" + serverName + ":1433/master;uid=sa;pwd= ";
        }

        // aveConnectAccess
        if(driverDescription.indexOf("aveConnectAccess") >= 0) 
        {                    
            driverCode = 'a';
            driverClassName = "acs.jdbc.Driver";
            url = "jdbc:avenir:127.0.0.1:5000:c:\\Temp\\JDataTestSuite.mdb";
        }

        // FreeTDS
        if(driverDescription.indexOf("freeTDS") >= 0) 
        {                    
            driverCode = 'F';
            driverClassName = "com.internetcds.jdbc.tds.Driver";
            url = "jdbc:freetds:sqlserver://" + serverName + "/" + databaseName;
        }
            
        // JDBC/ODBC
        if(driverDescription.indexOf("ODBC") >= 0) 
        {                    
            driverCode = 'O';
            driverClassName = "sun.jdbc.odbc.JdbcOdbcDriver";
            
            // Replacing databaseName makes describe report this DSN and moves connect off the
            // ORACLE-name path.
            databaseName = "JDataTestSuite_S";
            url = "jdbc:odbc:" + databaseName + ";UID=" + uid + ";PWD=" + pwd + ";Password=" + pwd;        
        }

        // Create the driver
        try 
        {
            // A successful load is logged through reporter, so it must be non-null; on any failure
            // the trace and message are printed and System.exit(0) ends the JVM, so no half-built
            // instance is returned.
            driver = (Driver)Class.forName(driverClassName).newInstance();        
            reporter.logLine(this, "Loaded driver:" + driverClassName + " URL:" + url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Driver class not found:" + driverClassName + " " + e.toString());
            System.exit(0);
        }
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public String getDateTimeType()
    {
        return dateTimeType;    
    }

    public String getDateTimeTypeName()
    {
        // Returns the same field as getDateTimeType.
        return dateTimeType;
    }

    public String getTimestampType()
    {
        return timestampType;
    }
    public int getTimestampLength()
    {
        return timestampLength;
    }

    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public String getDatabaseName()
    {
        return databaseName;
    }
    public String getSchema()
    {
        return schema;
    }
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public String getBinaryType()
    {
        return binaryType;
    }
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public String getMemoType()
    {
        return memoType;
    }
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public String getTextType()
    {
        return textType;
    }
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public char getDbTypeCode()
    {
        return dbTypeCode;
    }
    public char getDriverCode()
    {
        return driverCode;
    }
    //-------------------------------------------------------------------------
    //-------------------------------------------------------------------------
    public boolean isSsl()
    {
        return sslEnabled;
    }
    public int getMaxTextLength()
    {
        return maxTextLength;
    }
    //-------------------------------------------------------------------------
    // Describe
    //-------------------------------------------------------------------------
    public String describe()
    {
        // DSN shows databaseName, which the ODBC block sets to the data source name.
        return "Driver=" + driverClassName + ", DSN=" + databaseName; 
    }
    //-------------------------------------------------------------------------
    // Close
    //-------------------------------------------------------------------------
    public void close()
    {
        try
        {
            // Only SQLException is swallowed; calling this before a successful connect leaves
            // connection null and the call fails with NullPointerException.
            connection.close();
        }
        catch (SQLException e)
        {
        }
    }

    //-------------------------------------------------------------------------
    // Pause (used during debugging)
    //-------------------------------------------------------------------------
    void pause(String str)
    {
        try
        {
            System.out.println(str);
            // Blocks until a byte arrives on standard input; connect calls this on every failure,
            // so an unattended run waits here.
            System.in.read();
        }
        catch (Exception e) {}
    }
    //-------------------------------------------------------------------------
    // Log the version
    //-------------------------------------------------------------------------
    private void logVersion() throws SQLException
    {
        if (versionNotLogged)
        {
            // Needs an open connection; reads the metadata twice to build the major:minor version.
            reporter.logLine(this, "***==> Version:" + connection.getMetaData().getDriverMajorVersion() + ":" +
                                connection.getMetaData().getDriverMinorVersion());
            versionNotLogged = false;
        }
    }
    //-------------------------------------------------------------------------
    // Connects and returns true if successful
    //-------------------------------------------------------------------------
    public boolean connect(String logMessage)
    {
        try
        {
            // Connect with just the url method
            if (useUrlOnly)
            {
                // Relies on the driver registered by the constructor's class load; the SSL
                // property, the credential branch and the log writer are all skipped on this path.
                this.connection = DriverManager.getConnection(url);
                logVersion();
                return true;
            }
            // Other
            Properties properties = new Properties();
            if (this.sslEnabled)
                properties.put("ssl", "1");
            // A databaseName containing "Oracle", which the ORACLE type sets, selects
            // DriverManager with fixed credentials; the properties built above are not passed on
            // this path.
            if (databaseName.indexOf("Oracle") >= 0)
            {
                connection = 
                    DriverManager.getConnection(url, "system", "manager");
            }
            else
            {
                if (!logFileOpened)
                {
                    // The flag is set before opening, so a file failure is printed once and not
                    // retried on later connects.
                    logFileOpened = true;
                    try
                    {
                        // Sends DriverManager logging for the whole JVM to sqllog_pw.txt in the
                        // working directory.
                        DriverManager.setLogWriter(new PrintWriter(new FileOutputStream("sqllog_pw.txt")));
                        new PrintStream(new FileOutputStream("sqllog_ps.txt"));
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }

                // lastUrl is recorded only on this path, not on the URL-only or ORACLE-name paths.
                lastUrl = url;
                // Calls the driver instance directly rather than through DriverManager; the
                // Properties hold only "ssl" when sslEnabled is set, and otherwise nothing.
                connection =            
                    driver.connect(url, properties);
            }
            // A SQLException from reading driver metadata also lands in the catch below, so
            // connect can report failure and return false even though connection was assigned.
            logVersion();
            return true;
        }
        catch (SQLException e)
        {
            // Message, SQL state and vendor error code are reported as three separate failures
            // before the pause.
            reporter.reportFailure(null, "DB Connection Failed:" + e.getMessage());
            reporter.reportFailure(null, "JDBC State:" + e.getSQLState());
            reporter.reportFailure(null, "DB Error:" + e.getErrorCode());

            // Stop
            pause("stopped..");    
            return false;
        }
    }
    //-------------------------------------------------------------------------
    // Create a datasource
    //-------------------------------------------------------------------------
    public DataSource createDataSource(TestBase test, String dataSourceClass) throws SQLException
    {
        try
        {
            // Create
            DataSource ds = (DataSource)Class.forName(dataSourceClass).newInstance();        
            // Only non-null fields are applied, so anything never supplied is not set on the data
            // source.
            if (this.serverName != null)
                test.setProperty(ds, "ServerName", this.serverName);
            if (this.trustedAuth != null)
                test.setProperty(ds, "TrustedAuthentication", this.trustedAuth);
            if (this.user != null)
                test.setProperty(ds, "User", this.user);
            if (this.password != null)
                test.setProperty(ds, "Password", this.password);
            if (this.databaseNameProperty != null)
                test.setProperty(ds, "DatabaseName", this.databaseNameProperty);

            return ds;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every failure, including class loading and property errors, leaves as SQLException
            // carrying only the original's text, after its stack trace is printed to standard
            // error.
            throw new SQLException(e.toString());
        }
    }

    //---------------------------------------------------------------------
    // Get JNDI Context
    //---------------------------------------------------------------------
    public Context getJndiContext()
    {
        InitialContext context = null;
        String path = "JNDIStore";
        try
        {
            // Ensure directory exists
            File f = new File(path);
            // JNDIStore is created relative to the working directory if absent, because the
            // file-system provider URL below points at it.
            if (!f.exists())
                f.mkdir();
            // The environment passed to InitialContext is the system property table itself, with
            // the factory and provider URL added to it.
            Hashtable env = System.getProperties();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL, "file:" + path + "/");
            context = new InitialContext(env);
        }
        catch (NamingException e)
        {
            // On NamingException the trace is printed and null is returned, so callers must check
            // for null.
            e.printStackTrace();
        }
        return context;
    }
}
