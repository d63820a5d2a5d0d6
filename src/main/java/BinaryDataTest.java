/*
 * Writes a 400000-byte patterned array into a one-column binary table, reads it back, and sends
 * any mismatch in column name, array length, byte values or row count to the inherited reporter.
 * Each row is checked twice, once through getBytes and once through getBinaryStream, so both read
 * paths are compared against the same stored value.
 */
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

class BinaryDataTest extends TestBase
{
   public BinaryDataTest (TestLogger logger)
   {
      super (logger);
   }

   public void runTest(DbConnection dbConn)
   {
      String fldName = "FLD1";
      createTable(dbConn, "ResultSetBinaryData", "(" + fldName + " " + dbConn.getBinaryType() + ")");
      // Populate it
      try
      {
         int count;
         int MAX_BYTES = 400000;

         byte[] buffer = new byte[MAX_BYTES];
         for (count = 0; count < MAX_BYTES; count++)
         {
            // Each byte is its index modulo 256 cast to byte, so index 257 holds 1 and index 200
            // holds -56. The read checks rebuild the expected value from the index in the same way
            // instead of keeping a copy.
            buffer[count] = (byte)(count % 256);
         }

         int nTimes = 1;
         PreparedStatement stmt = dbConn.connection.prepareStatement("INSERT INTO ResultSetBinaryData (" + fldName + ") VALUES (?)");
         stmt.setBytes(1, buffer);
         // The parameter is bound once, outside the loop, so each of the nTimes executions inserts
         // the same array. The final row-count check expects exactly nTimes rows.
         for (count = 0; count<nTimes; count++)
         {
            stmt.execute();
         }
         Statement statement = dbConn.connection.createStatement();
         ResultSet resultSet = statement.executeQuery("SELECT * from ResultSetBinaryData");

         ResultSetMetaData meta = resultSet.getMetaData();
         String fieldName = meta.getColumnName(1);
         if (!fieldName.equals(fldName))
            reporter.reportFailure(this, "Bad result set meta data");

         int resCount = 0;
         while (resultSet.next())
         {
            // Read it out and check
            byte[] outBuf = resultSet.getBytes("fld1");
            int ret = outBuf.length;
            // A size mismatch stops row processing entirely, because the byte checks below assume
            // outBuf has MAX_BYTES entries.
            if (ret != MAX_BYTES)
            {
               reporter.reportFailure(this, "Returned byte array wrong size expect:" + MAX_BYTES + " got:" + ret);
               break;
            }
            int outCount = 0;
            while (outCount < ret)
            {
               if (outBuf[outCount] != (byte)(outCount % 256))
               {
                  reporter.reportFailure(this, "Byte array value wrong at index:" + outCount);
                  break;
               }
               outCount++;
            }

            // Also with input stream
            InputStream istr = resultSet.getBinaryStream("fld1");
            // read fills at most outBuf.length bytes and may return fewer, or -1 at end of stream.
            // Only the returned count of bytes is compared, so a return of -1 skips the check.
            ret = istr.read(outBuf);
            outCount = 0;
            while (outCount < ret)
            {
               if (outBuf[outCount] != (byte)(outCount % 256))
               {
                  reporter.reportFailure(this,"Input Stream value wrong at index:" + outCount);
                  break;
               }
               outCount++;
            }
            resCount++;
         }
         if (resCount != nTimes)
            reporter.reportFailure(this, "Wrong number of rows, expected:" + nTimes + ", got:" + resCount);
      }
      catch (SQLException ex)
      {
         reporter.reportError (this,ex);
      }
      catch (IOException ex)
      {
         reporter.reportError (this,ex);
      }
   }
}
