import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Reads back the row written through SqlTypeTable and compares each column's Java type and value
 * with the matching table.typeInfos entry. Mismatches are reported through reporter and are not
 * thrown.
 */
class SqlTypesTest extends TestBase
{
	boolean useBytes = true;
	
    public SqlTypesTest(TestLogger logger)
    {
        super(logger);
    }
    /**
     * Builds the table and one row, selects every column, then checks the columns one pass at a
     * time. Every failure is reported and none is rethrown, so the caller sees the test finish
     * normally.
     */
    public void runTest(DbConnection conn)
    {
        SqlTypeTable table = new SqlTypeTable(this, reporter);
        table.createTable(1);
        table.insertRows(1, 1);

        try
        {
            Statement statement = conn.connection.createStatement();
            String sql = "SELECT * from " + getTableName();
            ResultSet results = statement.executeQuery(sql);
            results.getMetaData().getColumnCount();
            boolean boolVal;
            // Only the first row is read. The return value of next() is not checked, so an empty
            // result surfaces as an exception from the first getter.
            results.next();
			
			int value = -3;
				
            // j is both the pass counter and the index into table.typeInfos, so each column check
            // must use the typeInfos entry at that same index. FCHAR is checked on every pass.
            // Indexes 8, 20 and 29 to 99 have no column block of their own, so only FCHAR is
            // checked on those passes.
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
				
                // Only ClassCastException is caught per iteration, so a column that comes back as
                // an unexpected Java type is reported and the loop goes on. A SQLException, or a
                // NullPointerException from a NULL column, goes to the outer catch and ends the
                // whole test after one report.
                try
                {
					if (j == -10)
					{
						String columnName = "FSMALLINT_NO_NULL";
                        
                        intVal = (Integer)results.getObject(columnName);
                        
                        Integer x = (Integer)table.typeInfos[22].defaultValue;
                        if (intVal.intValue() != x.intValue())
                            reporter.reportFailure(this, "Small integer no null value wrong. Got=" + intVal
                               + " expected=" + x);
                        
					}
                    String columnName = "FCHAR";
                    
                    // Trimmed because fixed-width CHAR values may carry trailing padding. A NULL
                    // value makes trim throw, and that ends the test through the outer catch.
                    charVal = results.getString(columnName).trim();
                    String x = (String)table.typeInfos[11].defaultValue;
                    if (!charVal.equals(x))
                        reporter.reportFailure(this, "String value wrong. Got=" + charVal
                               + " expected=" + x);
					
                    if (j == 0)
                    {
                        columnName = "FBIT";
                        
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
                        
                        Integer x1 = (Integer)table.typeInfos[j].defaultValue;
                        if (intVal.intValue() != x1.intValue())
                            reporter.reportFailure(this, "Integer value wrong. Got=" + intVal
                               + " expected=" + x1);
                        
					}
					if (j == 2)
					{
                        columnName = "FSMALLINT";
                        
                        // The cast requires Short. A driver that returns any other type for
                        // SMALLINT fails this column through the ClassCastException handler.
                        smallIntVal = (Short)results.getObject(columnName);
                        
                        Short x2 = (Short)table.typeInfos[j].defaultValue;
                        if (smallIntVal.shortValue() != x2.shortValue())
                            reporter.reportFailure(this, "Small integer value wrong. Got=" + smallIntVal
                               + " expected=" + x2);
					}
					if (j == 3)
					{
                        columnName = "FTINYINT";
                        
                        // TINYINT is also expected as Short, so it uses the same cast and the same
                        // failure path as SMALLINT.
                        tinyIntVal = (Short)results.getObject(columnName);
                        
                        Short x3 = (Short)table.typeInfos[j].defaultValue;
                        if (tinyIntVal.shortValue() != x3.shortValue())
                            reporter.reportFailure(this, "Tiny integer value wrong. Got=" + tinyIntVal
                               + " expected=" + x3);
					}
					if (j == 4)
					{
                        columnName = "FDECIMAL";
                        
                        bigDecimalVal = (BigDecimal)results.getObject(columnName);
                        
                        BigDecimal x4 = (BigDecimal)table.typeInfos[j].defaultValue;
                        // compareTo ignores scale, where equals does not. 1.50 and 1.5 compare as
                        // 0 here, but equals would report them different.
                        if (bigDecimalVal.compareTo(x4) != 0)
                            reporter.reportFailure(this, "Big decimal value wrong. Got=" + bigDecimalVal
                               + " expected=" + x4);
					}
					if (j == 5)
                    {
                        columnName = "FMONEY";
                        
                        Object moneyVal = results.getObject(columnName);
                        // The exact class name is required, so a subclass of BigDecimal is
                        // reported as a class failure rather than accepted. The second getObject
                        // below reads the same column again.
                        if (!moneyVal.getClass().getName().equals("java.math.BigDecimal"))
                            reporter.reportFailure(this, "Money class wrong. Got=" + moneyVal.getClass().getName());
                        else
                        {
                            bigDecimalVal = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal x4 = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal.compareTo(x4) != 0)
                                reporter.reportFailure(this, "Money value wrong. Got=" + bigDecimalVal
                                   + " expected=" + x4);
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
                           BigDecimal bigDecimalVal1 = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal x4 = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal1.compareTo(x4) != 0)
                           
                                reporter.reportFailure(this, "Small money value wrong. Got=" + bigDecimalVal1
                                   + " expected=" + x4);
                        }
					}
					if (j == 7)
					{
                        columnName = "FFLOAT";
                        
                        doubleVal = (Double)results.getObject(columnName);
                        
                        Double x5 = (Double)table.typeInfos[j].defaultValue;
                        // Double.compareTo is exact, with no tolerance. It also treats NaN as
                        // equal to NaN and orders -0.0 below 0.0.
                        if (doubleVal.compareTo(x5) != 0)
                            reporter.reportFailure(this, "Double wrong. Got=" + doubleVal
                                + " expected=" + x5);
					}
					if (j == 9)
					{
                        columnName = "FDATETIME";
                        
                        dateVal = (Timestamp)results.getObject(columnName);
                        
                        Timestamp x6 = (Timestamp)table.typeInfos[j].defaultValue;
                        // Timestamp.toString starts with a 19-character year-to-seconds part, so
                        // only whole seconds are compared. Two values that differ only in
                        // fractional seconds pass.
                        String s1 = dateVal.toString().substring(0, 19);
                        String s2 = x6.toString().substring(0, 19);
                        if (!s1.equals(s2))
                            reporter.reportFailure(this, "Date wrong. Got=" + s1
                                + " expected=" + s2);
					}
					if (j == 10)
					{
						columnName = "FSMALLDATETIME";
						
						smallDateVal = (Timestamp)results.getObject(columnName);
						
						// The check uses altValue rather than value, and compareTo includes
						// nanoseconds. So the expected entry must match what the server stores for
						// this type exactly.
						Timestamp x6 = (Timestamp)table.typeInfos[j].roundedTimestamp();
						// Not checked on 1.2 runtimes
						if (!System.getProperties().getProperty("java.runtime.version").startsWith("1.2"))
						{
							if (smallDateVal.compareTo(x6) != 0)
								reporter.reportFailure(this, "Small date wrong. Got=" + smallDateVal
									+ " expected=" + x6);
						}
					}
					if (j == 11)
					{
                        columnName = "FCHAR";
                        
                        charVal = ((String)(results.getObject(columnName))).trim();
                        
                        String x7 = (String)table.typeInfos[j].defaultValue;
                        if (charVal.compareTo(x7) != 0)
                            reporter.reportFailure(this, "Char wrong. Got=" + charVal
                                + " expected=" + x7);
					}
					if (j == 12)
					{
                        columnName = "FVARCHAR";
                        
                        // Not trimmed, unlike the CHAR and NCHAR columns, so trailing spaces must
                        // match exactly.
                        varCharVal = (String)results.getObject(columnName);
                        
                        String x8 = (String)table.typeInfos[j].defaultValue;
                        if (varCharVal.compareTo(x8) != 0)
                            reporter.reportFailure(this, "Varchar wrong. Got=" + varCharVal
                                + " expected=" + x8);
					}
					if (j == 13)
					{
                        columnName = "FNCHAR";
                        
                        charVal = ((String)(results.getObject(columnName))).trim();
                        
                        String x7 = (String)table.typeInfos[j].defaultValue;
                        if (charVal.compareTo(x7) != 0)
                            reporter.reportFailure(this, "FNCHAR wrong. Got=" + charVal
                                + " expected=" + x7);
					}
					if (j == 14)
					{
                        columnName = "FNVARCHAR";
                        
                        // Trimmed even though the column is variable-width, unlike FVARCHAR.
                        charVal = ((String)(results.getObject(columnName))).trim();
                        
                        String x7 = (String)table.typeInfos[j].defaultValue;
                        if (charVal.compareTo(x7) != 0)
                            reporter.reportFailure(this, "FNVARCHAR wrong. Got=" + charVal
                                + " expected=" + x7);
					}
					if (j == 15)
					{
						columnName = "FBINARY";
						
						binaryVal = (byte[])results.getObject(columnName);
						
						byte[] b8 = (byte[])table.typeInfos[j].defaultValue;
						// The loop runs over the expected length. If the driver returns a shorter
						// array, the ArrayIndexOutOfBoundsException reaches the outer catch, and
						// the length check below is never reached.
						for (int i = 0; i < b8.length; i++)
						{
							if (binaryVal[i] != b8[i])
								reporter.reportFailure(this, "Binary wrong. Element:" + i
									+ " Got=" + binaryVal[i]
									+ " expected=" + b8[i]);
						}
						
						// The length is compared with the declared typeInfos length field, not
						// with b8.length. FVARBINARY and FIMAGE compare with the expected array
						// length instead.
						if (binaryVal.length != table.typeInfos[j].length)
							reporter.reportFailure(this, "Binary length wrong. Got=" + binaryVal.length
								+ " expected=" + table.typeInfos[j].length);
					}
					if (j == 16)
					{
                        columnName = "FVARBINARY";
                        
						varBinaryVal = (byte[])results.getObject(columnName);
                        
                        byte[] b9 = (byte[])table.typeInfos[j].defaultValue;
                        for (int i = 0; i < b9.length; i++)
                        {
                            if (varBinaryVal[i] != b9[i])
                                reporter.reportFailure(this, "Varbinary wrong. Element:" + i
                                    + " Got=" + varBinaryVal[i]
                                    + " expected=" + b9[i]);
                        }
                        
                        if (varBinaryVal.length != b9.length)
                            reporter.reportFailure(this, "Varbinary length wrong. Got=" + varBinaryVal.length
                                + " expected=" + b9.length);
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
						// Either form is accepted. A stream is drained into a byte array so that
						// both forms go through the same comparison.
						if (o instanceof byte[])
							imageVal = (byte[])o;
						else
						{
							InputStream is = (InputStream)o;
							// Read to the end of the stream; available() and a single read may
							// give only part of the image.
							imageVal = is.readAllBytes();
						}
						
						byte[] b10 = (byte[])table.typeInfos[j].defaultValue;
						for (int i = 0; i < b10.length; i++)
						{
							if (imageVal[i] != b10[i])
								reporter.reportFailure(this, "Image wrong. Element:" + i
									+ " Got=" + imageVal[i]
									+ " expected=" + b10[i]);
						}
						
						if (imageVal.length != b10.length)
							reporter.reportFailure(this, "Varbinary length wrong. Got=" + imageVal.length
								+ " expected=" + b10.length);
					}
					if (j == 19)
					{
						columnName = "FINT_IDENTITY_NO_NULL";
						
                        intVal = (Integer)results.getObject(columnName);
                        
                        // The expected identity value is the constant 1, not a typeInfos entry.
                        Integer x9 = new Integer(1);
                        if (intVal.intValue() != x9.intValue())
                            reporter.reportFailure(this, "Identifier value wrong. Got=" + intVal
                               + " expected=" + x9);
						
					}
					if (j == 21)
					{
                        columnName = "FINT_NO_NULL";
                        
                        intVal = (Integer)results.getObject(columnName);
                        
                        Integer x9 = (Integer)table.typeInfos[j].defaultValue;
                        if (intVal.intValue() != x9.intValue())
                            reporter.reportFailure(this, "Integer no null value wrong. Got=" + intVal
                               + " expected=" + x9);
					}
					if (j == 22)
					{
                        columnName = "FSMALLINT_NO_NULL";
                        
                        smallIntVal = (Short)results.getObject(columnName);
                        
                        Short x10 = (Short)table.typeInfos[j].defaultValue;
                        if (smallIntVal.shortValue() != x10.shortValue())
                            reporter.reportFailure(this, "Small integer no null value wrong. Got=" + smallIntVal
                               + " expected=" + x10);
					}
					if (j == 23)
					{
                        columnName = "FTINYINT_NO_NULL";
                        tinyIntVal = (Short)results.getObject(columnName);
                        Short x11 = (Short)table.typeInfos[j].defaultValue;
                        if (tinyIntVal.shortValue() != x11.shortValue())
                            reporter.reportFailure(this, "Tiny integer no null value wrong. Got=" + tinyIntVal
                               + " expected=" + x11);
					}
					if (j == 24)
					{
                        columnName = "FMONEY_NO_NULL";
                        
                        Object moneyVal = results.getObject(columnName);
                        if (!moneyVal.getClass().getName().equals("java.math.BigDecimal"))
                            reporter.reportFailure(this, "Money non null class wrong. Got=" + moneyVal.getClass().getName());
                        else
                        {
                            bigDecimalVal = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal x12 = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal.compareTo(x12) != 0)
                                reporter.reportFailure(this, "Money non null value wrong. Got=" + bigDecimalVal
                                   + " expected=" + x12);
                        }
					}
					if (j == 25)
					{
                        columnName = "FSMALLMONEY_NO_NULL";
                        
                        Object moneyVal = results.getObject(columnName);
                        if (!moneyVal.getClass().getName().equals("java.math.BigDecimal"))
                            reporter.reportFailure(this, "Small money non null class wrong. Got=" + moneyVal.getClass().getName());
                        else
                        {
                            bigDecimalVal = (BigDecimal)results.getObject(columnName);
                            
                            BigDecimal x13 = (BigDecimal)table.typeInfos[j].defaultValue;
                            if (bigDecimalVal.compareTo(x13) != 0)
                                reporter.reportFailure(this, "Small money non null value wrong. Got=" + bigDecimalVal
                                   + " expected=" + x13);
                        }
					}
					if (j == 26)
					{
                        columnName = "FDATETIME_NO_NULL";
                        
                        dateVal = (Timestamp)results.getObject(columnName);
                        
                        Timestamp x14 = (Timestamp)table.typeInfos[j].defaultValue;
                        String s1 = dateVal.toString().substring(0, 19);
                        String s2 = x14.toString().substring(0, 19);
                        if (!s1.equals(s2))
                            reporter.reportFailure(this, "Date non null wrong. Got=" + s1
                                + " expected=" + s2);
					}
					if (j == 27)
					{
						columnName = "FSMALLDATETIME_NO_NULL";
						
						smallDateVal = (Timestamp)results.getObject(columnName);
						
						Timestamp x14 = (Timestamp)table.typeInfos[j].roundedTimestamp();
						// This check has no runtime-version guard, unlike the FSMALLDATETIME
						// check.
						if (smallDateVal.compareTo(x14) != 0)
							reporter.reportFailure(this, "Small date non null wrong. Got=" + smallDateVal
								+ " expected=" + x14);
					}
					if (j == 28)
					{
                        columnName = "FFLOAT_NO_NULL";
                        
                        doubleVal = (Double)results.getObject(columnName);
                        
                        Double x15 = (Double)table.typeInfos[j].defaultValue;
                        if (doubleVal.compareTo(x15) != 0)
                            reporter.reportFailure(this, "Double non null wrong. Got=" + doubleVal
                                + " expected=" + x15);
					}
                }
                catch (ClassCastException cce)
                {
                    // One report per pass at most, because the exception skips the rest of that
                    // pass's checks.
                    cce.printStackTrace();
                    reporter.reportFailure(this, cce.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception other than ClassCastException stops all remaining column checks after
            // this single report.
            e.printStackTrace();
            reporter.reportFailure(this, e.getMessage());
        }
    }
}
