/*
 * Writes the key test three times into a table with an ntext column, deleting it before each
 * insert so at most one row exists at a time. The value goes in first as a character stream and
 * then with setString. Last comes a 4001-character string through the statement that earlier took
 * the stream, so a bound parameter is rebound with a different kind of value.
 */
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Test updating of long data
 */
class LongStringUpdateTest extends TestBase {
	public LongStringUpdateTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		createTable(context,getTableName(),"(ObjectID nvarchar(40) not null, ObjectBlob ntext not null)");
		
		try {
			PreparedStatement ps1=context.connection.prepareStatement("delete from "+getTableName()+" where ObjectID=?");
			PreparedStatement psi1=context.connection.prepareStatement("insert into "+getTableName()+" values (?,?)");
			PreparedStatement psi2=context.connection.prepareStatement("insert into "+getTableName()+" values (?,?)");
			String value1="Hello World";
			String value2="";
			for(int x=0;x<4001;x++){
				value2+="x";
			}
			ps1.setString(1,"test");
			ps1.executeUpdate();
			psi1.setString(1,"test");
			psi1.setCharacterStream(2,new StringReader(value1),value1.length());
			psi1.executeUpdate();
			ps1.setString(1,"test");
			ps1.executeUpdate();
			psi2.setString(1,"test");
			psi2.setString(2,value1);
			psi2.executeUpdate();
			ps1.setString(1,"test");
			ps1.executeUpdate();
			psi1.setString(1,"test");
			psi1.setString(2,value2);
			psi1.executeUpdate();
			
		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}
}
