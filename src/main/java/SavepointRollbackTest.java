/*
 * Tests savepoint rollback with autocommit off, running three rounds with unnamed savepoints and
 * then three with named ones. Each round sets a savepoint before each of three inserts, rolls back
 * to one chosen by the round number, and commits. It then expects the committed row count to equal
 * the round number.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

class SavepointRollbackTest extends TestBase
{
   public SavepointRollbackTest (TestLogger logger)
   {
      super (logger);
   }

   public void runTest(DbConnection dbConn)
   {
      try
      {
         dbConn.connection.setAutoCommit(false);

         int count = 3;
         for (int named = 0; named < 2; named++)
         {
            for (int loop = 0; loop < count; loop++)
            {
               createTable(dbConn, getTableName(), "(COl1 INTEGER NULL)");

               Statement statement = dbConn.connection.createStatement();

               Savepoint sp1 = null;
               if (named == 0)
                  sp1 = dbConn.connection.setSavepoint();
               else
                  sp1 = dbConn.connection.setSavepoint("NAME1");

               boolean ok = false;
               try
               {
                  // Releasing sp1 right after setting it is expected to throw, and a successful
                  // release is reported as a failure. sp1 is still used for the rollback in round
                  // 0.
                  dbConn.connection.releaseSavepoint(sp1);
               }
               catch (SQLException ex)
               {
                  ok = true;
               }
               if (!ok)
                  reporter.reportFailure(this, "release savepoint not caught");

               statement.executeUpdate("INSERT INTO " + getTableName() + " (COL1) VALUES (1)");

               Savepoint sp2 = null;
               if (named == 0)
                  sp2 = dbConn.connection.setSavepoint();
               else
                  sp2 = dbConn.connection.setSavepoint("NAME2");

               statement.executeUpdate("INSERT INTO " + getTableName() + " (COL1) VALUES (2)");

               Savepoint sp3 = null;
               if (named == 0)
                  sp3 = dbConn.connection.setSavepoint();
               else
                  sp3 = dbConn.connection.setSavepoint("NAME3");

               statement.executeUpdate("INSERT INTO " + getTableName() + " (COL1) VALUES (3)");

               // Now roll back to specified
               if (loop == 2)
                  dbConn.connection.rollback(sp3);
               // Rolling back to sp3 keeps rows 1 and 2, to sp2 keeps row 1, and to sp1 keeps
               // none. So the expected count is 2, 1 and 0 for rounds 2, 1 and 0.
               if (loop == 1)
                  dbConn.connection.rollback(sp2);
               if (loop == 0)
                  dbConn.connection.rollback(sp1);

               statement.close();
               // The commit makes the surviving inserts permanent before counting, since
               // autocommit is off for the whole test.
               dbConn.connection.commit();

               ResultSet rs = dbConn.connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + getTableName());
               rs.next();
               int rowCount = rs.getInt(1);
               if (rowCount != loop)
                  reporter.reportFailure(this, "Named:" + (named == 1) + " Loop:"+loop + " Wrong rows found:" + rowCount + " expected:" + loop);
            }
         }
      }
      catch (SQLException ex)
      {
         reporter.reportFailure(this, ex.getMessage());
         ex.printStackTrace();
      }
   }
}
