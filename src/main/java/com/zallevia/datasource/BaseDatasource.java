/*
 * Keeps JDBC connection settings in one Properties object and opens connections by calling a
 * connect(Properties, BasePooledConnection) method, through reflection, on a driver class named at
 * construction. The bean-style setters, including setUrl's parsing of host, port and name=value
 * pairs, all go through setProperty, which also opens a log file when the key is "logfile". The
 * driver class and its connect method are resolved on the first getDBConnection call, and each
 * connection uses a new driver instance. getReference turns each setter on the named datasource
 * class that has a matching non-null getter into a JNDI address, so the reference carries the
 * current property values.
 */
package com.zallevia.datasource;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * BaseDatasource holds the properties and methods shared by all JDBC 
 * datasource classes. Connections are opened by calling the driver 
 * class's connect method through reflection.
 */
public class BaseDatasource implements Referenceable, Serializable {

    /**
     * Connection parameters stored as properties and passed to the driver.
     */
    protected Properties properties = new Properties();

    /** 
     * Name of the driver class whose connect method opens connections.
     */
    private String driverClassName;
    
    
    /** 
     * Name of the datasource class stored in the JNDI reference.
     */
    private String dataSourceClassName;

    /**
     * Driver reflection class
     */
    private Class driverClass;

    /**
     * The driver's connect(Properties, BasePooledConnection) method.
     */
    private Method connectMethod;

    /**
     * Guards the log calls in getDBConnection; it is read from Log.isEnabled() only when the
     * driver is first loaded, so a log output configured later is not seen by this instance.
     */
    protected boolean loggingEnabled;
    
    public static final boolean debug = false;

    /**
     * Stores the datasource and driver class names; the driver is loaded
     * on the first connection request.
     */
    protected BaseDatasource(String dataSourceName, String driverName ) {
        // Nothing is loaded here, so a wrong driver name only surfaces as an SQLException on the
        // first connection request.
        driverClassName  = driverName;
        dataSourceClassName = dataSourceName;
    }

    /**
     * Loads the driver class and looks up its connect method.
     */
    private void initDriver() throws SQLException {
        try {
            driverClass = Class.forName(driverClassName);
            // reflection call
            Class[] callParameters = { 
                Properties.class, 
                BasePooledConnection.class 
            };
            // getMethod finds only a public connect taking exactly these two parameter types; if
            // lookup fails, connectMethod stays null and the next connection request runs
            // initDriver again.
            connectMethod = driverClass.getMethod("connect", callParameters); 
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SQLException(ex.toString());
        }
    }

    protected void setPropertyValue(String key, String value) {
        // Null keys or values are dropped silently, so a property cannot be cleared this way and
        // the previous value stays.
        if (key == null || value == null) return;
        properties.setProperty(key, value);
    }

    protected String getPropertyValue(String key) {
        if (key == null) return null;
        return properties.getProperty(key);
    }

    /* 
     * Returns the property as an int, or 0 if it is not set.
     */
    protected int getPropertyValueInt(String key) {
        String value = getPropertyValue(key);
        if (value == null) return 0;
        // Surrounding whitespace is tolerated, but a non-numeric value throws
        // NumberFormatException to the caller.
        return Integer.parseInt(value.trim());
    }
    
    /**
     * Stores the given user and password, then opens a connection 
     * through the driver.
     */
    protected Connection getDBConnection(
        String user, String password, BasePooledConnection pooledConnection) throws SQLException {
        // The credentials are written into the shared properties, so they remain in place for
        // later getConnection() calls made without credentials; a null argument keeps the earlier
        // value.
        if (user != null) properties.put("user", user);
        if (password != null) properties.put("password", password);
        return getDBConnection(pooledConnection); 
    }
    
    
    /**
     * This provides for logging by writing to the log with a datestamp.
     */
    protected void log(Class loggingClass, String logString) {
        if (loggingEnabled) {
            com.zallevia.log.Log.log(loggingClass + " " + logString);
        }
    }
    
    /**
     * Opens a connection by calling the driver's connect method with the
     * current properties.
     */
    protected Connection getDBConnection(BasePooledConnection pooledConnection) throws SQLException {

        //
        // Load the driver class into the object
        //
        if (connectMethod == null) {
            // A null connectMethod is the marker for "driver not loaded yet"; once loaded, this
            // block and the logging refresh are skipped.
            initDriver();
            // check/fix logging enabled state
            loggingEnabled = com.zallevia.log.Log.isEnabled();
        }

        try {
            // The driver class needs a public no-argument constructor, and the same properties
            // object, not a copy, is handed to connect.
            java.lang.Object driver = driverClass.newInstance();

            // reflection call parameters
            Object[] callParameters = { properties, pooledConnection };
            if (loggingEnabled) {
                log(this.getClass(),"Creating java.sql.Connection");
            }

            // reflection call
            return (java.sql.Connection) 
                connectMethod.invoke(driver, callParameters);

        } catch (InvocationTargetException ie) {
            // Unwraps the exception thrown inside the driver's connect so the SQLException carries
            // the driver's own message rather than the reflection wrapper's.
            throw new SQLException(ie.getTargetException().toString());
        } catch (Exception ex) {
            String val = ex.toString();
            if (val == null) {
                throw new SQLException(ex.getClass().toString());
            } else {
                // Instantiation, access and cast failures end here, reported with a "Message:"
                // prefix.
                throw new SQLException("Message:"+val);
            }
        }
    }

