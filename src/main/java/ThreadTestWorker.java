/*
 * Worker for a multithreaded load test whose thread loops forever, updating every THREADTEST row
 * and then counting the rows against MultiThreadTest.rowCount. It exits the whole process on a
 * wrong count or on any exception. Built with a driver and URL, it opens a new connection on each
 * loop and closes it afterwards; built with a connection, it reuses that one.
 */
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

class ThreadTestWorker  implements Runnable
{
	Thread thread;
	
	Connection con;
	
	/**
	 * Shared by all workers: each constructor takes the current value as its id and advances it,
	 * so ids run 1, 2, 3 in creation order.
	 */
	static int threadCounter = 1;
	
	int threadId;
	
	MultiThreadTest settings;
	
	int bufferSize = 10000;
	
	Driver drv;
	String url;
	
	ThreadTestWorker( Driver i_drv, String i_url)
	{
		drv = i_drv;
		url = i_url;
		
		threadId = threadCounter;
		threadCounter++; 
	}
	
	ThreadTestWorker( Connection in)
	{
		con = in;
		
		threadId = threadCounter;
		threadCounter++;
	}
	
	public void	start()
	{
		thread = new Thread( this);
		
		thread.start();	
	}
	
	public void stop()
	{
		thread.stop();
		thread = null;
	
	}
	
	
	 public void run() 
	 {
		 int nLoops = 0;
		 
		 int conCount = 0;
		 
		 try 
		 {
			 while ( true)
			 {
				
				
				 
				 if ( con == null && drv != null)
				 {
					 
					 con = drv.connect( url, new Properties( ));
					 conCount++;
				 }
			 
				 int nRows = 0;
				 for ( int i = 0; i <1; i++)
				 {
					 
					 Object obj = null;
				 
					 Statement st = con.createStatement( );
					 st.executeUpdate( "UPDATE THREADTEST SET FCHAR1 = 'xxx'");
				
					 // Return data
					 ResultSet rs = st.executeQuery( "SELECT * FROM THREADTEST");
	
					 nRows = 0;
					 while ( rs.next())
					 {
						 nRows ++;
					 }
				 
					 if ( nRows != MultiThreadTest.rowCount)
					 {
						 System.out.println( "Row error. ID:" + threadId + " found rows:" + nRows + " " + MultiThreadTest.rowCount);
						 System.exit( 1);
					 }
				 
				 }
				 // With a given connection, conCount stays 0, so this line prints on every loop.
				 if ( ( conCount % 5 ) == 0)
				 System.out.println( ( new Date( System.currentTimeMillis()) ) + " Thread:" + threadId + " Con#:" + conCount + " rows:" + nRows   + "   ");
				 
				 // Every third worker pauses 100 ms per id, so worker 3 sleeps 300 ms and worker 6
				 // sleeps 600 ms.
				 if ( ( threadId  % 3)  == 0)
				 Thread.sleep( threadId * 100);
				 
				 ++nLoops;
				 nLoops = 0;
				 
				 // With a driver, close connection, open new on next iteration; a given one is kept
				 if ( drv != null)
				 {
					 con.close();
					 con = null;
				 }
			 }
		 } 
		 
		 catch (Exception e) 
		 {
			
			 e.printStackTrace();
			 System.exit( 0);
		 }
	 }

	
}
