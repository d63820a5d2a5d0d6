/**
 * Runs one side of a two-thread transaction test. With autocommit off and implicit transactions
 * on, the worker inserts into its own table and bumps a counter shared through the
 * ConcurrentConnectionTest object. It waits in 100 ms pauses until that counter reaches 2, then
 * selects the other worker's table and commits. Progress and errors go to standard output.
 */
class TransactionWorker implements Runnable {
ConcurrentConnectionTest reporter;
   java.sql.Connection connection;
   String insertSql;
   String selectSql;
   int workerId;

TransactionWorker(int id, ConcurrentConnectionTest reporter, java.sql.Connection connection) throws java.sql.SQLException {

this.reporter = reporter;
   this.connection = connection;

this.workerId = id;

// Id 0 writes A and reads B; any other id writes B and reads A.
if(id == 0) {
   insertSql = "INSERT INTO A VALUES ('A')";
   selectSql =   "SELECT * FROM B";
}
else {
 insertSql = "INSERT INTO B VALUES ('B')";
 selectSql =   "SELECT * FROM A";
}
}

private void pause(int k) {
try {
    Thread.currentThread();
   Thread.sleep(k);
   }
catch(Exception e) {}
}

public void run() {
   try {

System.out.println(workerId+"_starting..");

connection.setAutoCommit(false);
java.sql.Statement stmt = connection.createStatement();
stmt.executeUpdate("SET IMPLICIT_TRANSACTIONS ON");

    System.out.println(workerId+"_start upd:" + insertSql);

   stmt.executeUpdate(insertSql);

System.out.println(workerId+"_done upd:" + insertSql);

// The wait ensures the select runs only after both workers have inserted, while both inserts are
// still uncommitted, since commit comes only at the end.
reporter.count++;
// wait until both workers have inserted
while(reporter.count < 2) {
   pause(100);
   }


System.out.println(workerId+"_SELECT.."+reporter.count+" " + selectSql);

java.sql.ResultSet rs = stmt.executeQuery(selectSql);

while(rs.next()) {
System.out.println(workerId+"_value:" + rs.getString(1));
   }
   // commit at end
connection.commit();

System.out.println(workerId+"_done..");
    }
catch(java.sql.SQLException e) {

System.out.println(workerId+"_exception:" + e.toString());
e.printStackTrace();
    }
}
}
