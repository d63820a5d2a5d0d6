/*
 * Round-trips six column types (integer, varchar, date, timestamp, float, decimal) through one
 * table in two passes. Pass 0 inserts 30 rows of nulls and checks that every column reads back as
 * null. Pass 1 deletes those rows, inserts 30 rows of concrete values and compares each column
 * against what was written. The date, timestamp and decimal column types come from the
 * DbConnection, and failures go to the inherited reporter.
 */
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

class DataTypeRoundTripTest extends TestBase
{
   public DataTypeRoundTripTest (TestLogger logger, String name)
   {
      super (logger, name);
   }

   public void runTest(DbConnection dbConn)
   {
      try
      {
         String tableDef = "(COl1 INT , COL_VARCHAR VARCHAR(32) "
                           + ", COL_DATE " + dbConn.dateType
                           + ", COL_TIMESTAMP " + dbConn.dateTimeType
                           + ", COL_FLOAT FLOAT "
                           + ", COL_DECIMAL " + dbConn.decimalType + ")";

         // Create table
         if (!createTable(dbConn, getTableName(), tableDef))
            throw new SQLException("Cant create table for " + getTableName() + " " + tableDef);

         // type selects the pass: 0 writes and checks nulls, 1 writes and checks values. The
         // DELETE at the start of pass 1 leaves only that pass's rows for the query.
         for (int type = 0; type < 2; type++)
         {
            Statement statement = dbConn.connection.createStatement();
            if (type == 1)
               statement.executeUpdate("DELETE FROM " + getTableName());

            int numRows = 30;
            int numCols = 6;
            PreparedStatement stmt = dbConn.connection.prepareStatement ("INSERT INTO " + getTableName() +
                                                                         " (COL1, COL_VARCHAR, COL_DATE, COL_TIMESTAMP, COL_FLOAT, COL_DECIMAL) VALUES (?,?,?,?,?,?)");
            // The date, timestamp, float and decimal values are captured once per pass and reused
            // for all 30 rows, so every row in pass 1 expects the same values in those columns.
            Date dateValue = new Date(System.currentTimeMillis());
            Timestamp timeValue = new Timestamp(System.currentTimeMillis());
            float floatValue = 1234.12f;
            BigDecimal decValue = new BigDecimal("1234.1234");

            for (int count = 0; count < numRows; count++)
            {
               int loop = 1;
               if (type == 1)
               {
                  stmt.setInt (loop++, count);
                  stmt.setString (loop++, ""+count);
                  stmt.setDate (loop++, dateValue);
                  stmt.setTimestamp (loop++, timeValue);
                  // Both branches bind the float with setDouble, widening it. The read side uses
                  // getFloat and compares exactly against the same float value.
                  if (dbConn.dbType.equals("Access"))
                  {
                     stmt.setDouble(loop++, floatValue);
                  }
                  else
                  {
                     stmt.setDouble(loop++, floatValue);
                  }
                  stmt.setBigDecimal(loop++, decValue);
                  stmt.executeUpdate();
               }
               else
               {
                  stmt.setNull (loop++, Types.INTEGER);
                  stmt.setNull (loop++, Types.CHAR);
                  stmt.setNull (loop++, Types.DATE);
                  stmt.setNull (loop++, Types.TIMESTAMP);
                  // For Access the last two nulls are typed DOUBLE and CHAR, elsewhere FLOAT and
                  // DECIMAL. The first four nulls are typed the same for every database.
                  if (dbConn.dbType.equals("Access"))
                  {
                     stmt.setNull(loop++, Types.DOUBLE);
                     stmt.setNull(loop++, Types.CHAR);
                  }
                  else
                  {
                     stmt.setNull(loop++, Types.FLOAT);
                     stmt.setNull(loop++, Types.DECIMAL);
                  }
                  stmt.executeUpdate();
               }
            }

            ResultSet rs = statement.executeQuery("SELECT * FROM "
                                                  + getTableName() + " ORDER BY COL1");

            int loop = 0;
            while (rs.next())
            {
               if (type == 0)
               {
                  // Each column of a null row must report wasNull after getObject. This break only
                  // leaves the column loop, so later rows are still checked.
                  for (int col = 0; col < numCols; col++)
                  {
                     Object res = rs.getObject(col+1);
                     if (!rs.wasNull())
                     {
                        reporter.reportFailure(this, "Was not null:"+res+" "+col);
                        break;
                     }
                  }
               }
               else
               {
                  int val1 = rs.getInt("COL1");
                  // Rows come back ordered by COL1 with values 0 to 29, so loop doubles as the
                  // expected COL1 and string value. Any mismatch breaks out of the row loop.
                  if (val1 != loop)
                  {
                     reporter.reportFailure(this, "Val1 Error:"+val1+", expect:"+loop);
                     break;
                  }
                  String expectString = ""+loop;
                  String val = rs.getString(2);
                  if (!val.equals(expectString))
                  {
                     reporter.reportFailure(this, "String Error:"+val+", expect:"+expectString);
                     break;
                  }

                  java.util.Date dVal = (java.util.Date)rs.getDate(3);
                  // Compare the day alone: dateValue carries the time of day
                  if (!dVal.toString().equals(dateValue.toString()))
                  {
                     reporter.reportFailure(this, "Date Error:"+dVal+", expect:"+dateValue);
                     break;
                  }

                  // Compare without the fractional seconds
                  java.sql.Timestamp tVal = rs.getTimestamp(4);
                  // Timestamp.toString always includes a fractional part after a dot, so indexOf
                  // never returns -1 here. If the written value prints with .123 and the stored
                  // one with .0, both are cut at the dot and the prefixes compare equal.
                  int mspos = timeValue.toString().indexOf('.');
                  String etString = timeValue.toString().substring(0, mspos);
                  int gotpos = tVal.toString().indexOf('.');
                  String gtString = tVal.toString().substring(0, gotpos);

                  if (!etString.equals(gtString))
                  {
                     reporter.reportFailure(this, "Timestamp Error in:"
                                            + etString + " out:" + gtString
                                            + tVal+ " time:"+tVal.getTime()+", expect:"+timeValue+ " time:"+timeValue.getTime());
                     break;
                  }
                  float fVal = rs.getFloat("COL_FLOAT");
                  if (fVal != floatValue)
                  {
                     reporter.reportFailure(this, "FLoat Error:"+fVal+", expect:"+floatValue);
                     break;
                  }
                  // The two-argument getBigDecimal asks for scale 4, and BigDecimal.equals
                  // compares scale as well as value. So 1234.1234 read back with scale 4 matches
                  // decValue exactly.
                  BigDecimal actual = rs.getBigDecimal("COL_DECIMAL", 4);
                  if (!actual.equals(decValue))
                  {
                     reporter.reportFailure(this, "Decimal Error:"+actual+", expect:"+decValue);
                     break;
                  }
                  loop++;
               }
            }
         }
      }
      catch (SQLException ex)
      {
         // Any SQL error ends both passes and is reported as a failure carrying only its message.
         reporter.reportFailure(this, ex.getMessage());
      }
   }
}