    /**
     * Opens a connection over the driver
     */
    public Connection getConnection() throws SQLException {
        // A null pooled connection is passed straight through to the driver's connect.
        return getDBConnection(null);
    }

    /**
     * Opens a connection over the driver
     */
    public Connection getConnection(String user, String password) throws SQLException {
        return getDBConnection(user, password, null);
    }

    public void setProperty(String key, String value) {
        // The "logfile" key also opens the log file before the value is stored; Log keeps only the
        // first file it opens.
        if (key != null && key.equals("logfile")) {
            if (value != null) {
              com.zallevia.log.Log.setLogFile(this, value);
            }
        }
        setPropertyValue( key, value );
    }

    public void setProperties(Properties prop) {
        if (prop == null) return;
        // propertyNames also lists keys from the source's defaults, and each entry goes through
        // setProperty so a "logfile" entry takes effect.
        Enumeration names = prop.propertyNames();
        while (names.hasMoreElements()) {
           String nextKey = (String)names.nextElement();
           if (nextKey == null) continue;
           String value = prop.getProperty(nextKey);
           if (value == null) continue;
           setProperty(nextKey,value);
        }
    }

    //
    // Stores the URL and splits it on '/' and '&': the second token is
    // host[:port], later tokens are name=value pairs.
    //
    public void setUrl(String url) {
        if (url == null) return;
        setProperty("url",url);
        StringTokenizer st = new StringTokenizer(url, "/&",false);
        int cnt = 0;
        while (st.hasMoreTokens()) {
            String tokValue = st.nextToken();
            if (tokValue == null) continue;
            if (cnt > 0) {
                
                String name = null;
                String value = null;
                
                if (cnt == 1) {
                    // host with optional port
                    name = "serverName";
                    int colonPos = tokValue.indexOf(':');
                    if (colonPos >= 0) {
                        try {
                            // A port that does not parse is dropped while the host part is still
                            // stored; the full url property was already saved above.
                            setPortNumber(Integer.parseInt(tokValue.substring(colonPos+1,tokValue.length())));
                        } catch (NumberFormatException nfe) {
                            // keep the host part and ignore a malformed port
                        }
                        value = tokValue.substring(0,colonPos);
                    } else {
                        value = tokValue;
                    }
                } else {
                    int equalPos = tokValue.indexOf('=');
                // Requires at least one character before '=', so tokens like "=x" or "flag" are
                // ignored.
                if (equalPos > 0) {
                    name = tokValue.substring(0,equalPos);
                    value = tokValue.substring(equalPos+1,tokValue.length());
                        }
                }
                
                if (name != null && value != null) {        
                    setProperty(name,value);
                }
            }
            cnt++;
        }
    }

    public String getUrl() {
        return getPropertyValue("url");
    }
      
    //
    // Aliases for the url property
    //
    public void setURL(String url) {
        setUrl( url );
    }

    public String getURL() {
        return getUrl();
    }

    /**
     * Returns the backing connection properties.
     */
    public Properties getProperties() {
          // Returns the live object, so changes made through it affect later connections.
          return properties;
    }

    public void setServerName(String serverName) {
        setProperty("serverName",serverName);
    }

    public String getServerName() {
        return getPropertyValue( "serverName" );
    }

    public void setPortNumber(int portNumber) {
        // Stored as a decimal string; getPortNumber parses it back and gives 0 when unset.
        setProperty("portNumber","" + portNumber);
    }

    public int getPortNumber() {
        String value = getPropertyValue("portNumber");
        if (value == null) return 0;
        return Integer.parseInt(value.trim());
    }
    
    public void setDatabaseName(String databaseName) {
        setProperty( "databaseName",databaseName );
    }
    
    public String getDatabaseName() {
        return getPropertyValue("databaseName");
    }
    
    public void setDatabase( String database ) {
        setDatabaseName( database );
    }

    public String getDatabase() {
        return getDatabaseName();
    }
    
    public void setUser(String user) {
        setProperty("user",user);
    }
    
    public String getUser() {
        return getPropertyValue("user");
    }

    public void setPassword( String password ) {
        setProperty("password",password);
    }

    public String getPassword() {
        return getPropertyValue( "password" );
    }

    public void setDescription(String description) {
        setProperty("description",description);
    }

    public String getDescription() {
        return getPropertyValue("description");
    }

