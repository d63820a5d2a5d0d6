/*
 * Exercises a JDBC driver against a SQL database through independent static scenarios: an XA
 * two-phase transaction, stored procedure calls, prepared queries and updates, batches, character
 * and binary streams, metadata lookups, pooled data sources and JNDI setup. main builds one
 * instance and runs only runConnectionLoop, which loads the driver class by name, builds a URL,
 * and opens and closes the shared static connection. The static driver and connection fields are
 * the only shared state, and the scenarios without a Connection parameter read that static
 * connection, so it must be open when they are called. Several scenarios drop and recreate their
 * own table first and ignore the drop error, so they can be rerun.
 */
import com.zallevia.jsql.JSQLPoolingDataSource;
import com.zallevia.jsql.JSQLXADataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

public class JdbcTestSuite {

	/**
	 * Set by runConnectionLoop from the class loaded by name; connections there are opened through
	 * it with driver.connect.
	 */
	static Driver driver;
	/**
	 * Shared connection used by the scenarios that take no Connection argument; runConnectionLoop
	 * reassigns and closes it on each pass, and cancelStatements also closes it.
	 */
	static Connection connection;

	public JdbcTestSuite() {
		super();
	}

	/**
	 * Drives one branch through start, work, end, prepare and commit in that order; end must
	 * follow the work, and commit is only issued when prepare votes XA_OK, otherwise the method
	 * goes straight to closing the physical connection.
	 */
	public static void runXaTransaction() throws javax.transaction.xa.XAException, java.sql.SQLException {
			
		JSQLXADataSource ds = new JSQLXADataSource();
		ds.setServerName( "localhost" );
		ds.setProperty( "logfile" , "xaLogFile.txt" );
		
		XAConnection xaCon = ds.getXAConnection( "sa", "" );
		XAResource xaResource = xaCon.getXAResource();
		// The same id is passed to every XA call below, so all of them act on one branch.
		XidImpl xid = new XidImpl();


		System.out.print("XA transaction start..");
		xaResource.start( xid , javax.transaction.xa.XAResource.TMNOFLAGS );
		System.out.println("Done");

		System.out.print("Transaction work starting..");
		// Work on this logical connection happens between start and end, so it belongs to the
		// branch rather than being committed on its own.
		Connection connection = xaCon.getConnection();
		
		Statement stmt = connection.createStatement();
		
		try {
		    // The drop fails when the table does not exist yet; the empty catch lets the create
		    // below run either way.
		    stmt.executeUpdate( "DROP TABLE " + "XA_TEST"  );
		}
		catch (SQLException ex) {}
		
		stmt.executeUpdate( "CREATE TABLE " + "XA_TEST"  + " (COL1 INT)"  );
		stmt.executeUpdate( "INSERT INTO " + "XA_TEST"  + " (COL1) VALUES (1)" );
		
		
		// Closing the logical handle does not end the branch or the physical connection; end and
		// xaCon.close do that below.
		connection.close();
		System.out.println("App close Done");		
		
		System.out.print("Transaction end..");
		xaResource.end( xid , javax.transaction.xa.XAResource.TMSUCCESS ); 
		System.out.println("Done");
		
		System.out.print("Transaction prepare..");
		int prep = xaResource.prepare( xid );
		if ( prep == javax.transaction.xa.XAResource.XA_OK ) {
			System.out.println("Done");
			System.out.print("Transaction commit..");
			// false asks for a two-phase commit, matching the prepare call above.
			xaResource.commit( xid , false);
			System.out.println("Done");
		}
		
		System.out.print("XA Physical connection close..");
		xaCon.close();
		System.out.println("Done");
				
	}

	public static void callStoredProcedure( Connection conn) throws SQLException {
		
		System.out.println("start call..");

		// Parameters are bound by name rather than position, so the names must match the
		// procedure's declared parameters; nothing the call returns is read.
		CallableStatement cstmt = conn.prepareCall( "{call testproc (?,?)}");
		cstmt.setInt( "@P1", 11 );
		cstmt.setInt( "@P2", 23 );
		cstmt.execute();
	}

