/*
 * Round-trips letter strings through a table whose text column type comes from the connection,
 * once with 14 characters and once with 500. Each pass inserts one row, selects all rows, checks
 * there is exactly one, and compares its text byte for byte. It then deletes every row so the next
 * pass again starts from an empty table. Each step's failure is reported with a prefix naming that
 * step, and the test carries on.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class VarcharRoundTripTest extends TestBase
{
  public VarcharRoundTripTest(TestLogger r)
  {
    super(r);
  }

  private void deleteAllRows(Connection connection)
  {
    // delete any records
    try
    {
      PreparedStatement stmt = connection.prepareStatement("DELETE FROM VarcharTest");
      stmt.execute();
      stmt.close();
    }
    catch (SQLException e)
    {
      reporter.report(this,"Delete all rows:"+e.toString());
    }
  }

  public void runTest(DbConnection conn)
  {
    PreparedStatement stmt = null;
    Statement selectStmt;
    int i;
    int len = 0;
    ResultSet rs ;

    int pass;
    byte [] bigArray = null;

    try
    {
      String myTextType = conn.getTextType();

      createTable(conn,"VarcharTest","(FLD1 INT, FLD2 "+myTextType+")");
    }
    catch (Exception e)
    {
      reporter.report(this,"Startup:"+e.toString());
    }



    // Pass 0 uses 14 characters and pass 1 uses 500. The 500 letters run through the alphabet 19
    // times (494 letters) and end on A through F.
    for (pass = 0;pass < 2;pass++)
    {
      if (pass == 0)
	len = 14;
      else
	len = 500;

      try
      {
        bigArray = new byte[len];
        for (i=0;i < len;i++)
        {
	  bigArray[i] = (byte)('A'+(i % 26) );
        }
        String bigString = new String(bigArray);
	stmt = conn.connection.prepareStatement("INSERT INTO VarcharTest (FLD1, FLD2) VALUES (?,?)");
	stmt.setInt(1,len);
	stmt.setString(2,bigString);
	stmt.executeUpdate();

      }
      catch (Exception e)
      {
	reporter.report(this,"INSERT:"+e.toString());
      }


      try
      {
	selectStmt = conn.connection.createStatement();
	rs = selectStmt.executeQuery("SELECT FLD1,FLD2 FROM VarcharTest");
	int rows = 0;
	while (rs.next())
	{
	  rows++;
	  String str = rs.getString("FLD2");
	  // getBytes uses the platform default charset. The letters are ASCII, so each becomes one
	  // byte and the length can be compared with bigArray.
	  byte [] arr = str.getBytes();
	  int arrLen = arr.length;

	  if (bigArray.length != arr.length)
	    reporter.report(this,"Wrong length:"+arr.length+" "+bigArray.length);

	  // Only the first differing byte is reported, then the scan stops.
	  for (i=0;i < len;i++)
	  {
	    byte b = (byte)('A'+(i % 26) );
	    if (arr[i] != b)
	    {
	      reporter.report(this,"Wrong byte value:"+arr[i]+" "+b);
	      break;
	    }

	  }
	}

	if (rows != 1)
	  reporter.report(this,"Wrong row count:"+rows);

	// The clearing runs only when the select step succeeds. If it is skipped, the next pass finds
	// two rows and reports a wrong row count.
	deleteAllRows(conn.connection);
      }
      catch(Exception e)
      {
	reporter.report(this,"SELECT:"+e.toString());
      }


    }
  }
}