    public void setLoginTimeout(int loginTimeout) {
        setProperty("loginTimeout","" + loginTimeout);
    }

    public int getLoginTimeout() {
        return getPropertyValueInt("loginTimeout");
    }
        
    //
    // Log writer
    // 
    public void setLogWriter( PrintWriter pw ) {
        
        // Log holds a single static writer, so this replaces the writer for every datasource in
        // the JVM.
        com.zallevia.log.Log.setLogWriter(this, pw);

    }

    public PrintWriter getLogWriter() {
        return com.zallevia.log.Log.logWriter;
    }

    //
    // custom logger
    //
    public void setLogfile( String filename ) {
        setProperty("logfile",filename);
        // setProperty has already passed a non-null name to Log.setLogFile; this second call does
        // nothing once a log file is open.
        com.zallevia.log.Log.setLogFile(this, filename);
    }

    public String getLogfile() {
        return getPropertyValue("logfile");
    }
    
    //
    // Pool management properties
    // 
    public void setMaxPoolSize(int maxValue) {
        setProperty("maxPoolSize","" + maxValue);
    }

    public int getMaxPoolSize() {
        return getPropertyValueInt("maxPoolSize");
    }

    public void setMinPoolSize(int minValue) {
        setProperty("minPoolSize","" + minValue);
    }

    public int getMinPoolSize() {
        return getPropertyValueInt("minPoolSize");
    }

    public void setMaxIdleTime(int maxValue) {
        setProperty("maxIdleTime","" + maxValue);
    }

    public int getMaxIdleTime() {
        return getPropertyValueInt("maxIdleTime");
    }

    public void setInitialPoolSize(int initialPoolSize) {
        setProperty("initialPoolSize","" + initialPoolSize);
    }

    public int getInitialPoolSize() {
        return getPropertyValueInt("initialPoolSize");
    }

    public void setPropertyCycle(int value) {
        setProperty("propertyCycle", "" + value);
    }

    public int getPropertyCycle() {
        return getPropertyValueInt("propertyCycle");
    }

    public void setManagementCycleTime(int value) {
        // Stored under the "propertyCycle" key, so both names read and write the same value.
        setPropertyCycle(value);
    }

    public int getManagementCycleTime() {
        return getPropertyCycle();
    }

    public void setConnectionVerifyTable(String tablename) {
        setProperty("connectionVerifyTable", tablename);
    }

    public String getConnectionVerifyTable() {
        return getPropertyValue("connectionVerifyTable");
    }

    //
    // Implement the Referenceable reference method: every property that
    // has a setter and a non-null getter value is added to the reference.
    //
    public Reference getReference() {
        // The reference names the runtime class and names its object factory by string only.
        Reference reference = new Reference(getClass().getName(),
            "com.zallevia.datasource.BaseDataSourceObjectFactory",
            null);
      
        reference.add(
            new StringRefAddr("class",this.dataSourceClassName));
       
        java.lang.reflect.Method[] methods = null;
        Class referenceable = null;
        try {
            // Setters are listed from the class named at construction, not from the runtime class;
            // if that class cannot be found no reference is returned.
            referenceable = Class.forName(this.dataSourceClassName);
        } catch (ClassNotFoundException cfe) {
            cfe.printStackTrace();
            return null;
        }
        methods = referenceable.getMethods();
      
        for (int i=0;i < methods.length; i++) {
            String methodName = methods[i].getName();
            if (methodName.startsWith("set")) {
                // Example: setServerName gives "ServerName" and looks for getServerName. Because
                // int getters return 0 when unset, entries such as "PortNumber"="0" are always
                // added.
                String fieldName = methodName.substring(3,methodName.length());
                methodName = "get" +fieldName;
                Method getterMethod = null;
                
                //
                // Search all methods for correct getter method
                //
                for (int j=0; j < methods.length; j++) {
                    // Matches by name only, taking the first method with that name.
                    if (methods[j].getName().equals(methodName)) {
                        getterMethod = methods[j];
                        break;
                    }
                }
                if (getterMethod != null) {
                    try {
                        // Invoked with no arguments; a getter that throws or cannot be accessed is
                        // printed and its entry is left out, while the loop continues.
                        Object getterReturn = getterMethod.invoke(this);
                        if (getterReturn != null) {
                            reference.add(
                                new StringRefAddr(
                                    fieldName,getterReturn.toString()
                                )
                            );
                        }
                    } catch (InvocationTargetException ite) {
                        System.out.println("InvocationTargetException Method:"+getterMethod.toString());
                        ite.getTargetException().printStackTrace();
                    } catch (java.lang.IllegalAccessException iae) {
                        System.out.println("IllegalAccessException Method:"+getterMethod.toString());
                        iae.printStackTrace();
                    }
                }
            }
        }
        return reference;
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        // Logging goes through com.zallevia.log.Log, not java.util.logging.
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger not supported");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; no inner object is delegated to.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