	public static void queryRows( Connection conn) throws SQLException {

		// The SQL text sends a session SET option ahead of the SELECT in one statement; the cursor
		// is scroll-insensitive and read-only although the loop only moves forward.
		PreparedStatement pstmt = conn.prepareStatement( "SET CONCAT_NULL_YIELDS_NULL ON " +
												"SELECT * FROM " + "TEST" + " WHERE " + "COL1" +" > ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		// Binding 0 selects the rows whose COL1 is greater than 0, and the first column of each is
		// printed.
		pstmt.setInt( 1,  0  );
		
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			System.out.println(rs.getString(1));
		}
	}

	public static void insertTestRows( Connection conn ) throws SQLException {
		// Without a column list the values must match every column of the table in order.
		conn.createStatement().executeUpdate( "INSERT INTO KONTO_RATEN VALUES('1','1',5,10,20010901,true,300.0,3,false,'1',1)" );
		conn.createStatement().executeUpdate( "INSERT INTO KONTO_RATEN VALUES('1','1',3,10,20010301,false,300.0,3,false,'1',1)" );

		conn.createStatement().executeUpdate("INSERT INTO TEST VALUES (false,True, ' false ', FALSE, true)");
	}

	/**
	 * Writes one input twice per row, once as a BigDecimal and once as text, then prints both
	 * columns of every row so the stored forms can be compared.
	 */
	public static void updateEnteredValues( Connection conn ) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(
		"UPDATE EnteredValueTest " +
		"SET enteredvalue = ?, enteredtext = ? " +
		"WHERE row=?" );
		
		String enteredValue = null;
		String enteredText = null;
		
		enteredValue = "6";
		enteredText = "5.412";

		// Pass 0 writes row 0 with 6 and "6"; pass 1 writes row 1 with 5.412 and "5.412". If a row
		// number does not exist the update simply changes nothing.
		for (int i = 0; i < 2; i++ ) {
			BigDecimal dec = null;
			if ( i == 0 ) {
				dec = new BigDecimal( enteredValue );
			} else {
				dec = new BigDecimal( enteredText );
			}
			System.out.println(dec);
			pstmt.setBigDecimal( 1 , dec );
			pstmt.setString( 2, i == 0 ? enteredValue : enteredText );
			pstmt.setInt( 3, i );
			pstmt.executeUpdate(); 
		}
		pstmt.close();
	
