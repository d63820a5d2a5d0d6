/*
 * Calls a stored procedure that returns five result sets and an output parameter, once with
 * getMoreResults closing the previous result and once keeping it. Each pass creates five
 * one-column tables with values 0 to 9 and builds a procedure that selects from each table in turn
 * and then sets @P1 to 99. It then checks each result's column label, reads the rows in keep mode
 * only, and expects the output value 99.
 */
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class StoredProcedureTest extends TestBase
{

  public StoredProcedureTest(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    // getMoreResults mode: 1 closes the current result set, 2 keeps it open

    for (int methodNum = 0; methodNum < 2; methodNum++) {
      int moreResultsOverideMode;
      if (methodNum == 0) {
        moreResultsOverideMode = Statement.CLOSE_CURRENT_RESULT;
      } else {
        moreResultsOverideMode = Statement.KEEP_CURRENT_RESULT;
      }
      if (methodNum == 1) {
        moreResultsOverideMode = Statement.KEEP_CURRENT_RESULT;
      }

      int numTables = 5;

      try {
        for (int i = 0; i < numTables; i++) {
          // Table i has a single column named COLi, so result set i should carry label "COLi".
          createTable(con, getTableName() + i,
                      "(COL" + i + " int)");
        }

        Statement stmt = con.connection.createStatement();

        final int numRows = 10;

        for (int i = 0; i < numRows; i++) {
          for (int j = 0; j < numTables; j++) {
            // Row i holds the value i in every table, which the read loop compares against j.
            stmt.executeUpdate("INSERT INTO " + getTableName() + j +
                               " VALUES (" + i + ")");
          }
        }

        try {
          // Dropping first lets CREATE PROCEDURE succeed on the second pass and on reruns.
          stmt.executeUpdate("DROP PROCEDURE " + getTableName() + "_PROC");
        } catch (SQLException e) {
          // this exception is ok - ie the procedure may not exist yet.
        }

        String procCallS = "CREATE PROCEDURE " + getTableName() +
            "_PROC @P1 INT OUTPUT AS BEGIN ";

        for (int i = 0; i < numTables; i++) {
          procCallS += " SELECT * FROM " + getTableName() + i;
        }

        // The built text reads "CREATE PROCEDURE <name>_PROC @P1 INT OUTPUT AS BEGIN SELECT * FROM
        // <name>0 … SELECT * FROM <name>4 SET @P1 = 99 END".
        procCallS = procCallS + " SET @P1 = 99" + " END";

        stmt.executeUpdate(procCallS);
        CallableStatement cstmt = con.connection.prepareCall("{CALL " + getTableName() + "_PROC (?)}");

        cstmt.registerOutParameter(1, Types.INTEGER);

        ResultSet rs[] = new ResultSet[numTables];

        // Returns the result of the first SELECT; the loop below fetches the other four.
        rs[0] = cstmt.executeQuery();

        for (int i = 1; i < numTables; i++) {
          // With CLOSE_CURRENT_RESULT each call closes the previous result set, so afterwards only
          // rs[4] is still open.
          if (!cstmt.getMoreResults(moreResultsOverideMode)) {
            reporter.reportFailure(this, "Cant get next ResultSet");
          }
          rs[i] = cstmt.getResultSet();
        }

        for (int i = 0; i < rs.length; i++) {
          try {
            String colName = rs[i].getMetaData().getColumnLabel(1);
            if (!colName.equals("COL" + i)) {
              reporter.reportFailure(this, "wrong col name:" + colName +
                                     " resultset:" + i);
            }
          } catch (SQLException e) {
            // In close mode, errors on rs[0] to rs[3] are expected and ignored; only rs[4] (index
            // numTables - 1) must work.
            if ( (moreResultsOverideMode != Statement.CLOSE_CURRENT_RESULT) || (i >= (numTables - 1))) {
              reporter.reportFailure(this, e.toString());
            }
          }
        }

        for (int j = 0; j < numRows; j++) {
          for (int i = 0; i < numTables; i++) {
            // Rows are read only in keep mode, because in close mode the earlier result sets can
            // no longer be read.
            if (moreResultsOverideMode != Statement.CLOSE_CURRENT_RESULT) { // earlier result sets are closed in mode 1
              if (!rs[i].next()) {
                reporter.reportFailure(this, "Failed next resultSet:" + i);
                break;
              }

              int v = rs[i].getInt(1);
              if (v != j) {
                reporter.reportFailure(this, "RS1 Failed int:" + v + " " + j);
                break;
              }
            }
          }
        }

        // Read after all result sets are walked; JDBC drivers often make output parameters
        // available only once the results have been handled.
        int returnVal = cstmt.getInt(1);
        if (returnVal != 99) {
          reporter.reportFailure(this, "Wrong output value:" + returnVal);
        }
      } catch (SQLException ex) {
        reporter.reportError(this, ex);
      }
    }
  }
}
