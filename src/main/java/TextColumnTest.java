/*
 * Runs only when the database type code is 'S'. It inserts seven identical rows, each holding an
 * integer, 100 letter bytes in a TEXT column and the string "string" in a VARCHAR, then reads them
 * back. Each row must return FLD2 as a 100-character string and FLD3 equal to "string".
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// Purpose:		Test writing and reading a TEXT column.

class TextColumnTest extends TestBase{
	public TextColumnTest(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		if(dc.getDbTypeCode() != 'S')
			return;
		
		createTable(dc,"TextColumn","(FLD1 INTEGER, FLD2 TEXT, FLD3 VARCHAR(30))");
		try{
			// construct bytes
			int numBytes = 100;
			byte[] bytes = new byte[numBytes];
			byte[] exBytes = new byte[numBytes];
			for(int i=0; i<numBytes; i++)
			{
				// Bytes cycle through ASCII 'A' to 'Z', so each byte is expected to read back as
				// one character.
				bytes[i] = (byte) ('A' + (i%26));
			}

			// Insert values
			PreparedStatement ps = dc.connection.prepareStatement("INSERT INTO TextColumn (FLD1, FLD2, FLD3) VALUES (?,?,?)");
			int numInserts = 7;
			String expectedStr = "string";
			for(int i=0; i< numInserts;i++){
				ps.setInt(1,1);
				ps.setBytes(2,bytes);
				ps.setString(3,expectedStr);
				ps.executeUpdate();
			}
			ps = dc.connection.prepareStatement("SELECT FLD1,FLD3,FLD2 FROM TextColumn");
			ResultSet rs = ps.executeQuery();

			int rowCount = 0;
			while(rs.next())
			{
				int col1 = rs.getInt(1);
				String colS = rs.getString("FLD2");
				if(colS.length() != numBytes)
				{
					reporter.reportFailure(this,"Text column wrong length:"+colS.length());
					// Stopping at the first bad row also leaves rowCount below 7, so the row-count
					// failure is reported too.
					break;
				}
				expectedStr = "string";
				String strF = rs.getString("FLD3");
				if(!strF.equals(expectedStr)){
					reporter.reportFailure(this,"String column wrong value:"+strF);
					 break;
				}
				rowCount++;
			}
			if(rowCount != numInserts)
				reporter.reportFailure(this,"Result wrong row count:"+rowCount);
		} catch(SQLException e){
			reporter.reportError(this,e);
		}
	}
}