		String stmtString = "select enteredvalue, enteredtext " +
							" from EnteredValueTest";
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery( stmtString );
		while(rs.next()) {
			String value = rs.getString("enteredvalue");
			String text = rs.getString("enteredtext");
			
			System.out.println( "Value:" + value + " text:" + text );
		}
		rs.close();
	}

	public static void callProcedureWithResults(java.sql.Connection conn) throws SQLException {

		System.out.println("start call..");

		CallableStatement cstmt = conn.prepareCall( "{call sample_proc (?,?,?,?,?,?)}", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY );

		// execute returns true when the first result is a ResultSet, in which case getUpdateCount
		// then gives -1.
		boolean res = cstmt.execute();
		System.out.println("Rs1:" + res);
		
		int cnt = cstmt.getUpdateCount();
		System.out.println("Upd:" + cnt);
		// getMoreResults closes any current ResultSet and returns true only if the next result is
		// a ResultSet.
		res = cstmt.getMoreResults();
		
		System.out.println("Rs2:" + res);

	}

	public static void checkSelectForUpdate( Connection conn ) throws java.sql.SQLException {
		
		DatabaseMetaData meta = conn.getMetaData();
		
		// Only the metadata flag is printed; the FOR UPDATE query below runs whether or not
		// support is reported.
		System.out.println("Support:" + meta.supportsSelectForUpdate());
		
		String stmt = "SELECT VALUE FROM HIGH_KEY WHERE NAME = ? ";
		stmt += " FOR UPDATE";
		PreparedStatement pstmt = conn.prepareStatement( stmt );
		pstmt.setString( 1, "NAME1" );
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			
			System.out.println( rs.getString( 1 ) );
			
		}
		
	}

	/**
	 * Recreates a two-column table, stores a java.sql.Date beside its toString text, then prints
	 * the value read back next to that text so the round trip can be compared.
	 */
	public static void storeDates(Connection conn) throws SQLException {

		PreparedStatement pstmt = conn.prepareStatement( "drop table aftest" );
		try {
			pstmt.executeUpdate();
		} catch ( SQLException eu ) { }
		
		conn.prepareStatement( "create table aftest(col1 datetime, col2 char(32))" ).executeUpdate();
		
		// The Calendar starts at the current instant in the default zone; MONTH is zero-based, so
		// 0 means January, and the year is set inside the loop.
		Calendar defCal = Calendar.getInstance();
		defCal.set( Calendar.MONTH, 0 );
		defCal.set( Calendar.DAY_OF_MONTH,  1 );
		defCal.set( Calendar.HOUR, 0 );
		defCal.set( Calendar.MINUTE, 0 );
		defCal.set( Calendar.SECOND, 0 );
		defCal.set( Calendar.MILLISECOND, 0 );
		
		for ( int i = 1752; i >= 1752; i-- ) {
			defCal.set( Calendar.YEAR, i );
			// The Date is built from the Calendar's millisecond instant, so what is stored depends
			// on the default time zone.
			Date date = new Date( defCal.getTime().getTime() );

			pstmt = conn.prepareStatement( "insert into aftest values(?, ?)" );
			pstmt.setDate( 1, date );
			pstmt.setString( 2, date.toString() );
			pstmt.execute();
			
			pstmt = conn.prepareStatement( "delete aftest" );
			
		}
		pstmt = conn.prepareStatement( "select col1,col2 from aftest" );
		ResultSet rs = pstmt.executeQuery();
		while( rs.next() ) {
			System.out.println( "Read:" + rs.getDate( 1 ) + " Store:" + rs.getString( 2 ) );
		}
		
	}

	public static void doNothing(Connection conn) throws SQLException {
	}

	/**
	 * Blocks on standard input first, then calls a driver method by reflection with a null String
	 * argument and prints its Boolean result.
	 */
	public static void verifyConnection(Connection c ) throws SQLException {
		
		pauseWithMessage("here");

		try {
			// The driver-specific method is looked up and invoked reflectively
			boolean x = ((Boolean)c.getClass()
				.getMethod("connectionVerifyMethod",new Class[]{ String.class })
					.invoke(c, new Object[]{null})).booleanValue();
			System.out.println(x);
		} catch(Exception e) {
			// Any reflective failure, such as a missing method or an exception thrown inside it,
			// is rethrown as an SQLException whose message is the original exception's toString.
			throw new SQLException("" + e.toString());
		}
				
	}

	/**
	 * Leaves auto-commit off, prints product name and version, then inserts and commits one
	 * profile row; an SQLException is only printed as code and state, so callers never see it.
	 */
	private static void insertProfile(Connection conn) throws SQLException {
		try {
			conn.setAutoCommit( false );
			System.out.println("Database name: " +conn.getMetaData().getDatabaseProductName() );
			System.out.println("Database version: " +conn.getMetaData().getDatabaseProductVersion() );
			System.out.println("XOpen: 1");
			System.out.println("SQL99: 2");
			PreparedStatement pstmt = conn.prepareStatement( "insert into profile(id, name, DomainName) values(?, ?, ?)" );
			// The id is the current time in milliseconds, so two calls in the same millisecond
			// produce the same id.
			pstmt.setLong( 1, System.currentTimeMillis() );
			pstmt.setString( 2, "Admin2" );
			pstmt.setString( 3, "DOMAIN1" );
			pstmt.executeUpdate();
			conn.commit();
		} catch ( SQLException sqe ) {
			System.out.println( "code:" + sqe.getErrorCode() );
			System.out.println( "State:" + sqe.getSQLState() );
		}
				
	}

	private static void setupJndiFileContext( String fileContextRootDir ) {
		File dir = new File( fileContextRootDir );
		if ( !dir.exists() ) {
			dir.mkdir();
		}
			
		// System.getProperties returns the live property set, so these puts change JVM-wide
		// properties that any later InitialContext also reads.
		Hashtable env = System.getProperties();
		
		env.put( javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory" );
		env.put( javax.naming.Context.PROVIDER_URL, "file:" + fileContextRootDir + "/" ); 

	}

	/**
	 * Uses the shared static connection; the six ASCII bytes are sent as a stream whose declared
	 * length equals the byte count.
	 */
	public static void insertAsciiStream() throws java.sql.SQLException {
		
		PreparedStatement pstmt = connection.prepareStatement(
		"INSERT INTO BPW_ReqActivityLog (LogID, CustomerID,ReqType, LogDate,Content) VALUES (1,1,1,'2002-01-02',?)" 
		);
		
		byte[] bytes = "ABCDEF".getBytes();
		pstmt.setAsciiStream( 1, new ByteArrayInputStream( bytes ), bytes.length );
		int upd = pstmt.executeUpdate();
		System.out.println("updatecount=" + upd );

	}

	public static void printPrimaryKeys() throws java.sql.SQLException {
		DatabaseMetaData md = connection.getMetaData();
		
		// Null catalog and schema drop those from the search, so the keys of a table named
		// Companies in any schema are listed.
		ResultSet rs = md.getPrimaryKeys( null, null, "Companies" );
		while ( rs.next() ) {
			System.out.println( rs.getString( "COLUMN_NAME" ) );
		}
	}

	/**
	 * Nine passes each take a connection from a new pooling data source and insert the loop index
	 * as a float.
	 */
	public static void runPooledConnections( Connection conn ) throws java.sql.SQLException{
		
		JSQLPoolingDataSource ds = new JSQLPoolingDataSource();
		ds.setServerName( "dbhost.example" );
		ds.setTrustedAuthentication( "true" );
		ds.setProperty( "logfile" , "TestLogFile.txt" );
		for ( int i = 0; i < 9; i++ ) {
			// Odd passes turn auto-commit off; pass 1 is rolled back and passes 3, 5 and 7 are
			// committed, while even passes commit each insert on their own.
			boolean transactOn = i % 2 == 1 ? true : false;
			Connection conn1 = ds.getConnection();
			if ( transactOn ) {
				conn1.setAutoCommit( false );
			}
			PreparedStatement pstmt = conn1.prepareStatement( "INSERT INTO TEST VALUES (?)" );
			pstmt.setFloat( 1, i );
			pstmt.executeUpdate();
			if ( transactOn ) {
				if ( i == 1 ) {
					conn1.rollback();
				} else {
					conn1.commit();
				}
			}
			conn1.close();
		}
	}

	/**
	 * Each of 1000 rounds reads two rows on one statement, cancels it, then runs the same query on
	 * a second statement of the same connection. The shared connection is closed at the end.
	 */
	public static void cancelStatements() throws java.sql.SQLException{
		
		Statement stmt0 =  connection.createStatement();
		Statement stmt1 =  connection.createStatement();
		for ( int i = 0; i < 1000; i++ ) {
			
			String sql = "SELECT * FROM TEST";
			ResultSet rs0 = stmt0.executeQuery( sql );
			for ( int c = 0; c < 2; c++ ) {
				// The result of next is not checked, so a table with fewer than two rows does not
				// stop the loop.
				rs0.next();	
			}
			stmt0.cancel();

			ResultSet rs1 = stmt1.executeQuery( sql );
			for ( int c = 0; c < 2; c++ ) {
				rs1.next();	
			}
		}
		connection.close();
	}

	/**
	 * Recreates the log table and inserts one row whose text column holds 10000 'A' characters;
	 * SQL errors are printed instead of thrown.
	 */
	public static void insertLargeString() throws java.sql.SQLException {
		try {
			Statement stmt = connection.createStatement();
			try {
				stmt.execute("DROP TABLE BPW_ReqActivityLog");
			} catch ( SQLException sqle ) { }
			stmt.executeUpdate("create table BPW_ReqActivityLog" +
			" (LogId int, CustomerID int, ReqType int, LogDate datetime, Content text)");

			PreparedStatement pstmt = connection.prepareStatement(
			"INSERT INTO BPW_ReqActivityLog (LogID, CustomerID,ReqType, LogDate,Content) VALUES (?,?,?,?,?)"
			);
			
			pstmt.setInt(1,1);
			pstmt.setInt(2,1);
			int size = 10000;
			pstmt.setInt(3,size); // request type
			pstmt.setDate(4, new java.sql.Date( System.currentTimeMillis() ) );

			StringBuffer sbuf = new StringBuffer();
			for ( int i = 0; i < size; i++ ) {
				sbuf.append( 'A' );
			}
			pstmt.setString(5, new String( sbuf ) );
			
			int upd = pstmt.executeUpdate();
			System.out.println("updatecount=" + upd );
		} catch ( SQLException sql ) {
			sql.printStackTrace();
		}
	}

	/**
	 * Prints the Java class and value that getObject returns for column 2 of each TEST row; the
	 * inner loop runs once per row.
	 */
	public static void printObjects() throws java.sql.SQLException {
		try {
			ResultSet rs = connection.createStatement().executeQuery( "select * FROM TEST" );
			while ( rs.next() ) {
				for ( int i = 1; i <= 1; i++ ) {
					Object obj = rs.getObject( 2 );
					System.out.println( obj.getClass() + " " + obj.toString() );
				}
			}
		} catch ( SQLException sqe ) {
			System.out.println( "STATE=" + sqe.getSQLState() + " " + sqe.getErrorCode() );
			sqe.printStackTrace();
		}
	}

	/**
	 * Recreates the table, turns auto-commit off on the shared connection and runs one update.
	 */
	public static void updateTransactionStatus() throws java.sql.SQLException {
		Statement stmt = connection.createStatement();
		try {
			stmt.executeUpdate( "DROP TABLE W_Syn_Transaction" );
		} catch ( SQLException sqe ) { }
		stmt.executeUpdate( "CREATE TABLE W_Syn_Transaction (DATA_DOMAIN_ID VARCHAR(50) NOT NULL ,TRAN_ID VARCHAR(50) NOT NULL ,INFO varchar(100) NULL ,STS_CD int NOT NULL ,CRTE_PERS_ID VARCHAR(50) NOT NULL ,CRTE_DTTM datetime NOT NULL ,UPDT_PERS_ID VARCHAR(50) NOT NULL ,UPDT_DTTM datetime NOT NULL ,UPDT_SEQ_NUM int NULL)" );
		connection.setAutoCommit( false );
		Timestamp now = new Timestamp( new java.util.Date().getTime() );
		// CallableStatement extends PreparedStatement, so the setters below apply to this plain
		// UPDATE.
		PreparedStatement pstmt = connection.prepareCall(
		"UPDATE W_SYN_TRANSACTION SET STS_CD = ?, INFO = ?,  UPDT_PERS_ID = ?, UPDT_DTTM = ?, UPDT_SEQ_NUM = UPDT_SEQ_NUM+1  WHERE DATA_DOMAIN_ID = ? AND TRAN_ID = ? "
		);
		// idx advances after each bind, so the six values fill placeholders 1 to 6 in the order
		// they appear in the SQL.
		int idx = 1;
		pstmt.setInt( idx++, 0 );
		pstmt.setString( idx++, "a" );
		pstmt.setString( idx++, "a" );
		pstmt.setTimestamp( idx++, now );
		pstmt.setString( idx++, "a" );
		pstmt.setString( idx++, "a" );
		pstmt.executeUpdate();
		System.out.println( "Done" );
	}

	private static void printProcedureTypes( Connection connection ) throws SQLException {
		DatabaseMetaData meta = connection.getMetaData();
		// Lists procedures in the connection's current catalog with no schema or name filter,
		// printing each PROCEDURE_TYPE code as a string.
		ResultSet res = meta.getProcedures( connection.getCatalog(), null, null );
		while ( res.next() ) {
				System.out.println( res.getString( "PROCEDURE_TYPE" ) );
		}
	}

	/**
	 * Every row is fetched even when printFile is false; the flag only controls output.
	 */
	private static void printSysFiles( boolean printFile ) throws SQLException {
		ResultSet res = connection.createStatement().executeQuery("SELECT * FROM SYSFILES");

		while ( res.next() ) {
			if  ( printFile ) {
				System.out.println( res.getString( "name" ) );
			};
		}
	}

	/**
	 * Puts file-system JNDI settings into the system properties, creates an InitialContext from
	 * them, then configures a pooling data source with an initial pool size of 5 and opens one
	 * connection before waiting for input.
	 */
	public static void jndiPoolDataSource() throws SQLException {
		
		Hashtable env = System.getProperties();

		env.put( javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory" );
		env.put( javax.naming.Context.PROVIDER_URL, "file:testJNDI/" ); 
		
		javax.naming.Context ctx = null;
		try {
			// Only NamingException is caught here; SQL failures from the data source reach the
			// caller.
			ctx = new InitialContext( env );
			javax.sql.DataSource dataSource = null;
			JSQLPoolingDataSource jsqlDS = new JSQLPoolingDataSource();
			jsqlDS.setUser( "testuser" );
			jsqlDS.setPassword( "<password>" );

			jsqlDS.setURL( "jdbc:JSQLConnect://localhost/database=master" );
			jsqlDS.setInitialPoolSize( 5 );
			jsqlDS.setProperty( "logfile", "c:\\temp\\jsql.log" );
			dataSource = jsqlDS;
			dataSource.getConnection();
			
			pauseWithMessage("here");
 			
		} catch (NamingException ne )
		{
		ne.printStackTrace();

		}
	}

	public static void createTrigger(Connection connection) throws SQLException {
		
		PreparedStatement pstmt = connection.prepareStatement( 
		"CREATE TRIGGER TEST_TRIG2 ON DBO.TEST FOR INSERT AS BEGIN INSERT INTO TEST1 VALUES (1);" +
		"INSERT INTO TEST1 VALUES (2) END");
		pstmt.executeUpdate();
	}

	/**
	 * Queues three parameter sets on one prepared statement; executeBatch sends them together, and
	 * its per-row update counts are not read.
	 */
	public static void batchInsert(Connection connection) throws SQLException {
		
		Statement stmt = connection.createStatement();
		try {
			stmt.executeUpdate( "DROP TABLE SIMPLE_TEST" );
		} catch ( SQLException sqe ) { }
		stmt.executeUpdate( "CREATE TABLE SIMPLE_TEST (Col1 int, col2 char(3))" );
		
		PreparedStatement pstmt = connection.prepareStatement( "INSERT INTO SIMPLE_TEST (COL1, COL2) VALUES (?,?)" );
		
		pstmt.setInt(  1, 1 );
		pstmt.setString( 2, "aaa" );
		pstmt.addBatch();
		pstmt.setInt(  1, 2 );
		pstmt.setString( 2, "bbbcc" );
		pstmt.addBatch();
		pstmt.setInt(  1, 3 );
		pstmt.setString( 2, "ccc" );
		pstmt.addBatch();
		pstmt.executeBatch();


	}

	/**
	 * Copies column 2 of the first row of test into col1 of the test1 row whose col0 is 1.
	 */
	public static void copyBinaryStream(Connection connection) throws SQLException {
		
		int size = 0;
		
		Statement stmt = connection.createStatement();

		String sql = "select col0, col1 from test";

		String updSql = "update test1 set col1 = ? where col0=1";

		boolean res = stmt.execute( sql );
		
		ResultSet rs = stmt.getResultSet();
		
		rs.getMetaData();
		
		// Only the first row is copied; an empty result does nothing.
		if ( rs.next() ) {
			InputStream instr = rs.getBinaryStream( 2 );
			try {
				// available() may count only part of the value, so read it all and copy that
				byte[] data = instr.readAllBytes();
				size = data.length;
				instr = new ByteArrayInputStream( data );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
			}
			System.out.println( size );
			
			PreparedStatement pstmt = connection.prepareStatement( updSql );
			
			// If reading failed, size stays 0 and instr is still the original stream, so a length
			// of 0 is declared.
			pstmt.setBinaryStream( 1, instr, size );
			pstmt.executeUpdate();
			
		}
		
	}

	/**
	 * Recreates a table with a VARCHAR(5390) column and inserts 5357 'B' characters through an
	 * ASCII stream.
	 */
	public static void asciiStreamLargeVarchar(Connection connection) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			stmt.executeUpdate( "DROP TABLE SIMPLE_TEST" );
		} catch ( SQLException sqe ) { }
		stmt.executeUpdate( "CREATE TABLE SIMPLE_TEST (Col1 VARCHAR(5390))" );
		
		PreparedStatement pstmt = connection.prepareStatement( 
			"INSERT INTO SIMPLE_TEST (COL1) VALUES (?)" );

			StringBuffer sbuf = new StringBuffer();
			for ( int i = 0; i < 5357; i++ ) {
				sbuf.append( 'B' );
			}
			String str = new String( sbuf );
			// The declared length is the character count, which equals the byte count because each
			// 'B' encodes as one byte in ASCII-compatible charsets.
			pstmt.setAsciiStream( 1, new ByteArrayInputStream( str.getBytes() ), str.length() );
			pstmt.executeUpdate();

	}

	/**
	 * Loads the driver class by name, builds a URL for it, then opens and closes the shared static
	 * connection loopCount times.
	 */
	public void runConnectionLoop() throws javax.transaction.xa.XAException, SQLException {
		
		String server = "127.0.0.1";
		String driverName = null;
		String jdbcUrl = null;

		try {
			driverName  = "com.zallevia.jsql.JSQLDriver";
			

			driverName = "com.zallevia.jsql.JSQLDriver";
			driver = (Driver) Class.forName( driverName ).newInstance();

			System.out.println("=============> Driver is:" + driverName );

			// Each branch checks for a substring at a position after 0; with the name set above
			// only the last branch matches, giving server plus /user=sa/booleanLiterals=true. If
			// none matched, jdbcUrl stays null.
			if ( driverName.indexOf( "microsoft" ) > 0 ) {
				jdbcUrl = "jdbc:microsoft:sqlserver://" + server + ":1433;user=sa;password=";
			}

			if ( driverName.indexOf( "ddtek" ) > 0 ) {
				jdbcUrl = "jdbc:datadirect:sqlserver://" + server + ";User=testuser;Password=<password>";
				
				
			}

			if ( driverName.indexOf( "inet" ) > 0 ) {
				// Inet Driver
				jdbcUrl = "jdbc:inetdae7:" + server;
				jdbcUrl += "?database=master";
				jdbcUrl += "&user=german&password=<password>";
			}

			if ( driverName.indexOf( "jsql" ) > 0 ) {
				jdbcUrl = "jdbc:JSQLConnect://" + server;
				jdbcUrl += "/user=sa";
				jdbcUrl += "/booleanLiterals=true";
			}

			System.out.println( jdbcUrl );
		} catch (Exception e)	{
			e.printStackTrace();
			// A failure loading the driver ends the JVM with status 1, so the loop never runs
			// without a driver.
			System.exit(1);
		}
		
		int loopCount = 1;
		for( int i = 0; i < loopCount; i = i + 1 ) {
		
			Properties properties = new Properties();				

			// No extra properties are passed, so only the URL carries settings.
			connection = driver.connect( jdbcUrl, properties );
				
			int goalCnt = 1;

			if ( i % 1 == 0 ) {
				System.out.println( "Loop:" + i );
				int goalCnt1 = 1;
			}
			
			connection.close();
			
		}
		System.out.println( "----FINISHED---" );
	}

	/**
	 * Prints the message and blocks until a byte can be read from standard input; read errors are
	 * ignored.
	 */
	public static void pauseWithMessage(String msg) {
		try {
			System.out.println(msg);
			System.in.read();
		} catch(Exception e) {
		}
	}

	/**
	 * SQL failures are reported with error code, SQLState and message; XA failures only get a
	 * stack trace.
	 */
	public static void main(String args[]) {
		try {
			JdbcTestSuite runTest = new JdbcTestSuite();
			runTest.runConnectionLoop();
		} catch ( SQLException sqe ) {

			System.out.println("Code:" + sqe.getErrorCode());
			System.out.println("State:" + sqe.getSQLState());
			System.out.println("Text:" + sqe.getMessage());
			sqe.printStackTrace();
		
		} catch( XAException xae) { 
			
			xae.printStackTrace();
			
		}
		
	}
}
