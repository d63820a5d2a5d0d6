/*
 * Runs a manual statement-cancel scenario with three roles chosen by threadID, each started on its
 * own thread through start. Thread 0 inserts a row in an open transaction and holds it for 120000
 * ms before committing. Thread 1 reads the same table on a second connection and stores its
 * Statement in the static theStatement. Thread 2 waits for Enter on the console and then cancels
 * that statement. Thread 2 does nothing unless thread 1 has already stored its statement, so
 * thread 1 must reach that assignment before thread 2 runs.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

// Thread cancel worker

class CancelThread implements Runnable {

  Thread worker;
  /**
   * Static so the cancelling thread can reach the statement created by thread 1; only thread 1
   * assigns it, and nothing resets it afterwards.
   */
  static Statement theStatement = null;
  DbConnection dbInfo;
  int threadID;

  CancelThread(DbConnection dbInfo, int i) {
    this.dbInfo = dbInfo;
    threadID = i;
  }

  public void start() {
    worker = new Thread(this);
    worker.start();
  }

  public void stop() {
    worker.stop();
    worker = null;
  }

  static void pause(String s) {
    try {
      System.out.println(s);
      System.in.read();
    } catch (Exception e) {
    }

  }

  public void run() {

    System.out.println("---- Running thread:" + threadID);
    try {

      Connection con = null;
      // Only IDs 0 and 1 open a connection. Thread 2 works solely through theStatement, so its con
      // stays null and the close at the end is skipped.
      if (threadID < 2)
        con = dbInfo.driver.connect(dbInfo.url, new Properties());

      if (threadID == 0) {
        con.setAutoCommit(false);
        Statement stmt = con.createStatement();

        System.out.println("Thread 0 - Starting transaction..");
        int rc = stmt.executeUpdate("INSERT INTO CANCELT VALUES (1)");
        

        // Long delay
        Thread t = null;
        t = new Thread();
        try {
          // sleep is static and pauses the current thread, not t, so thread 0's uncommitted insert
          // stays open for 120000 ms, two minutes.
          t.sleep(120000);
        } catch (InterruptedException e) {
        }
        ;
        con.commit();
        System.out.println("Thread 0 - Ended transaction");
      }

      if (threadID == 1) {
        Statement stmt = con.createStatement();
        theStatement = stmt;
        System.out.println("Thread 1 - statement instance:" + theStatement);

        System.out.println("Thread 1 - Reading first rs..");
        // This read may be interrupted by the cancel issued from thread 2
        try {
          ResultSet rs = stmt.executeQuery("SELECT * FROM CANCELT");
          while (rs.next()) {
  
          }
        } catch (SQLException e) {
          // After a cancel the statement is used again
          System.out.println("Thread 1 exception:" + e + ", Now trying to resume..");
        }
        System.out.println("Thread 1 Out of read result set");
        stmt.setQueryTimeout(0);
        System.out.println("Thread 1 - Ended");
      }

      if (threadID == 2) {
        if (theStatement != null) {
          pause("ID:"+threadID+" Hit Enter to start Cancel on stmt instance:" + theStatement);
  
          // This can be issued while thread 1 is still inside executeQuery; the SQLException that
          // reaches thread 1 is caught there, so that thread still runs on to its end.
          theStatement.cancel();
          System.out.println("Ended Cancel");
        }
      }
 

      if (con != null)
        con.close();
    } catch (SQLException e) {
      System.out.println("Error thread:" + threadID + " " + e.toString());
    }
  }
}
