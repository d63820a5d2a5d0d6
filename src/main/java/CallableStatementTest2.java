/*
 * Calls the stored procedure rpcproc with a single string argument through JDBC call escape
 * syntax, once per loop pass; numExecutes is 1, and any SQLException goes to the reporter.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

class CallableStatementTest2 extends TestBase{
	public CallableStatementTest2(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		try{
			PreparedStatement ps = dc.connection.prepareCall("{call rpcproc(?)}");
			// Execute statement.
			int numExecutes = 1;
            
			long	then = System.currentTimeMillis();
			String str1 = "ABCDEF01234";
			for(int i =0; i < numExecutes;i++){
				ps.setString(1,str1);
				byte[] bytes = new byte[3];
				bytes[0] = 1;
				bytes[1] = 2;
				bytes[2] = 3;
				ps.executeUpdate();
			}
		}catch(SQLException e){
			reporter.reportError(this,e);
		}
	}
}
