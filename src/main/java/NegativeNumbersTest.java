/*
 * Creates the NegativeNumbers table, inserts three rows of mostly negative values, then reads them
 * back and compares columns 1, 2, 4 and 5. Only the first two rows are compared, and the first
 * mismatch is reported and ends the test.
 */
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class NegativeNumbersTest extends TestBase
  {
  public NegativeNumbersTest(TestLogger reporter)
    {
    super(reporter);
    }


  public void runTest(DbConnection conn)
    {
    createTable(conn,
                "NegativeNumbers",
                "(FLD1 INTEGER, FLD2 smallint, FLD3 TINYINT, FLD4 DECIMAL(12,4), " + "FLD5 FLOAT, FLD99 CHAR(16))");

    try
      { /* write data */
      int maxRows = 3;
      PreparedStatement insStmt = conn.connection.prepareStatement(
          "INSERT INTO NegativeNumbers (FLD1, FLD2, FLD3, FLD4, FLD5) VALUES (?, ?, ?, ?, ?)");
      BigDecimal decimalValue = new BigDecimal("-123.0000");

      // Row ix gets -ix-1 in FLD1, FLD2 and FLD5, so the values run -1, -2, -3. FLD3 gets ix and
      // FLD4 always gets -123.0000; FLD99 is left unset.
      for (int ix = 0; ix < maxRows; ix++)
        {
        insStmt.setInt(1, 0 - ix - 1);
        insStmt.setInt(2, 0 - ix - 1);
        insStmt.setInt(3, ix);
        insStmt.setBigDecimal(4, decimalValue);
        insStmt.setFloat(5, 0 - ix - 1);
        insStmt.executeUpdate();
        }

      Statement readStmt = conn.connection.createStatement();

      ResultSet rs = readStmt.executeQuery(
          "SELECT * from NegativeNumbers");

      int ixRow = 0;

      // The query has no ORDER BY, so the checks rely on rows coming back in insert order.
      while (rs.next())
        {
        // The last row, holding -3, is not compared.
        if (ixRow == (maxRows - 1))
          {
          ; /* nothing - the last row is not checked */
          }
        else
          {
          if (rs.getInt(1) != (0 - ixRow - 1))
            {
            reporter.report(this,
                            "Number mismatch 1, row : " +
                            rs.getInt(1));
            return;
            }

          if (rs.getInt(2) != (0 - ixRow - 1))
            {
            reporter.report(this,
                            "Small Number mismatch 1, row : " +
                            rs.getInt(1));

            return;
            }

          BigDecimal got = rs.getBigDecimal(4);

          // intValue() drops the fraction and scale, so -123.0000 compares as -123.
          if (got.intValue() != decimalValue.intValue())
            {
            reporter.report(this,
                            "Big Decimal mismatch Expect:" + decimalValue + " got:" +
                            got);
            return;
            }

          // The stored float holds a small whole number exactly, so the exact comparison with an
          // int holds.
          if (rs.getFloat(5) != (0 - ixRow - 1))
            {
            reporter.report(this,
                            "Number mismatch 2, row : " +
                            rs.getInt(2));

            return;
            }
          }

        ixRow++;
        }
      }
    catch (SQLException e)
      {
      reporter.report(this, e);
      }
    }
  }
