/*
 * Round-trips a 200000-byte array and a 200000-character string through an INT, IMAGE and TEXT
 * table, checking lengths, contents and position searches on the Blob and Clob read back. There
 * are two passes: the first binds raw bytes and a String, and the second deletes the rows and
 * re-inserts using the Blob and Clob kept from the first read, with a leading space on the INSERT
 * text.
 */
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Purpose:		Test writing and reading Blob and Clob columns.

class BlobClobTest extends TestBase{
	public BlobClobTest(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		try{
			createTable(dc,getTableName(),"(F1 INT, F2 IMAGE, F3 TEXT)");
			int length = 200000;
			byte[] bytes = new byte[length];
			for(int i=0; i<length; i++)
				bytes[i] = (byte) i;
			StringBuffer sb = new StringBuffer(length);
			for(int i=0; i<length; i++)
				sb.append((char)('A'+ (i%26)));
			String exStr = new String(sb);
			Blob blob = null;
			Clob clob = null;
			for(int i=0; i< 2; i++){
				boolean noLeadingSpace = true;
				if(i == 1)
					noLeadingSpace = false;

				String s = "INSERT INTO "+getTableName()+" (F1, F2, F3) VALUES (?,?,?)";
				if(noLeadingSpace == false)
					s = " " + s;

				PreparedStatement ps = dc.connection.prepareStatement(s);
				ps.setInt(1,0);
				// Blob is null only on the first pass; on the second, the rows are deleted before
				// the insert, so the SELECT returns only the re-inserted row.
				if(blob == null)
				{
					ps.setBytes(2,bytes);
					ps.setString(3,exStr);
				}else
				{
					s = "DELETE FROM "+getTableName();
					Statement s1 = dc.connection.createStatement();
					s1.executeUpdate(s);
					ps.setBlob(2,blob);
					ps.setClob(3,clob);
				}
				ps.execute();
				Statement stmt = dc.connection.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM "+getTableName());
				while(rs.next())
				{
					Blob f2 = rs.getBlob("F2");
					if(f2.length() != length)
						reporter.reportFailure(this,"wrong blob size Got:"+f2.length()+" exp:"+length);
					byte[] newBytes = f2.getBytes(1,length);
					for(int count=0; count<length;count++)
					{
						if(newBytes[count] != bytes[count])
						{
							reporter.reportFailure(this,"wrong blob byte[] value "+newBytes[count]+" at:"+count);
							break;
						}
					}
					byte[] pattern = new byte[4];
					pattern[0] = 0x4;
					pattern[1] = 0x5;
					pattern[2] = 0x6;
					pattern[3] = 0x7;
					// Positions are 1-based: bytes 4, 5, 6 and 7 sit at indexes 4 to 7, so the
					// expected start is 5.
					long posInBlob = f2.position(pattern,1);
					if(posInBlob != 5)
						reporter.reportFailure(this,"wrong blob position:"+posInBlob);
					// Kept for the second pass, where it becomes the insert parameter.
					blob = f2;
					Clob f3 = rs.getClob("F3");
					if(f3.length() != length)
						reporter.reportFailure(this,"wrong clob size Got:"+f3.length()+" exp:"+length);
					String retString = f3.getSubString(1,length);
					if(!retString.equals(exStr))
						reporter.reportFailure(this,"wrong clob value:"+retString+" "+exStr);

					long posInClob = f3.position(exStr,1);
					if(posInClob != 1)
						reporter.reportFailure(this,"wrong position value:"+posInClob);
					clob = f3;
				}
			}
		}catch(SQLException e){
				reporter.reportError(this,e);
		}
	}
}
