/*
 * Creates a ten-row table and builds a series of stored procedures that read it. For each
 * procedure it checks how many result sets a call returns and, where the procedure has output
 * parameters, that the int and string outputs come back unchanged. The outer loop t picks the form
 * (t = 0 with no parameters, t = 1 with three OUTPUT parameters). The inner loop i sets how many
 * SELECT * statements the procedure holds, from 0 to maxTables. Every pass drops and recreates the
 * same procedure name, so each pass replaces the one before.
 */
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class StoredProcedureTest3 extends TestBase
{
  public StoredProcedureTest3(TestLogger r)
  {
    super(r);
  }

  public void runTest(DbConnection conn)
  {
    try
    {
      int val;
      int i = 0,t=0;
      String stringVal = "";
      int rowCount = 10;
      int maxTables = 2;
      int maxType = 2;

      java.sql.Date sqlDate = new java.sql.Date(System.currentTimeMillis());

      Statement stmt = conn.connection.createStatement();
      // DROP failures are ignored so the test also runs when the table or procedure does not exist
      // yet.
      try
      {
        stmt.executeUpdate("DROP TABLE T"+getTableName());
      }
      catch (SQLException e)
      {
      }
      stmt.executeUpdate("CREATE TABLE T"+getTableName()+"(FLD1 CHAR(32))");

      for (i = 0;i < rowCount;i++)
      {
        stmt.executeUpdate("INSERT INTO T"+getTableName()+" (FLD1) VALUES ('STRING')");
      }



      for (t = 0;t < maxType;t++)
      {
        for (i = 0;i < maxTables+1;i++)
        {
          // The pair t = 0, i = 0 is skipped, so five procedures are built in all: t = 0 with 1 or
          // 2 SELECTs, and t = 1 with 0, 1 or 2.
          if (t == 0 && i == 0)
            continue;

          try
          {
            stmt.executeUpdate("DROP PROCEDURE "+getTableName());
          }
          catch(SQLException e)
          {
          }

          String procSql = "CREATE PROCEDURE "+getTableName()+" ";
          if (t > 0)
            procSql = procSql+"@p1 int OUTPUT, @p2 varchar(30) OUTPUT, @p3 DATETIME OUTPUT ";
          procSql = procSql+"AS ";
          // These assignment SELECTs only set variables, and the checks below expect them to add
          // no result sets, so the expected count comes from the SELECT * lines alone. Example: t
          // = 1, i = 2 gives two assignment lines plus two SELECT * lines and expects two result
          // sets.
          if (t > 0)
            procSql = procSql+"\nSELECT @p1 = @p1 SELECT @p2 = @p2 SELECT @p3 = @p3 ";
          if (t > 0)
            procSql = procSql+"\nSELECT @p1 = @p1 SELECT @p2 = @p2 SELECT @p3 = @p3 ";

          for (val = 0;val < i;val++)
          {
               procSql = procSql + ("\nSELECT * FROM T"+getTableName());
          }
          stmt.executeUpdate(procSql);

          CallableStatement cs = null;
          if (t == 0)
          {
            cs = conn.connection.prepareCall("{CALL "+getTableName()+"()}");
          }
          else
          {
            cs = conn.connection.prepareCall("{CALL "+getTableName()+"(?,?,?)}");
            // For t = 1 the inputs are 10 and "Value10  " with two trailing spaces, which the
            // procedure assigns back to themselves. The same values are rebuilt after the call for
            // the comparison.
            val = t*10;
            stringVal = "Value"+val+"  ";
            cs.setInt(1,val);
            cs.setString(2,stringVal);
            cs.setDate(3,sqlDate);
            cs.registerOutParameter(1,Types.INTEGER);
            cs.registerOutParameter(2,Types.VARCHAR);
            cs.registerOutParameter(3,Types.DATE);
          }

          // execute returns true only when the first result is a result set, so it must be false
          // for i = 0 and true otherwise.
          boolean moreResults = cs.execute();

          if (i == 0 && moreResults)
            reporter.report(this,"Wrong result set value "+moreResults+" l="+i);

          if (i > 0 && !moreResults)
            reporter.report(this,"Wrong result set value "+moreResults+" l="+i);

          int count = 0;
          // Each result set is fetched and dropped unread. getMoreResults moves to the next
          // result, and count ends as the number of result sets seen.
          while (moreResults)
          {
            cs.getResultSet();
            val = 0;

            moreResults = cs.getMoreResults();
            count++;
          }

          if (count != i)
            reporter.report(this,"Wrong number of result sets "+count+" expect "+i);

          if (t > 0)
          {
            stringVal = "Value"+(t*10)+"  ";
            val = t*10;

            // Outputs are read after all result sets have been consumed. The string must match
            // including its two trailing spaces, which is why the report prints both lengths.
            String stringOut = cs.getString(2);

            if (!stringOut.equals(stringVal))
              reporter.report(this,"Wrong string value "+stringOut+"(len:"+stringOut.length()+"), expected "+stringVal+"(len:"+stringVal.length()+")");

            int out = cs.getInt(1);
            if (out != val)
              reporter.report(this,"Wrong int value "+out+" expect "+val);

          }
        }
      }

    }
    catch (SQLException ex)
    {
      reporter.report(this,ex);
    }
  }
}
