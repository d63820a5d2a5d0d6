/*
 * Runs a list of JDBC test cases against a database and exits with status 1 when the logger has
 * recorded errors. runTests parses key=value arguments and builds one DbConnection per host. It
 * probes the driver major version into the static jdbc3 flag, then builds the test list, whose
 * contents depend on automated, jdbc3 and skipUnsupported. Each test that applies to the
 * connection and matches the testClass filter gets a fresh connect, runs timed, and is followed by
 * closing the connection. The static vectors and logger are shared state, and log must be set
 * before checkJdbcVersion or any test runs.
 */
import java.sql.SQLException;
import java.util.Vector;

public class JdbcTestRunner 
{
	/**
	 * Rebuilt for every connection context; its TestBase entries run in insertion order.
	 */
	static Vector tests;
	/**
	 * Rebuilt for each test type and seeded from the current value of the host variable.
	 */
	static Vector hosts;
	/**
	 * Only "regular" is added, so the outer loop runs once; the type name goes to the host/port
	 * DbConnection constructor.
	 */
	static Vector testTypes;
	/**
	 * Holds the DbConnection objects for the current host; only the first one is probed for the
	 * JDBC version.
	 */
	static Vector contexts;
	/**
	 * Created in runTests and shared by every test and by checkJdbcVersion.
	 */
	static TestLogger log;
	/**
	 * When true, the tests guarded by it are left out of the automated list; this class never
	 * changes it from false.
	 */
	public static boolean skipUnsupported=false;
	/**
	 * Set by checkJdbcVersion, true only when the driver major version is 3. It is read while
	 * building the test list and passed to printSummary.
	 */
	public static boolean jdbc3;
	/**
	 * Determine if current driver supports JDBC_3.0
	 */
	void checkJdbcVersion(DbConnection cx, String host)
	{
		// Reset first, so a failed connect or metadata call leaves the flag false; the exception
		// is only printed.
		jdbc3 = false;
		try
		{
			cx.connect(host);
			if ( cx.connection.getMetaData().getDriverMajorVersion() == 3)
					jdbc3 = true;
			log.logLine(this, "Using JDBC_3:"+jdbc3);
			// The probe connection is closed here, and each test later connects again on its own.
			cx.connection.close();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}
	/**
	 * Main program
	 */
	public static void main(String args[])
	{
		// An SQLException escaping runTests prints its trace and exits with status 99, distinct
		// from the status 1 used for logged errors.
		JdbcTestRunner runner = new JdbcTestRunner();

		try {runner.runTests(args);	}
		catch (SQLException e)
		{ e.printStackTrace(); System.exit(99);}
	}
	/**
	 * Run a battery of sql tests against  1 or more databases
	 * @param args
	 * @throws SQLException
	 */
	public void runTests(String args[]) throws SQLException
	{
		// Default host and the only entry placed in the hosts list.
		String host="127.0.0.1";
		
		String databaseType=null;
		String driverClass=null;
		String driverUrl=null;
		String dataSourceName=null;
		String datasourceParams=null;
		String testClass=null;
		boolean fromIDE=false;
		boolean automated=false;
		
		// Each argument is matched by its prefix, and its value is everything after the first '=';
		// for example, driverClass=a.B gives "a.B". An argument with no '=' has eqIndex -1, so
		// substring(0) makes the value the whole argument.
		for (int j=0;j<args.length;j++)
		{
			int eqIndex = args[j].indexOf('=');
			
			// Datasource parameters may hold credentials, so their value is not printed
			if (args[j].startsWith("datasourceParams") )
				System.out.println("Param:datasourceParams=****");
			else
				System.out.println("Param:"+args[j]);
			if (args[j].startsWith("databaseType") ) 
				databaseType= args[j].substring( eqIndex+1, args[j].length() );
			if (args[j].startsWith("driverClass") ) 
							driverClass= args[j].substring( eqIndex+1, args[j].length() );
			if (args[j].startsWith("driverURL") ) 
 											driverUrl= args[j].substring( eqIndex+1, args[j].length() );
			if (args[j].startsWith("datasourceParams") ) 
  										datasourceParams= args[j].substring( eqIndex+1, args[j].length() );
			// automatedTests and fromIDE take effect only when the value is exactly "true"; any
			// other value leaves them false.
			if (args[j].startsWith("automatedTests")
			&&  args[j].substring( eqIndex+1, args[j].length() ).equals("true") )
				automated = true;
			if (args[j].startsWith("testClass") ) 
				testClass= args[j].substring( eqIndex+1, args[j].length() );
			if (args[j].startsWith("fromIDE") ) 
				{
					if ( args[j].substring( eqIndex+1, args[j].length() ).equals("true") )
						fromIDE = true;
				}
		}
		// Override settings when run from the IDE
		if (fromIDE)
		{
			// The IDE path forces manual mode and replaces any driver class, type, URL and
			// datasource parameters given on the command line.
			automated=false;
			driverClass="com.zallevia.jdbc.secure.Driver";
			databaseType="MySQL";
			driverUrl="jdbc:JSecureConnect://localhost/protocol=raw/databaseName=MySQLPool";
			
			// Connection pool datasource  parameters
			datasourceParams="dataSourceName=com.zallevia.jsql.JSQLDataSource," +
			"connPoolDataSourceName=com.zallevia.jsql.JSQLConnectionPoolDataSource," +
			"poolingDataSourceName=com.zallevia.jsql.JSQLPoolingDataSource," +
			"xaDataSourceName=com.zallevia.jsql.JSQLXADataSource," +
			"serverName=dbhost.example," +
			"databaseName=master," + 
			"user=USERNAME," +
			"password=PASSWORD";
			
			
		}
		// The logger must exist before the loops below, because checkJdbcVersion and every test
		// write to it.
		log = new TestLogger();
		// Run select set of tests on multiple hosts and options
		testTypes = new Vector();
		testTypes.addElement("regular");

		
		
		for ( int count=0; count<testTypes.size(); count++ )
		{
			String testType = (String)testTypes.elementAt(count);
			// Hosts to run on
					hosts = new Vector();
					hosts.addElement(host);
					if (!automated )
					{
						String extraHost = "dbhost.example";
					}
			for ( int hostCount=0; hostCount<hosts.size(); hostCount++)
				{
					// host is reassigned to the current entry, and this value is what
					// checkJdbcVersion and cx.connect receive.
					host = (String)hosts.elementAt(hostCount);
					log.logLine(this, "======Running tests on host:"+host);
					
					// Port for sql instance
					int port=2000;
							contexts = new Vector();
							// Create connection objects
							if (driverClass!=null)
								{
								// When a driver class is given, the connection is built from type,
								// class, URL and datasource parameters. Otherwise a host/port
								// connection of type SQLServer is built using the current testType
								// and skipUnsupported.
								contexts.addElement(new DbConnection( databaseType,  driverClass,  driverUrl,  datasourceParams,  log));
									
								}
							else
								{
								contexts.addElement(new DbConnection("JSQLConnect", host, port, testType, "SQLServer", log,  skipUnsupported));
								}
							// Only the first context is probed, and the shared jdbc3 result then
							// governs the test list for every context.
							checkJdbcVersion((DbConnection)contexts.elementAt(0), host);
							
							for ( int contextCount=0; contextCount<contexts.size(); contextCount++ )
								{
									DbConnection cx = (DbConnection)contexts.elementAt(contextCount);

										log.logLine(null, "------------"+cx.describe() );

										tests = new Vector();
										// Manual mode queues only NullAndLongDataTest. The
										// automated branch queues the full list, adding the jdbc3
										// block only when the probe set the flag and leaving out
										// cases guarded by skipUnsupported when it is true.
										if (!automated)
											tests.addElement(new NullAndLongDataTest(log));
														if (automated)
														{
						tests.addElement(new ConnectionPoolTest2(log,  null));
						tests.addElement(new CommitRollbackTest(log,"generic"));	
						tests.addElement(new ResultSetRangeTest(log,"generic"));	
						tests.addElement(new DataTypeRoundTripTest(log,"generic"));
						// These cases are queued only for drivers whose major version is 3.
						if (jdbc3)
							{
							tests.addElement(new SavepointRollbackTest(log));
							tests.addElement(new HoldabilityTest(log));
															tests.addElement(new GeneratedKeysTest(log));
															tests.addElement(new StoredProcedureOutputTest2(log));
															tests.addElement(new DatabaseMetaDataStateTest(log));
															tests.addElement(new ParameterMetaDataTest(log));
															tests.addElement(new StoredProcedureTest(log));
															tests.addElement(new StoredProcedureOutputTest2(log));
															tests.addElement(new ProcedureMetaDataTest(log));
							}
														tests.addElement(new NumericTypesTest(log));
														tests.addElement(new UpdateCountTest(log));
														tests.addElement(new TimestampParamTest(log));
														tests.addElement(new NullAndLongDataTest(log));
														tests.addElement(new LongStringUpdateTest(log));
														tests.addElement(new RandomSizeStringTest(log));
														tests.addElement(new StringTruncationTest(log));
														tests.addElement(new TimeZoneDatetimeTest(log));
											tests.addElement(new MultipleResultSetTest(log));
											tests.addElement(new LargeStreamTest(log));
											if (!skipUnsupported)
												tests.addElement(new TriggerUpdateCountTest(log));
											if (!skipUnsupported)
												tests.addElement(new JdbcTypeMappingTest(log));
											tests.addElement(new DateTimeTest(log));
											if (!skipUnsupported)
											tests.addElement(new CharacterStreamTest(log));
											tests.addElement(new RowCountTest(log));
											if (!skipUnsupported)
											tests.addElement(new IdentityTest(log));
											if (!skipUnsupported)
											tests.addElement(new ColumnMetadataTest2(log));
											if (!skipUnsupported)
											tests.addElement(new LobStreamTest(log));
											if (!skipUnsupported)
											tests.addElement(new StoredProcedureTest4(log));
											tests.addElement(new ProcedureResultSetTest(log));
											tests.addElement(new MaxRowsTest(log));
											tests.addElement(new DateValueTest(log));
											tests.addElement(new ColumnCountTest(log));
											tests.addElement(new BigIntTest(log));
											tests.addElement(new InsertUpdateTest(log));
											tests.addElement(new NullValueTest(log));
											tests.addElement(new DataTypesTest(log));
											tests.addElement(new ScrollableResultSetTest(log));
											tests.addElement(new UpdatableResultSetTest(log));
											if (!skipUnsupported)
												tests.addElement(new SqlTypesTest(log));
											if (!skipUnsupported)
											tests.addElement(new TypeConversionTest(log));
											if (!skipUnsupported)
											tests.addElement(new NullValueTest2(log));
											if (!skipUnsupported)
											tests.addElement(new BlobClobTest(log));
											
											tests.addElement(new BatchOperationsTest(log));
											tests.addElement(new BatchPreparedTest(log));
											
											tests.addElement(new AutoCommitTest(log));
											tests.addElement(new BinaryLiteralLengthTest(log));
											if (!skipUnsupported)
												tests.addElement(new DatabaseMetaDataResultSetTest(log));
											tests.addElement(new InterleavedStatementsTest(log));
											if (!skipUnsupported)
											tests.addElement(new ResultSetUpdateTest(log));
											tests.addElement(new MissingParameterTest(log));
											tests.addElement(new DateBindingTest(log));
											tests.addElement(new StoredProcReturnValueTest(log));
											tests.addElement(new ProcedureOutParamTest(log));
											tests.addElement(new StoredProcedureTest3(log));
											tests.addElement(new StoredProcedureDateTest(log));
											tests.addElement(new StoredProcedureTest2(log));
											tests.addElement(new ProcedureManyParamsTest(log));
											tests.addElement(new ConnectionPoolTest2(log, null));
											tests.addElement(new CommitLevelTest(log));
											tests.addElement(new DataSourceBindTest(log));
											if (!skipUnsupported)
												tests.addElement(new ProcedureCallTest(log));
											if (!skipUnsupported)
												tests.addElement(new ProcedureResultSetsTest(log));
											if (!skipUnsupported)
												tests.addElement(new StoredProcedureOutputTest(log));
											if (!skipUnsupported)
											tests.addElement(new StoredProcedureTest5(log));
											if (!skipUnsupported)
												tests.addElement(new UnicodeStringTest(log));
												
											// CollationTest is queued only when skipUnsupported is
											// false and port equals 2000.
											if (!skipUnsupported)
												if (port == 2000)
													tests.addElement(new CollationTest(log, "jsql"));
											tests.addElement(new DateTimestampTest(log));
											if (!skipUnsupported)
												tests.addElement(new MetaDataTest(log));
											if (!skipUnsupported)
												tests.addElement(new DatabaseMetaDataTest(log));
											tests.addElement(new DateBindingTest(log));
											tests.addElement(new EmptyResultSetTest(log));
											tests.addElement(new NegativeNumbersTest(log));
											tests.addElement(new LargeResultSetTest(log));
											tests.addElement(new ResultSetMetaDataTest2(log));
											tests.addElement(new DuplicateKeyTest(log));
											tests.addElement(new CrossReferenceTest(log));
											if (!skipUnsupported)
												tests.addElement(new BinaryDataTest(log));
						
											tests.addElement(new IndexMetaDataTest(log));	
											tests.addElement(new InterleavedStatementsTest(log));	
											tests.addElement(new ExecuteWithinResultSetTest(log));	
											tests.addElement(new PartialResultSetTest(log));
											tests.addElement(new UpdatableResultSetTest2(log));
														}
										
										// Only print driver name and URL once per driver/host
										int urlLogged=0;	
										// The URL is logged once per context, after the first
										// successful connect. urlLogged turns 1 at that point.
										for ( int count2=0; count2<tests.size(); count2++ )
											{
												// A test runs only if it applies to this connection,
												// its name matches the testClass filter, and connect
												// succeeds; a failed connect silently skips it.
												TestBase testcase = (TestBase)tests.elementAt(count2);
												if ( testcase.appliesTo(cx) )
													if ( testcase.matchesName(testClass) )
														if ( cx.connect(host) )
															{
																if (urlLogged==0)
																{
																	if (cx.lastUrl != null)
																		log.logMessage(this,"URL:"+cx.lastUrl, true);
																	urlLogged=1;
																}
																// The logged number is the test's 1-based position
																// in the list, so skipped entries leave gaps; for
																// example, if the third entry is skipped, the log
																// shows Test:2 followed by Test:4.
																log.logMessage(this,"Test:"+(count2+1)+" "+testcase.getTableName(), true);
																// Counts only the tests actually started, not those
																// skipped by the three checks above.
																log.testsRun++;
																testcase.runTimed(cx);
																// Each test gets its own connection, closed after
																// runTimed returns.
																cx.close();
															}
											}
								}
							// An empty line separates the output of one host from the next.
							log.logLine(null, "");	
				} // loop for host
			} // for testTypes
			
			// The summary is printed once, after all types and hosts. A non-zero error count then
			// exits with status 1; otherwise main returns normally.
			log.printSummary(databaseType,jdbc3);
			if (log.getErrorCount() > 0)
				System.exit(1);
	}
	/**
	 * Display message, then wait for a key
	 */
	void waitForKey(String msg)
	{
		try
		{
			log.logLine(this, msg);
			// Blocks until one byte is read from standard input; any exception from logging or
			// reading is swallowed, and the method just returns.
			System.in.read();
		}
		catch (Exception exc)
		{}
	}
	
}// test runner
