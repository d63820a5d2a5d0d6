import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Test updating large text, image and ntext columns with streams and reading them back
 */
class LobStreamTest extends TestBase
{
    public LobStreamTest(TestLogger reporter)
    {
    	super(reporter);
    }
	/**
	 * Inserts a 500000-character LOB through an updatable result set and compares it on read-back.
	 * Each check reports only the first mismatch.
	 */
	public void runTest(DbConnection cx)
	{
		try
		{
			int size=500000;
			byte[] imageData = new byte[size];
			char[] charData = new char[size];
			for (int j=0;j<size;j++)
				{
				// The pattern repeats A to Z, so index j holds 'A'+j%26. For example, j=27 gives
				// 'B'. Both arrays hold the same pattern.
				imageData[j] = (byte)( (int)'A' + ( j%26 ) );
				charData[j] = (char)( (int)'A' + ( j%26 ) );
				}
				// Only pass 2 runs, which writes the ntext column through a character stream.
				for (int pass=2 ;pass<3;pass++)
				{
					//0=ascii, 1=binary, 2=char
					int what = pass;
					Statement st = cx.connection.createStatement();
					// Drop table if necessary
					try	{st.executeUpdate("DROP TABLE "+getTableName());}
					catch (SQLException exc2){}
					st.executeUpdate("create table "+getTableName()+" (col0 int IDENTITY PRIMARY KEY, col1 int, col2 text, col3 image, col4 ntext, col5 int)");
					Statement st2 = cx.connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
												ResultSet.CONCUR_UPDATABLE);
					// col0 is left out because it is an identity column. Index 1 is col1, 3 is the
					// image column, and 4 is the ntext column.
					ResultSet rs = st2.executeQuery("SELECT COL1, COL2, COL3, COl4, COL5 FROM "+getTableName());
					rs.moveToInsertRow();
					// Bind all columns
					try
					{
					rs.updateInt(1, 1);
					// update image and char columns with a stream
					if (what==0)
						rs.updateAsciiStream(2, new ByteArrayInputStream(imageData), size);
					if (what==1)
						rs.updateBinaryStream(3, new ByteArrayInputStream(imageData), size);
					if (what==2)
						rs.updateCharacterStream(4, new CharArrayReader(charData), size);
					rs.updateInt(5, 3);
					}
					catch (Exception exc2)
					{
						// A failed column update is reported, but the row is still inserted.
						reporter.reportFailure(this, "Err:"+exc2.getMessage());
					}
				
					rs.insertRow();
					// Indexes here are one lower than in rs: 1 is col2, 2 is col3 and 3 is col4,
					// hence what+1.
					ResultSet rs2 = cx.connection.createStatement().executeQuery("SELECT COl2, COL3, COl4 FROM "+getTableName());
					rs2.next();
					// Test byte columns
					if ( (what==0)||(what==1))
					{
					byte[] imageData2 = rs2.getBytes(what+1);
					// check bytes
					for (int j=0;j<size;j++)
						if (imageData2[j] != imageData[j])
						{
							reporter.reportFailure(this, "Byte value error at :"+j);
							break;
						}
					}
					if (what==2)
					{
						char[] charData2 = new char[size];
						try
						{
							// A read may return fewer characters than asked for, so read until full or at the end
							Reader in = rs2.getCharacterStream(what+1);
							int n = 0, got;
							while (n < size && (got = in.read(charData2, n, size - n)) > 0)
								n += got;
						}
						catch (IOException ioExc){reporter.reportFailure(this,ioExc.toString());}
						// check chars
						for (int j=0;j<size;j++)
							if (charData2[j] != charData[j])
							{
								reporter.reportFailure(this, "Char value error at index:"+j+" expect:"+charData[j]+" got:"+charData2[j]+" type loop:"+pass);
								break;
							}
						
					}
				}
		}
		catch (SQLException exc)
		{
			reporter.reportError(this, exc);
		}
		
		
	}	//run test method
}
