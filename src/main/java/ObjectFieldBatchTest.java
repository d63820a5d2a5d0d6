/*
 * Batches one row into ObjectField with three ints and this test object bound via setObject, then
 * requires every batch update count to equal 1. A wrong count is thrown as a RuntimeException and
 * reported like any other exception.
 */
import java.sql.PreparedStatement;

// Purpose:		Test setObject method of PreparedStatement

class ObjectFieldBatchTest extends TestBase{
	public ObjectFieldBatchTest(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		try{
			PreparedStatement ps = dc.connection.prepareStatement("INSERT into ObjectField values (?,?,?,?);");
			int numInserts = 1;
			for(int i =0; i < numInserts;i++){
				ps.setInt(1,1);
				ps.setInt(2,2);
				ps.setInt(3,3);
				ps.setObject(4,this);
				ps.addBatch();
			}

			int result[] = ps.executeBatch();

			for(int i=0;i<numInserts;i++){
				int count;
				count = result[i];
				if(count != 1)
					throw new RuntimeException("Error occurred inserting ObjectField into database.");
			}
			ps.clearBatch();
		} catch(Exception e){
			reporter.reportError(this,e);
		}
	}
}
