/*
 * Sets up a multi-threaded load run. main builds a connection URL from an optional server
 * argument, loads a driver class by name and opens only the first of three connection slots. On
 * that connection it recreates THREADTEST with 100 identical rows and commits. startThreads then
 * records the start time and launches 10 ThreadTestWorker instances, each given the shared driver
 * and url. threadFinished counts completions and prints the elapsed time once the count reaches
 * threadCount.
 */
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class MultiThreadTest{

	static int connectionCount = 3;
	static int threadCount = 10;
	long startTime = 0;
	static Driver driver;
	int finishedCount  = 0;
	static String url;
	static Connection[] connections;
	public static int rowCount=100;
	
	public static void main(String[] args) {
		// The first argument names the server, e.g. 127.0.0.1 for a local one.
		String serverName = args.length > 0 ? args[0] : "dbserver.example";
		String driverName = "com.zallevia.jsql.JSQLDriver";
		
		url = "jdbc:JSQLConnect://"+serverName;
		url += "/database=master";
		url += "/trustedAuthentication=true";
		
		// Only the first connection slot is opened
		connections = new Connection[connectionCount];
		try 
		{
		  // Any failure here, including a missing driver class or a refused connection, prints the
		  // error and exits with status 0.
		  driver = (Driver) Class.forName(driverName).newInstance();
			System.out.println("Using:"+driverName+" to "+serverName);
			for (int i=0;i < connectionCount;i++ )
			{
				if (i == 0)
				{
					connections[i] = driver.connect(url,new Properties());
				}
			
			}
		}
		catch (Exception e) {
			System.out.println("SQLError:"+e.toString());
			System.exit(0);
		}
    
    // Add data to test table
    // Drop table if existing, then create it
		try
			{
				// Dropping throws when the table does not exist; that SQLException is swallowed so
				// the create can proceed.
				connections[0].createStatement().executeUpdate("DROP TABLE THREADTEST");
			}
			catch (SQLException e)
			{}
			try
			{
			  Statement statement = connections[0].createStatement();
            
				statement.executeUpdate("CREATE TABLE THREADTEST (FCHAR1 CHAR(32), FCHAR2 CHAR(32))");
      
        for (int i=0;i<rowCount;i++)
			  {
           statement.executeUpdate("INSERT INTO THREADTEST VALUES ('ABC', 'DEF')");						
			  }
		    connections[0].commit();
		  }catch (SQLException e)
			{
				System.out.println(e); System.exit(0);
			}
			
		// Start the thread worker instances
		new MultiThreadTest().startThreads();
	}
	
	public void threadFinished()
	{
		finishedCount++;
		// Because the test is >=, every call from the tenth onward prints the elapsed time.
		if (finishedCount >= threadCount)
		{
			System.out.println("Done Time:"+(System.currentTimeMillis()-startTime)+" Threads:"+ threadCount);
		}
		
	}
	public void startThreads()
	{
		System.out.println("Threads:"+threadCount);
		ThreadTestWorker[] workers;
		workers = new ThreadTestWorker[threadCount];
		startTime = System.currentTimeMillis();
		for (int i =0;i < workers.length;i++)
		{
			workers[i] = new ThreadTestWorker(driver,url);
			workers[i].start();
		}
	}
}
