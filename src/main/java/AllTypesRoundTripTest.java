/*
 * Writes one row covering every column of AllTypes through a prepared insert, then reads the table
 * back and reports each column whose value differs from what was sent. The insert half and the
 * check half share the same local values (the floats, the date and timestamp, the test string and
 * both byte arrays), so both halves must keep using the same variables. A mismatch is reported and
 * the test goes on, while an SQLException stops the remaining checks and is reported once.
 */
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

class AllTypesRoundTripTest extends TestBase
{
  public AllTypesRoundTripTest(TestLogger r)
  {
    super(r);
  }

  public void runTest(DbConnection conn)
  {
    PreparedStatement stmt;
    ResultSet rs;
    boolean b4;
    int val,i,lineLength;
    int b;
    int c;
    float d;
    float e,f,g,h,k;

    try
    {
      // The 21 placeholders are bound by the running index parm in the column order listed here,
      // so adding or reordering a column means moving the matching set call. FINT_NULL is not
      // named, so the inserted row leaves it for the null check further down.
      stmt =
          conn.connection.prepareStatement("INSERT INTO AllTypes (FBIT, FINT, FSMALLINT, FTINYINT , FDECIMAL, FMONEY, FSMALLMONEY, FFLOAT, FREAL , FDATE, FDATETIME, FSMALLDATETIME , FCHAR, FVARCHAR , FNCHAR, FNVARCHAR , FBINARY, FVARBINARY , FTEXT, FNTEXT, FIMAGE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

      int parm = 1;
      stmt.setBoolean(parm++, true);
      stmt.setInt(parm++, 11);
      stmt.setShort(parm++, (short) 22);
      stmt.setByte(parm++, (byte) 33);
      // e, f and k all come from 1234.5678, and g and h come from 1234.56. Each is read back with
      // getFloat and compared with exact float equality, so every column must round-trip to the
      // very same float.
      e = new Float(1234.5678).floatValue();
      f = new Float(1234.5678).floatValue();
      g = new Float(1234.56).floatValue();
      h = new Float(1234.56).floatValue();
      k = new Float(1234.5678).floatValue();
      // Binding order is FDECIMAL=e, FMONEY=g, FSMALLMONEY=h, FFLOAT=k, FREAL=f. FREAL is later
      // compared with k, which holds the same value as f.
      stmt.setFloat(parm++, e);
      stmt.setFloat(parm++, g);
      stmt.setFloat(parm++, h);
      stmt.setFloat(parm++, k);
      stmt.setFloat(parm++, f);

      // The three values come from separate clock reads. Only sqlDate and ts are bound, and
      // sqlDate goes to both FDATE and FSMALLDATETIME.
      java.sql.Date sqlDate = new java.sql.Date(System.currentTimeMillis());
      java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis());
      java.sql.Timestamp ts2 = new java.sql.Timestamp(System.currentTimeMillis());
      stmt.setDate(parm++, sqlDate);
      stmt.setTimestamp(parm++, ts);
      stmt.setDate(parm++, sqlDate);

      String testStr = "This is the string";

      // One string fills all four character columns. The fixed-width CHAR and NCHAR reads are
      // trimmed before comparing, while the VARCHAR reads must match exactly.
      stmt.setString(parm++, testStr);
      stmt.setString(parm++, testStr);
      stmt.setString(parm++, testStr);
      stmt.setString(parm++, testStr);

      // byteArr holds 0 through 9 and is bound to FBINARY, FVARBINARY and FIMAGE.
      byte [] byteArr = new byte[10];
      for (val = 0;val < 10;val++)
	byteArr[val] = (byte)val;

      stmt.setBytes(parm++,byteArr);
      stmt.setBytes(parm++,byteArr);

      byte [] byteArr2 = new byte[100];
      // Letters cycle A to Z by val % 26, so 100 bytes give three full alphabets followed by A
      // through V. This text is bound to FTEXT and FNTEXT.
      for (val = 0;val < 100;val++)
        byteArr2[val] = (byte) ('A'+(val % 26));

      stmt.setString(parm++,new String(byteArr2));
      stmt.setString(parm++,new String(byteArr2));

      stmt.setBytes(parm++,byteArr);

      stmt.executeUpdate();
      stmt.close();

      // There is no WHERE clause. The checks read only the first row returned and assume it is the
      // row just inserted.
      stmt =
          conn.connection.prepareStatement("Select FBIT,FINT,FINT_NULL,FSMALLINT,FTINYINT," +
                                           "FDECIMAL,FMONEY,FSMALLMONEY,FFLOAT,FREAL,FDATE,FDATETIME,FSMALLDATETIME," +
                                           "FCHAR,FVARCHAR,FNCHAR,FNVARCHAR,FBINARY,FVARBINARY,FTEXT,FIMAGE from AllTypes");

      rs = stmt.executeQuery();
      rs.next();

      b4 = rs.getBoolean("FBIT");
      if (!b4)
        reporter.report(this,"Wrong bit value:"+b4);

      val = rs.getInt("FINT");
      if (val != 11)
        reporter.report(this,"Wrong int value:"+val);

      // getInt returns 0 for SQL NULL, so wasNull is what tells a null column from a stored zero.
      val = rs.getInt("FINT_NULL");
      if (!rs.wasNull())
	reporter.report(this,"column should be null:");

      b = rs.getInt("FSMALLINT");
      if (b != 22)
        reporter.report(this,"Wrong smallint value:"+b);

      c = rs.getInt("FTINYINT");
      if (c != 33)
        reporter.report(this,"Wrong tinyint value:"+c);



      d = rs.getFloat("FDECIMAL");
      if (d != e)
        reporter.report(this,"Wrong decimal value:"+d+" "+e);

      d = rs.getFloat("FMONEY");

      if (d != g)
        reporter.report(this,"Wrong money value:"+d+" "+g);

      d = rs.getFloat("FSMALLMONEY");

      if (d != h)
        reporter.report(this,"Wrong small money value:"+d+" "+h);

      d = rs.getFloat("FFLOAT");
      if (d != k)
        reporter.report(this,"Wrong float value:"+d+" "+k);

      d = rs.getFloat("FREAL");
      if (d != k)
        reporter.report(this,"Wrong real value:"+d+" "+k);

      // Date.toString gives yyyy-mm-dd, so only the calendar day is compared and any time part
      // held by the column is ignored.
      java.sql.Date dateVal = rs.getDate("FDATE");
      if (!dateVal.toString().equals(sqlDate.toString()))
        reporter.report(this,"Wrong date value:"+dateVal.toString()+" "+sqlDate.toString());

      java.sql.Date smallDateVal = rs.getDate("FSMALLDATETIME");
      if (!smallDateVal.toString().equals(sqlDate.toString()))
        reporter.report(this,"Wrong date value:"+smallDateVal.toString()+" "+sqlDate.toString());

      java.sql.Timestamp dateTimeVal = rs.getTimestamp("FDATETIME");

      // Timestamp.toString has the form yyyy-mm-dd hh:mm:ss.fffffffff. The first 18 characters
      // stop at the tens digit of the seconds, so 10:20:31 and 10:20:35 compare equal and
      // fractions never count.
      String gotTimeText = dateTimeVal.toString().substring(0,18);
      String sentTimeText = ts.toString().substring(0,18);

      if (!gotTimeText.equals(sentTimeText))
	reporter.report(this,"Wrong date value:"+dateTimeVal.toString()+" "+ts.toString());

      String str = rs.getString("FCHAR");
      if (!str.trim().equals(testStr))
        reporter.report(this,"Wrong char value:"+str);

      str = rs.getString("FVARCHAR");
      if (!str.equals(testStr))
        reporter.report(this,"Wrong varchar value:"+str);

      str = rs.getString("FNCHAR");
      if (!str.trim().equals(testStr))
        reporter.report(this,"Wrong nchar value:"+str);

      str = rs.getString("FNVARCHAR");
      if (!str.equals(testStr))
        reporter.report(this,"Wrong nvarchar value:"+str);

      // For FBINARY only the length is checked: 32 bytes are expected back although 10 were
      // written.
      byte [] barr = rs.getBytes("FBINARY");
      lineLength = barr.length;
      if (lineLength != 32)
	reporter.report(this,"Wrong byte[] length:"+lineLength);

      barr = rs.getBytes("FVARBINARY");
      lineLength = barr.length;
      if (lineLength != byteArr.length)
	reporter.report(this,"Wrong var byte[] length:"+lineLength);

      // Each differing byte is reported on its own line, not only the first one found.
      for (val = 0;val < barr.length;val++)
      {
	if (barr[val] != byteArr[val])
	  reporter.report(this,"Wrong byte value at index:"+val);
      }

        // FTEXT must equal the 100-letter string exactly, with no trimming.
        str = rs.getString("FTEXT");
      if (!str.equals(new String(byteArr2)))
	reporter.report(this,"Wrong FTEXT value:"+str);


      barr = rs.getBytes("FIMAGE");
      lineLength = barr.length;
      if (lineLength != byteArr.length)
	reporter.report(this,"Wrong var byte[] length:"+lineLength);

      for (val = 0;val < barr.length;val++)
      {
	if (barr[val] != byteArr[val])
	  reporter.report(this,"Wrong byte value at index:"+val);
      }
      stmt.close();
    }
    catch (SQLException ex)
    {
      // Any SQLException ends the test at the failing step, and the exception itself is reported.
      reporter.report(this,ex);
    }
  }
}
