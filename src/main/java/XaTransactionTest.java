/*
 * Runs XA distributed transactions through the driver's XA data source. testXaTransactions opens
 * one XA connection and does each branch's inserts under an Xid opened with start and closed with
 * end. It then prepares each Xid and either commits it or rolls it back. main runs a single pass
 * on table XATEST0; run() instead repeats the test loopCount times for a thread id drawn from the
 * static threadCounter, then counts that thread's rows.
 */
import com.zallevia.jsql.JSQLDataSource;
import com.zallevia.jsql.JSQLXADataSource;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaTransactionTest implements Runnable
	{
	Hashtable cache;
	int byteCount = 0;

public XaTransactionTest ()
	{
	}

/**
 * verifyRowCount expects insertsPerBranch * branchCount * loopCount rows, here 5 * 3 * 1 = 15.
 */
int threadCount = 1, loopCount = 1, branchCount = 3, insertsPerBranch = 5;
private String serverName = "127.0.0.1";

/**
 * Starts one Xid fresh and then joins it twice, inserting one row into XATEST0 each time, so a
 * single prepare and commit cover all three rows.
 */
private void testSingleBranchXa(int threadId, boolean rollback) throws XAException, SQLException
	{
	JSQLXADataSource ds = new JSQLXADataSource();
	ds.setServerName(serverName);
	ds.setDatabaseName("master");
	ds.setDtcEnabled ("true");
	ds.setDtcLoggingEnabled ("true");
	XAConnection xaCon = ds.getXAConnection("sa","");
	XAResource xa = xaCon.getXAResource();
	int t = (int) System.currentTimeMillis();
	Xid xid = new XaTransactionId().createBranch();

	for (int i=0;i<3;i++)
		{
		int flags = XAResource.TMNOFLAGS;
		if (i>0) flags = XAResource.TMJOIN;
		xa.start(xid, flags);

		// The connection is taken after start, so its statements belong to the active Xid, and it
		// is closed before end.
		Connection transConn = xaCon.getConnection();
		int r = transConn.createStatement().executeUpdate("INSERT INTO XATEST0 (COL1) VALUES (1)");
		transConn.close();

		xa.end(xid, XAResource.TMSUCCESS);
		}
	xa.prepare(xid);
	// onePhase is false because prepare has already run.
	xa.commit(xid, false);
	xaCon.close();
	System.out.println ("done");
	}

private void testXaTransactions(int threadId, boolean recoverOnly) throws XAException, SQLException
	{
	JSQLXADataSource ds = new JSQLXADataSource();
	ds.setServerName(serverName);
	ds.setDatabaseName("master");
	ds.setDtcEnabled ("true");
	ds.setDtcLoggingEnabled ("true");
	JSQLXADataSource ds2 = new JSQLXADataSource();
	ds2.setServerName(serverName);
	ds2.setDatabaseName("master");
	ds2.setDtcEnabled ("true");
	ds2.setDtcLoggingEnabled ("true");
	// These locals fix the path to one XA connection and one resource, so xaCon2 and xar2 stay
	// null.
	boolean multiConnection = false;
	boolean trace = false;
	boolean singleXaResource = true;

	if (trace) System.out.println ("Start connecting...");
	XAConnection xaCon1 = ds.getXAConnection("sa","");
	XAConnection xaCon2 = null;
	if (multiConnection) xaCon2 = ds2.getXAConnection("sa","");

	XAResource xar1 = xaCon1.getXAResource();
	XAResource xar2 = null;
	if (multiConnection) xar2 = xaCon2.getXAResource();

	if (recoverOnly)
		{
		// Passing both scan flags makes one complete scan; only the count of recovered Xids is
		// printed, and none are committed or rolled back.
		Xid recovered[] = xar1.recover(XAResource.TMSTARTRSCAN + XAResource.TMENDRSCAN);
		System.out.println ("Xid recovered="+recovered.length);
		xar1 = null;
		xaCon1.close();
		return;
		}

	int t = (int) System.currentTimeMillis();
	XaTransactionId transactionId = new XaTransactionId();

	// When singleXaResource is true, only branchXids[0] is ever filled and the other slots stay null.
	Xid branchXids[] = new Xid[branchCount];

	for (int i=0;i<branchCount;i++)
		{
		int flags = XAResource.TMNOFLAGS;
		int activeXid = i;

		// Every pass reuses branchXids[0]. The first pass starts it and later passes join it.
		if (singleXaResource)
			{
			activeXid = 0;
			if (i == 0)
				{
				branchXids[0] = transactionId.createBranch();
				}
			else
				flags = XAResource.TMJOIN;
			}
		else
			branchXids[activeXid] = transactionId.createBranch();

		xar1.start(branchXids[activeXid], flags);

		Connection transConn = xaCon1.getConnection();
		Statement s = transConn.createStatement();
		for (int k=0;k<insertsPerBranch;k++)
			{
			// The values are i*100+k, so the fourth insert of branch 2 stores 203.
			s.executeUpdate("INSERT INTO XATEST"+threadId+" (COL1) VALUES ("+(i*100+k)+")");
			}

		transConn.close();

		int activeXid2 = i;

		if (singleXaResource) activeXid2 = 0;

		xar1.end(branchXids[activeXid2], XAResource.TMSUCCESS);
		}

	int branchesToCommit = branchCount;
	// With a single resource all work sits under branchXids[0], so only that one Xid is prepared and
	// committed.
	if (singleXaResource) branchesToCommit = 1;

	for (int i=0;i<branchesToCommit;i++)
		{
		int prepareCode1 = xar1.prepare(branchXids[i]);
		// This stays 0, which equals XA_OK, so c2 is always true and only prepareCode1 decides.
		int prepareCode2 = 0;
		// 2 forces a rollback
		int commitMode = 1;

		// A commitMode of 0 would leave each prepared Xid neither committed nor rolled back.
		if (commitMode > 0)
			{
			boolean c1 = (prepareCode1==XAResource.XA_OK || prepareCode1 == XAResource.XA_RDONLY);
			boolean c2 = (prepareCode2==XAResource.XA_OK || prepareCode2 == XAResource.XA_RDONLY);
			// Force rollback!
			if (commitMode == 2)
				{
				c1 = false;
				c2 = false;
				}
			if (c1 && c2)
				{
				System.out.println ("committing xar1");
				xar1.commit(branchXids[i], false);
				System.out.println ("committed xar1");
				}
			else
				{
				System.out.println ("Rollback");
				xar1.rollback(branchXids[i]);
				}
			}
		}

	System.out.println ("closing xaCon1");
	xaCon1.close();
	System.out.println ("closed xaCon1");
	if (multiConnection)
		xaCon2.close();
	}

/**
 * Thread.sleep is static, so the calling thread is the one that sleeps; an interrupt ends the wait
 * early without any notice.
 */
public static void sleepMillis(int millis)
	{
	Thread t1 = new Thread();
	try
		{
		t1.sleep(millis);
		}
	catch (InterruptedException e)
		{
		}
	}


static int threadCounter = 0;

public void run()
	{
	// Ids start at 0 and match the XATEST tables that createTables makes for 0 to threadCount-1.
	int threadId = threadCounter++;

	System.out.println ("Started thread:"+threadId);

	try
		{
		for (int i=0;i<loopCount;i++)
			{
			testXaTransactions(threadId, false);
			}
		}
	catch (Exception e)
		{
		e.printStackTrace();
		}

	// This runs even when the loop threw, so a failed pass shows up as a wrong row count.
	verifyRowCount(threadId);
	}


/**
 * If DROP or CREATE throws, the table is emptied instead, or created when the DELETE finds no
 * table. An exception from that CREATE reaches the outer catch and ends the loop.
 */
void createTables(int threadCount)
	{
	JSQLDataSource ds = new JSQLDataSource();
	ds.setServerName(serverName);
	ds.setDatabaseName("master");
	Connection con = null;
	try
		{
		con = ds.getConnection("sa","");

		Statement s = con.createStatement();
		// Each statement may wait up to 2 seconds.
		s.setQueryTimeout(2);

		for (int i=0;i<threadCount;i++)
			{
			try
				{
				int rowCount = s.executeUpdate("DROP TABLE XATEST"+i);
				s.execute("CREATE TABLE XATEST"+i+" (COL1 INT)");
				}
			catch (SQLException e)
				{
				try
					{
					s.execute("DELETE FROM XATEST"+i);
					}
				catch (SQLException e2)
					{
					s.execute("CREATE TABLE XATEST"+i+" (COL1 INT)");
					}
				}
			}
		}
	catch (SQLException e)
		{
		e.printStackTrace();
		}
	}

void verifyRowCount(int threadId)
	{
	JSQLDataSource ds = new JSQLDataSource();
	ds.setServerName(serverName);
	ds.setDatabaseName("master");
	Connection con = null;
	try
		{
		con = ds.getConnection("sa","");
		Statement s = con.createStatement();
		s.setQueryTimeout(2);
		// COUNT(*) always returns exactly one row, so a single next() reaches it.
		ResultSet r = s.executeQuery("SELECT COUNT(*) FROM XATEST"+threadId);
		r.next();
		int count = r.getInt(1);
		int expectedCount = insertsPerBranch * branchCount * loopCount;
		if (count != expectedCount)
			System.out.println ("*** ERROR Wrong rows "+count+" "+expectedCount);
		else
			System.out.println ("Row count correct for thread:"+threadId+" rows:"+expectedCount);
		}
	catch (SQLException e)
		{
		e.printStackTrace();
		}
	}

private void startThreads()
	{
	// The tables are made before any thread starts, and every thread runs this same object and
	// shares its fields.
	createTables(threadCount);

	Thread threads[] = new Thread[threadCount];
	for (int i=0;i<threadCount;i++)
		{
		threads[i] = new Thread (this);
		threads[i].start();
		}
	}


public static void main (String args[])
	{
	XaTransactionTest t = new XaTransactionTest();
	t.runAllTests();
	}

void runAllTests()
	{
	try
		{
		// Only XATEST0 is prepared and only thread id 0 is used, and the row count is not checked
		// on this path.
		createTables(1);

		testXaTransactions(0, false);
		}
	catch (SQLException s)
		{
		System.out.println ("***** JAVAX.SQL TESTING ERROR:"+s.toString());
		}
	catch (XAException x)
		{
		System.out.println ("***** JAVAX.SQL XA TRANSACTION TESTING ERROR:"+x.toString());
		}

	System.out.println("Single Thread Tests Finished");
	}

// Methods to handle errors
void logError(String desc, Exception e)
	{
	System.out.println("**Error** "+desc+" "+e.toString());
	}
void log(String desc)
	{
	System.out.println(desc);
	}

/**
 * Prints the text and blocks until one byte is read from standard input; any error is ignored.
 */
static void printAndWait(String T)
	{
	try
		{
		System.out.println (T);
		InputStream i = System.in;
		int j = i.read();
		}
	catch(Exception e) {}
	}

}
