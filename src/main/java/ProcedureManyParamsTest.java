/*
 * Creates a stored procedure with 1024 integer input parameters and one output parameter that
 * returns their sum. It calls the procedure through a JDBC call escape with the inputs bound to 0
 * through 1023, then checks that the output equals the sum computed in Java. The DROP before
 * creation is allowed to fail, since the procedure may not exist yet.
 */
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class ProcedureManyParamsTest extends TestBase
{
   public ProcedureManyParamsTest (TestLogger logger)
   {
      super (logger);
   }

   public void runTest(DbConnection dbConn)
   {
      try
      {
         // Drop old procedure
         Statement statement = null;
         int PROC_SIZE = 1024;
         try
         {
            statement = dbConn.connection.createStatement();
            statement.executeUpdate("DROP procedure " + getTableName());
         }
         catch (SQLException ex)
         {
         }
         String procSql = "CREATE PROCEDURE " + getTableName() + " ";
         for (int count = 0; count < PROC_SIZE; count++)
         {
            procSql += "@P" + count + " INTEGER" + ", ";
         }
         procSql += " @POUT INTEGER OUTPUT" + " as begin set @POUT=";
         for (int count = 0; count < PROC_SIZE; count++)
         {
            procSql += "@P" + count;
            if (count < PROC_SIZE-1)
               procSql += " + ";
         }
         procSql += " end";
         statement.executeUpdate(procSql);

         String paramsSql = "{call " + getTableName() + "(";
         for (int count = 0; count < PROC_SIZE; count++)
         {
            paramsSql += "?, ";
         }
         // The call has PROC_SIZE input placeholders plus one more for @POUT, so the output is
         // parameter 1025.
         paramsSql += "?)}";

         CallableStatement callStatement = dbConn.connection.prepareCall (paramsSql);
         int total = 0;
         for (int count = 0; count < PROC_SIZE; count++)
         {
            callStatement.setInt(count+1, count);
            // total accumulates 0 + 1 + ... + 1023 = 523776, the value that the procedure's @POUT
            // expression must produce.
            total += count;
         }
         callStatement.registerOutParameter(PROC_SIZE+1, Types.INTEGER);

         callStatement.execute();

         int res = callStatement.getInt(PROC_SIZE+1);
         if (res != total)
            reporter.reportFailure(this, "Wrong value :" + res);
      }
      catch (SQLException ex)
      {
         reporter.reportError(this, ex);
      }
   }
}
