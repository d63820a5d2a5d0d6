/*
 * Checks how JDBC exposes a stored procedure that mixes update counts and result sets. It fills a
 * table with four rows and recreates a procedure whose body interleaves inserts, selects and
 * updates. It then calls the procedure twice. The first call uses execute and walks every result
 * via getMoreResults, checking the position and number of result sets and update counts. The
 * second call uses executeQuery and expects a single result set with one row.
 */
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class ProcedureResultSetsTest extends TestBase
{
   public ProcedureResultSetsTest (TestLogger logger)
   {
      super (logger);
   }

   public void runTest(DbConnection dbConn)
   {
      try
      {
         createTable(dbConn, getTableName(), "(COL1 INTEGER)");

         // Populate it
         PreparedStatement statement = dbConn.connection.prepareStatement ("INSERT INTO " + getTableName() + " (COL1) VALUES (?)");
         String fieldname = "FLD1";
         int numRows = 4;
         for (int count = 0; count < numRows; count++)
         {
            statement.setInt (1, count + 1);

            // Execute the statement
            statement.executeUpdate();
         }
         statement.close();

         // Drop procedure
         Statement sstatement = dbConn.connection.createStatement();

         try
         {
            sstatement.executeUpdate("DROP PROCEDURE " + getTableName() + "_PROC");
         }
         catch (SQLException ex)
         {
         }

         // Expected result order from this body: 0 insert count, 1 ResultSet1, 2 insert count, 3
         // ResultSet2, 4 ResultSet3, 5 and 6 update counts, 7 ResultSet4, 8 update count. DECLARE
         // and SET are expected to produce no result, which gives 4 result sets and 5 update
         // counts.
         sstatement.executeUpdate(("CREATE PROCEDURE " + getTableName() + "_PROC" + " "
                                + " AS BEGIN ")
                               + ("INSERT INTO " + getTableName() + " VALUES (4)")
                               + ("DECLARE @VAR1 INT ")
                               + ("SELECT 'ResultSet1' as 'COL1' ")
                               + ("SET @VAR1=10 ")
                               + ("INSERT INTO " + getTableName() + " VALUES (5)")
                               + ("SELECT 'ResultSet2' as 'COL1' ")
                               + ("SELECT 'ResultSet3' as 'COL1' ")
                               + ("UPDATE " + getTableName() + " SET COL1 = 6 ")
                               + ("UPDATE " + getTableName() + " SET COL1 = 7 ")
                               + ("SELECT 'ResultSet4' as 'COL1' ")
                               + ("UPDATE " + getTableName() + " SET COL1 = 7 ")
                               + "END");




         for (int loop = 0; loop < 2; loop++)
         {
            CallableStatement stmt1 = dbConn.connection.prepareCall("{CALL " + getTableName() + "_PROC" + "()}");

            boolean doExecuteQuery = false;
            if (loop == 1)
               doExecuteQuery = true;

            if (doExecuteQuery)
            {
               // On the second call the procedure's inserts run again, but only the rows of the
               // returned result set are counted here, and exactly one is expected.
               ResultSet procrs = stmt1.executeQuery();
               int numRes = 0;
               while (procrs.next())
               {
                  numRes++;
               }
               if (numRes != 1)
                  reporter.reportFailure(this, "No result set from executeQuery()");
            }
            else
            {
               boolean isResultSet = false;
               isResultSet = stmt1.execute();
               int count = 0;
               int numResCount = 0;
               int numUpdCount = 0;
               while (true)
               {
                  if (isResultSet)
                  {
                     // count is the position in the result sequence: positions 0, 2, 5 and 6 must
                     // be update counts, and 1, 3, 4 and 7 must be result sets. Position 8 is not
                     // checked for its kind, only for its count value.
                     if ((count == 0) || (count == 2) || (count == 5) || (count == 6))
                        reporter.reportFailure(this, "No update count Loop:" + count);
                  }
                  else
                  {
                     if ((count == 1) || (count == 3) || (count == 4) || (count == 7))
                        reporter.reportFailure(this, "No Result set Loop:" + count);
                  }

                  if (isResultSet)
                  {
                     ResultSet procrs = stmt1.getResultSet();
                     numResCount++;

                     if (count == 0)
                     {
                        // Do this one using next();
                        procrs.next();
                     }
                  }
                  else
                  {
                     int numUpdates = stmt1.getUpdateCount();
                     // getUpdateCount returns -1 when the current result is neither a result set
                     // nor an update count. That is the JDBC end-of-results signal and the only
                     // normal exit from this loop.
                     if (numUpdates == -1)
                        break;
                     numUpdCount++;
                     if ((count == 0) || (count == 2))
                     {
                        if (numUpdates != 1)
                        {
                           reporter.reportFailure(this, "Wrong insert count:" + numUpdates);
                        }
                     }
                     else
                     {
                        // Each UPDATE touches every row: the 4 rows inserted up front plus the 2
                        // inserted by the procedure, hence 2 + numRows = 6.
                        if (numUpdates != 2 + numRows)
                        {
                           reporter.reportFailure(this, "Wrong update count:" + numUpdates);
                        }
                     }
                  }
                  isResultSet = stmt1.getMoreResults();
                  count++;
               }
               if (numResCount != 4)
                  reporter.reportFailure(this, "Wrong result sets:" + numResCount);
               if (numUpdCount != 5)
                  reporter.reportFailure(this, "Wrong update counts:" + numUpdCount);
            }
         }
      }
      catch (SQLException ex)
      {
         reporter.reportError(this, ex);
      }
   }
}
