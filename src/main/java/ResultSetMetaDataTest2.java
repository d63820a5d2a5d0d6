/*
 * Builds a five-column table of four CHAR(16) columns and one date-time column, then inserts ten
 * rows that fill only the first column. It checks the result set metadata (column count, names,
 * type names, display size, precision and SQL type) before reading the rows back.
 * Database-specific rules are chosen by single-letter type codes from the connection.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class ResultSetMetaDataTest2 extends TestBase
{
   public ResultSetMetaDataTest2 (TestLogger logger)
   {
      super (logger);
   }

   public void runTest(DbConnection dbConn)
   {
      int maxLen = dbConn.getMaxTextLength() / 2;

      int numFields = 5;
      String fieldbase = "FieldNumber";
      String sqlcmd = "(";
      int count;
      for (count = 0; count < numFields - 1; count++)
      {
         sqlcmd += fieldbase + count + " CHAR(16)" + ", ";
      }
      // After the loop, count equals numFields - 1, so the last column is named FieldNumber4 and
      // uses the connection's date-time type.
      sqlcmd += fieldbase + count + " " + dbConn.getDateTimeType() + ")";

      createTable(dbConn, "ResultSetWithMeta", sqlcmd);

      try
      {
         // Only FieldNumber0 is given a value. The other four columns stay null in every row,
         // which the read loop relies on when it checks column 2.
         PreparedStatement stmt = dbConn.connection.prepareStatement ("INSERT INTO ResultSetWithMeta (" + fieldbase + 0 + ") VALUES (?)");

         String strToInsert = "TEST";
         stmt.setString (1, strToInsert);

         int totRows = 10;
         for (int ntimes = 0; ntimes < totRows; ntimes++)
         {
            stmt.executeUpdate();
         }

         Statement statement = dbConn.connection.createStatement();
         ResultSet resultSet = statement.executeQuery("SELECT * from ResultSetWithMeta");

         ResultSetMetaData metaData = resultSet.getMetaData();
         int resultTot = 0;
         int numCols = metaData.getColumnCount();

// break outer leaves this labeled block, skipping the remaining checks but still reaching the
// row-count check below.
outer:
         {
            if (numCols == numFields)
            {
               for (int numField = 0; numField < numCols; numField++)
               {
                  String fieldName = fieldbase + (numField + 0);
                  String metaFieldName = metaData.getColumnName(numField + 1);
                  // For code 'O' the expected name is upper-cased, and the reported name is
                  // trimmed, before the exact comparison.
                  if (dbConn.getDbTypeCode() == 'O')
                     fieldName = fieldName.toUpperCase();
                  metaFieldName = metaFieldName.trim();
                  if (!metaFieldName.equals(fieldName))
                     reporter.reportFailure(this, "Result Set Column name wrong:" + metaFieldName);

                  if (numField < numCols - 1)
                  {
                     // Type-name checking is skipped for code 'A'. Elsewhere the expected name is
                     // char, upper-cased for code 'O'.
                     if (dbConn.getDbTypeCode() != 'A')
                     {
                        String metaType = metaData.getColumnTypeName(numField + 1);
                        String type = "char";
                        if (dbConn.getDbTypeCode() == 'O')
                           type = type.toUpperCase();
                        metaType = metaData.getColumnTypeName(numField + 1);
                        if (!metaType.equals(type))
                           reporter.reportFailure(this, "Result Set column type name wrong:" + metaType);
                     }

                     // Display size and precision must both equal the declared CHAR length of 16.
                     int expectedSize = 16;
                     if (metaData.getColumnDisplaySize(numField + 1) != expectedSize)
                        reporter.reportFailure(this, "Result Set column display size wrong:" + metaData.getColumnDisplaySize(numField + 1));

                     if (metaData.getPrecision(numField + 1) != expectedSize)
                        reporter.reportFailure(this, "Result Set column precision wrong:"+metaData.getPrecision(numField+1)+" col#="+(numField+1));
                  }
                  else
                  {
                     if (metaData.getColumnType(numField + 1) != Types.TIMESTAMP)
                        reporter.reportFailure(this, "Result Set column data type wrong:" + metaData.getColumnType(numField + 1));
                  }
               }

               while (resultSet.next())
               {
                  resultTot++;
                  // CHAR(16) values may come back padded to 16 characters, so the value is trimmed
                  // before it is compared with TEST.
                  String outName = resultSet.getString(1).trim();
                  if (!outName.equals(strToInsert))
                  {
                     reporter.reportFailure (this, "Result Set column value wrong:"+outName+", "+strToInsert);
                     break outer;
                  }
                  String ret = resultSet.getString (2);
                  if (!resultSet.wasNull ())
                  {
                     reporter.reportFailure (this, "Result Set column should be null");
                     break outer;
                  }
               }
            }
            else
            {
               reporter.reportFailure (this, "Result Set Meta data column count wrong");
               // With a wrong column count no rows are read, so resultTot stays 0 and the
               // row-count check below also reports a failure.
               break outer;
            }
         }
         if (resultTot != totRows)
            reporter.reportFailure (this, "Incorrect rows in result set:" + resultTot);
      }
      catch (SQLException ex)
      {
         reporter.reportError (this, ex);
      }
   }
}
