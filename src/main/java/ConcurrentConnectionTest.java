/*
 * Loads a JDBC driver by class name and opens a connection. It drops and recreates tables A and B
 * with maxRows seed rows each. It then opens a second connection and starts two TransactionWorker
 * threads, one per connection, each handed this object.
 */
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ConcurrentConnectionTest
	{
	public ConcurrentConnectionTest()
		{
		}

	public static void main (String args[]) throws SQLException
		{
		ConcurrentConnectionTest c = new ConcurrentConnectionTest();
		c.runConnectionTest();
		}

	public void runConnectionTest() throws SQLException
		{
		Driver d = null;
		try
			{
			// Any failure to load or instantiate the driver prints the trace and ends the test
			// before any connection is made.
			d = (Driver) Class.forName( "com.zallevia.jsql.JSQLDriver" ).newInstance();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return;
			}
		String url = "jdbc:JSQLConnect://127.0.0.1";
		url += "/user=sa";
		url += "/lastUpdateCount=true";
		Connection c1 = d.connect(url, new Properties());
		Statement s1 = c1.createStatement();

		// A drop fails when the table does not exist yet, so errors from both drops are ignored.
		try
			{
			s1.executeUpdate ("drop table A");
			}
		catch (SQLException se)
			{}
		try
			{
			s1.executeUpdate ("drop table B");
			}
		catch (SQLException se)
			{}

		s1.executeUpdate ("create table A (col1 char(16))");
		s1.executeUpdate ("create table B (col1 char(16))");

		// Insert
		int maxRows = 1;
		for (int i = 0; i < maxRows; i++)
			{
			s1.executeUpdate ("insert into A values ('A"+i+"_init')");
			s1.executeUpdate ("insert into B values ('B"+i+"_init')");
			}

		s1.close();

		Connection c2 = d.connect(url, new Properties());

		System.out.println ("Connected..");

		TransactionWorker t1 = new TransactionWorker (0, this, c1);
		Thread t = new Thread (t1);
		// Non-daemon threads keep the JVM running after main returns.
		t.setDaemon (false);
		t.start();

		TransactionWorker t2 = new TransactionWorker (1, this, c2);
		Thread u = new Thread (t2);
		u.setDaemon (false);
		u.start();

		}


	/**
	 * Being volatile, a write to it from one thread is visible to other threads that read it.
	 */
	public volatile int count;

	}
