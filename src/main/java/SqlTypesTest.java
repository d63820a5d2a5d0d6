/*
 * Checks that each SQL column type round-trips through JDBC by reading back the row SqlTypeTable
 * inserted and comparing every value with that table's typeInfos metadata. runTest creates and
 * fills the table, selects all columns, moves to the first row, then makes 100 passes over that
 * one row. Each pass rechecks FCHAR, and for the j values that have a branch it reads one named
 * column with getObject, casts it to the expected Java class and compares it with typeInfos[j].
 * Mismatches go to reporter.reportFailure and checking goes on. A ClassCastException ends only the
 * current pass, while any other exception ends the whole test.
 */
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Reports every mismatch through the reporter field from TestBase instead of throwing, so one run
 * can list several wrong columns.
 */
class SqlTypesTest extends TestBase
{
	boolean useBytes = true;
	
    public SqlTypesTest(TestLogger logger)
    {
        super(logger);
    }
    /**
     * Uses conn.connection directly for the Statement; the checks read only the first row of the
     * result, and a failed check never stops the later ones.
     */
    public void runTest(DbConnection conn)
    {
        // The table must be created and filled before the SELECT, because every check compares the
        // stored row with table.typeInfos, the same metadata used to insert it.
        SqlTypeTable table = new SqlTypeTable(this, reporter);
        table.createTable(SqlTypeTable.MODE_ALL);
        table.insertRows(SqlTypeTable.MODE_ALL, 1);

        try
        {
            Statement statement = conn.connection.createStatement();
            // Selecting every column lets each branch look its column up by name regardless of
            // column order; the query relies on getTableName() naming the table just filled.
            String sql = "SELECT * from " + getTableName();
            ResultSet results = statement.executeQuery(sql);
            results.getMetaData().getColumnCount();
            boolean boolVal;
            // The return value is not checked, so an empty result makes the first getter throw
            // SQLException, which the outer catch reports, ending the test.
            results.next();
			
			int value = -3;
				
            // j picks the column to check and is also the index into typeInfos. Only j values 0 to
            // 7, 9 to 19 and 21 to 28 have a branch; every other pass, for example j == 8 or j ==
            // 50, runs only the FCHAR check.
            for (int j = 0; j < 100; j++)
            {
                Integer intVal;
                Short smallIntVal;
                Short tinyIntVal;
                BigDecimal bigDecimalVal;
                Double doubleVal;  
                Timestamp dateVal;
                Timestamp smallDateVal;
                String charVal;
                String varCharVal;
                byte[] binaryVal = null;
                byte[] varBinaryVal = null;
                byte[] imageVal = null;
                String textVal;
				
                // This inner try covers one pass only, so a wrong result class reported here still
                // lets the next j run.
                try
                {
					if (j == -10)
					{
						String columnName = "FSMALLINT_NO_NULL";
                        
                        intVal = (Integer)results.getObject(columnName);
                        
                        Integer expected = (Integer)table.typeInfos[22].defaultValue;
                        if (intVal.intValue() != expected.intValue())
                            reporter.reportFailure(this, "Small integer no null value wrong. Got=" + intVal
                               + " expected=" + expected);
                        
					}
                    // Runs on every pass, so a wrong FCHAR value is reported once per pass; trim()
                    // removes the padding a fixed-width CHAR column adds to shorter values.
                    String columnName = "FCHAR";
                    
                    charVal = results.getString(columnName).trim();
                    String expectedChar = (String)table.typeInfos[11].defaultValue;
                    if (!charVal.equals(expectedChar))
                        reporter.reportFailure(this, "String value wrong. Got=" + charVal
                               + " expected=" + expectedChar);
					
                    // The column named in each branch must sit at index j of typeInfos; for
                    // example j == 4 reads FDECIMAL and compares it with typeInfos[4].
                    if (j == 0)
                    {
                        columnName = "FBIT";
                        
                        // Unboxing a NULL column throws NullPointerException, not
                        // ClassCastException, so it escapes the per-pass catch and ends all
                        // remaining checks.
                        boolVal = ((Boolean)results.getObject(columnName)).booleanValue();
                        
                        Boolean b = (Boolean)table.typeInfos[j].defaultValue;
                        if (boolVal != b.booleanValue())
                            reporter.reportFailure(this, "Boolean value wrong. Got=" + boolVal
                               + " expected=" + b);
                    }
                    
                    if (j == 1)
                    {
                        columnName = "FINT";
                        
                        intVal = (Integer)results.getObject(columnName);
                        
                        Integer expected = (Integer)table.typeInfos[j].defaultValue;
                        if (intVal.intValue() != expected.intValue())
                            reporter.reportFailure(this, "Integer value wrong. Got=" + intVal
                               + " expected=" + expected);
                        
					}
					if (j == 2)
					{
                        columnName = "FSMALLINT";
                        
                        // The driver must return Short for this column; any other wrapper class
                        // fails the cast and is reported by the per-pass catch.
                        smallIntVal = (Short)results.getObject(columnName);
                        
                        Short expected = (Short)table.typeInfos[j].defaultValue;
                        if (smallIntVal.shortValue() != expected.shortValue())
                            reporter.reportFailure(this, "Small integer value wrong. Got=" + smallIntVal
                               + " expected=" + expected);
					}
					if (j == 3)
					{
                        columnName = "FTINYINT";
                        
                        // TINYINT is read as a Short here as well, so a driver returning Integer
                        // or Byte is reported as a cast failure.
                        tinyIntVal = (Short)results.getObject(columnName);
                        
                        Short expected = (Short)table.typeInfos[j].defaultValue;
                        if (tinyIntVal.shortValue() != expected.shortValue())
                            reporter.reportFailure(this, "Tiny integer value wrong. Got=" + tinyIntVal
                               + " expected=" + expected);
					}
					if (j == 4)
					{
                        columnName = "FDECIMAL";
                        
                        bigDecimalVal = (BigDecimal)results.getObject(columnName);
                        
                        BigDecimal expected = (BigDecimal)table.typeInfos[j].defaultValue;
                        // BigDecimal.compareTo ignores scale, so a stored 2.50 matches an expected
                        // 2.5, where equals would report a mismatch.
                        if (bigDecimalVal.compareTo(expected) != 0)
                            reporter.reportFailure(this, "Big decimal value wrong. Got=" + bigDecimalVal
                               + " expected=" + expected);
					}
					if (j == 5)
                    {
                        columnName = "FMONEY";
                        
                        Object moneyVal = results.getObject(columnName);
                        // The exact class name must match, so even a subclass of BigDecimal is
                        // reported as wrong; only after that check is the value read again and
                        // compared by compareTo.
                        if (!moneyVal.getClass().getName().equals("java.math.BigDecimal"))
                            reporter.reportFailure(this, "Money class wrong. Got=" + moneyVal.getClass().getName());
                        else
                        {
                            bigDecimalVal = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal expected = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal.compareTo(expected) != 0)
                                reporter.reportFailure(this, "Money value wrong. Got=" + bigDecimalVal
                                   + " expected=" + expected);
                        }
					}
					if (j == 6)
                    {
                        columnName = "FSMALLMONEY";
                        
                        Object moneyVal = results.getObject(columnName);
                        if (!moneyVal.getClass().getName().equals("java.math.BigDecimal"))
                            reporter.reportFailure(this, "Money class wrong. Got=" + moneyVal.getClass().getName());
                        else
                        {
                           // Same check as FMONEY, against typeInfos[6].
                           BigDecimal bigDecimalVal1 = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal expected = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal1.compareTo(expected) != 0)
                           
                                reporter.reportFailure(this, "Small money value wrong. Got=" + bigDecimalVal1
                                   + " expected=" + expected);
                        }
					}
					if (j == 7)
					{
                        columnName = "FFLOAT";
                        
                        doubleVal = (Double)results.getObject(columnName);
                        
                        Double expected = (Double)table.typeInfos[j].defaultValue;
                        // Double.compareTo allows no tolerance: the bits must match, except that
                        // NaN equals NaN while 0.0 and -0.0 differ.
                        if (doubleVal.compareTo(expected) != 0)
                            reporter.reportFailure(this, "Double wrong. Got=" + doubleVal
                                + " expected=" + expected);
					}
					if (j == 9)
					{
                        columnName = "FDATETIME";
                        
                        dateVal = (Timestamp)results.getObject(columnName);
                        
                        Timestamp expected = (Timestamp)table.typeInfos[j].defaultValue;
                        // Timestamp.toString() has the form yyyy-mm-dd hh:mm:ss.fffffffff, so the
                        // first 19 characters stop at whole seconds and differences in fractional
                        // seconds are ignored.
                        String gotSeconds = dateVal.toString().substring(0, 19);
                        String expectedSeconds = expected.toString().substring(0, 19);
                        if (!gotSeconds.equals(expectedSeconds))
                            reporter.reportFailure(this, "Date wrong. Got=" + gotSeconds
                                + " expected=" + expectedSeconds);
					}
					if (j == 10)
					{
						columnName = "FSMALLDATETIME";
						
						smallDateVal = (Timestamp)results.getObject(columnName);
						
						// Expects roundedTimestamp() instead of defaultValue and compares with
						// full compareTo, unlike FDATETIME, which compares only down to the
						// second.
						Timestamp expected = (Timestamp)table.typeInfos[j].roundedTimestamp();
						// Not checked on 1.2 runtimes
						if (!System.getProperties().getProperty("java.runtime.version").startsWith("1.2"))
						{
							if (smallDateVal.compareTo(expected) != 0)
								reporter.reportFailure(this, "Small date wrong. Got=" + smallDateVal
									+ " expected=" + expected);
						}
					}
					if (j == 11)
					{
                        columnName = "FCHAR";
                        
                        // Same column as the check at the top of each pass, read here through
                        // getObject and a String cast instead of getString.
                        charVal = ((String)(results.getObject(columnName))).trim();
                        
                        String expected = (String)table.typeInfos[j].defaultValue;
                        if (charVal.compareTo(expected) != 0)
                            reporter.reportFailure(this, "Char wrong. Got=" + charVal
                                + " expected=" + expected);
					}
					if (j == 12)
					{
                        columnName = "FVARCHAR";
                        
                        // Not trimmed, unlike the CHAR columns, so any extra trailing spaces in
                        // the returned value count as a mismatch.
                        varCharVal = (String)results.getObject(columnName);
                        
                        String expected = (String)table.typeInfos[j].defaultValue;
                        if (varCharVal.compareTo(expected) != 0)
                            reporter.reportFailure(this, "Varchar wrong. Got=" + varCharVal
                                + " expected=" + expected);
					}
					if (j == 13)
					{
                        columnName = "FNCHAR";
                        
                        // NCHAR is fixed width like CHAR, so its padding is trimmed before
                        // comparing.
                        charVal = ((String)(results.getObject(columnName))).trim();
                        
                        String expected = (String)table.typeInfos[j].defaultValue;
                        if (charVal.compareTo(expected) != 0)
                            reporter.reportFailure(this, "FNCHAR wrong. Got=" + charVal
                                + " expected=" + expected);
					}
					if (j == 14)
					{
                        columnName = "FNVARCHAR";
                        
                        charVal = ((String)(results.getObject(columnName))).trim();
                        
                        String expected = (String)table.typeInfos[j].defaultValue;
                        if (charVal.compareTo(expected) != 0)
                            reporter.reportFailure(this, "FNVARCHAR wrong. Got=" + charVal
                                + " expected=" + expected);
					}
					if (j == 15)
					{
						columnName = "FBINARY";
						
						// Elements are compared before the length, so a returned array shorter
						// than expected raises an index exception, which the outer catch reports
						// before ending the test.
						binaryVal = (byte[])results.getObject(columnName);
						
						byte[] expected = (byte[])table.typeInfos[j].defaultValue;
						for (int i = 0; i < expected.length; i++)
						{
							if (binaryVal[i] != expected[i])
								reporter.reportFailure(this, "Binary wrong. Element:" + i
									+ " Got=" + binaryVal[i]
									+ " expected=" + expected[i]);
						}
						
						// The length is compared with the declared typeInfos length field, not
						// with expected.length. FVARBINARY and FIMAGE compare with the expected array
						// length instead.
						if (binaryVal.length != table.typeInfos[j].length)
							reporter.reportFailure(this, "Binary length wrong. Got=" + binaryVal.length
								+ " expected=" + table.typeInfos[j].length);
					}
					if (j == 16)
					{
                        columnName = "FVARBINARY";
                        
						// Same element-then-length order as FBINARY; here the length must equal
						// the expected array's length exactly.
						varBinaryVal = (byte[])results.getObject(columnName);
                        
                        byte[] expected = (byte[])table.typeInfos[j].defaultValue;
                        for (int i = 0; i < expected.length; i++)
                        {
                            if (varBinaryVal[i] != expected[i])
                                reporter.reportFailure(this, "Varbinary wrong. Element:" + i
                                    + " Got=" + varBinaryVal[i]
                                    + " expected=" + expected[i]);
                        }
                        
                        if (varBinaryVal.length != expected.length)
                            reporter.reportFailure(this, "Varbinary length wrong. Got=" + varBinaryVal.length
                                + " expected=" + expected.length);
					}
					if (j == 17)
					{
                        columnName = "FTEXT";
                        
                        textVal = (String)results.getObject(columnName);
                        
                        String txt = (String)table.typeInfos[j].defaultValue;
                        if (textVal.compareTo(txt) != 0)
                            reporter.reportFailure(this, "Text wrong. Got=" + textVal
                                + " expected=" + txt);
					}
					if (j == 18)
					{
						columnName = "FIMAGE";
						
						// The driver may return the image as a byte array or as a stream
						Object o = results.getObject(columnName);
						// A byte[] is used directly; any other result is cast to InputStream, so a
						// different class ends the pass through the ClassCastException handler.
						if (o instanceof byte[])
							imageVal = (byte[])o;
						else
						{
							InputStream is = (InputStream)o;
							// Read to the end of the stream; available() and a single read may
							// give only part of the image.
							imageVal = is.readAllBytes();
						}
						
						byte[] expected = (byte[])table.typeInfos[j].defaultValue;
						// Compared element by element and then by length, as for FVARBINARY.
						for (int i = 0; i < expected.length; i++)
						{
							if (imageVal[i] != expected[i])
								reporter.reportFailure(this, "Image wrong. Element:" + i
									+ " Got=" + imageVal[i]
									+ " expected=" + expected[i]);
						}
						
						if (imageVal.length != expected.length)
							reporter.reportFailure(this, "Varbinary length wrong. Got=" + imageVal.length
								+ " expected=" + expected.length);
					}
					if (j == 19)
					{
						columnName = "FINT_IDENTITY_NO_NULL";
						
                        intVal = (Integer)results.getObject(columnName);
                        
                        // The expected value is fixed at 1 rather than taken from typeInfos, so
                        // the check assumes the identity column of the row read holds 1.
                        Integer expected = new Integer(1);
                        if (intVal.intValue() != expected.intValue())
                            reporter.reportFailure(this, "Identifier value wrong. Got=" + intVal
                               + " expected=" + expected);
						
					}
					if (j == 21)
					{
                        columnName = "FINT_NO_NULL";
                        
                        intVal = (Integer)results.getObject(columnName);
                        
                        Integer expected = (Integer)table.typeInfos[j].defaultValue;
                        if (intVal.intValue() != expected.intValue())
                            reporter.reportFailure(this, "Integer no null value wrong. Got=" + intVal
                               + " expected=" + expected);
					}
					if (j == 22)
					{
                        columnName = "FSMALLINT_NO_NULL";
                        
                        // Same Short cast and comparison as FSMALLINT, against typeInfos[22].
                        smallIntVal = (Short)results.getObject(columnName);
                        
                        Short expected = (Short)table.typeInfos[j].defaultValue;
                        if (smallIntVal.shortValue() != expected.shortValue())
                            reporter.reportFailure(this, "Small integer no null value wrong. Got=" + smallIntVal
                               + " expected=" + expected);
					}
					if (j == 23)
					{
                        columnName = "FTINYINT_NO_NULL";
                        // Read as Short like the nullable FTINYINT column.
                        tinyIntVal = (Short)results.getObject(columnName);
                        Short expected = (Short)table.typeInfos[j].defaultValue;
                        if (tinyIntVal.shortValue() != expected.shortValue())
                            reporter.reportFailure(this, "Tiny integer no null value wrong. Got=" + tinyIntVal
                               + " expected=" + expected);
					}
					if (j == 24)
					{
                        columnName = "FMONEY_NO_NULL";
                        
                        Object moneyVal = results.getObject(columnName);
                        // Same exact-class check and scale-insensitive compare as FMONEY, against
                        // typeInfos[24].
                        if (!moneyVal.getClass().getName().equals("java.math.BigDecimal"))
                            reporter.reportFailure(this, "Money non null class wrong. Got=" + moneyVal.getClass().getName());
                        else
                        {
                            bigDecimalVal = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal expected = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal.compareTo(expected) != 0)
                                reporter.reportFailure(this, "Money non null value wrong. Got=" + bigDecimalVal
                                   + " expected=" + expected);
                        }
					}
					if (j == 25)
					{
                        columnName = "FSMALLMONEY_NO_NULL";
                        
                        Object moneyVal = results.getObject(columnName);
                        // Same exact-class check and scale-insensitive compare as FSMALLMONEY,
                        // against typeInfos[25].
                        if (!moneyVal.getClass().getName().equals("java.math.BigDecimal"))
                            reporter.reportFailure(this, "Small money non null class wrong. Got=" + moneyVal.getClass().getName());
                        else
                        {
                            bigDecimalVal = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal expected = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal.compareTo(expected) != 0)
                                reporter.reportFailure(this, "Small money non null value wrong. Got=" + bigDecimalVal
                                   + " expected=" + expected);
                        }
					}
					if (j == 26)
					{
                        columnName = "FDATETIME_NO_NULL";
                        
                        dateVal = (Timestamp)results.getObject(columnName);
                        
                        Timestamp expected = (Timestamp)table.typeInfos[j].defaultValue;
                        // Compared only down to whole seconds, as for FDATETIME.
                        String gotSeconds = dateVal.toString().substring(0, 19);
                        String expectedSeconds = expected.toString().substring(0, 19);
                        if (!gotSeconds.equals(expectedSeconds))
                            reporter.reportFailure(this, "Date non null wrong. Got=" + gotSeconds
                                + " expected=" + expectedSeconds);
					}
					if (j == 27)
					{
						columnName = "FSMALLDATETIME_NO_NULL";
						
						smallDateVal = (Timestamp)results.getObject(columnName);
						
						// Compared against roundedTimestamp() like FSMALLDATETIME, but with no
						// runtime version check, so this comparison runs on every runtime.
						Timestamp expected = (Timestamp)table.typeInfos[j].roundedTimestamp();
						if (smallDateVal.compareTo(expected) != 0)
							reporter.reportFailure(this, "Small date non null wrong. Got=" + smallDateVal
								+ " expected=" + expected);
					}
					if (j == 28)
					{
                        columnName = "FFLOAT_NO_NULL";
                        
                        // Exact Double.compareTo, as for FFLOAT, against typeInfos[28].
                        doubleVal = (Double)results.getObject(columnName);
                        
                        Double expected = (Double)table.typeInfos[j].defaultValue;
                        if (doubleVal.compareTo(expected) != 0)
                            reporter.reportFailure(this, "Double non null wrong. Got=" + doubleVal
                                + " expected=" + expected);
					}
                }
                catch (ClassCastException cce)
                {
                    // The trace is printed and the message reported; the loop then moves to the
                    // next j.
                    cce.printStackTrace();
                    reporter.reportFailure(this, cce.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            // Reached by SQLException, NullPointerException, index errors and the IOException from
            // readAllBytes; any of these stops every remaining pass, so later columns go
            // unchecked.
            e.printStackTrace();
            reporter.reportFailure(this, e.getMessage());
        }
    }
}
