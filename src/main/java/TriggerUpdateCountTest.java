import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

class TriggerUpdateCountTest extends TestBase{
	public TriggerUpdateCountTest(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		try{
			Statement s = null;
			try{
				s = dc.connection.createStatement();
				// Drops a trigger left from an earlier run. The error is ignored when none exists,
				// and s is already assigned, so it stays usable.
				s.executeUpdate("DROP TRIGGER " + getTableName() + "_T");
			} catch(SQLException e){ }

			// Create two tables
			createTable(dc,getTableName()+"_1","(COL1 int)");
			createTable(dc,getTableName()+"_2","(COL1 int)");
			int numInserts = 4;
			// Insert data into 1st table.
			for(int i = 0; i < numInserts; i++)
				s.executeUpdate("insert into "+getTableName() + "_1"+" (col1) values (0)");
			// Insert data into 2nd table.
			for(int i = 0; i < (numInserts-1); i++)
				s.executeUpdate("insert into "+getTableName() + "_2"+" (col1) values (0)");
			// Create a trigger that updates the 2nd table.
			s.executeUpdate("CREATE TRIGGER "+getTableName()+"_T"+
				" ON "+getTableName()+"_1"+" FOR UPDATE as BEGIN "+
				"update "+getTableName()+"_2 set col1 = 4 "+
				"update "+getTableName()+"_2 set col1 = 4 "+
				"END");

			// Update 1st table using a Statement.
			int updateCount = 0;
			// The trigger updates the 3-row second table twice. The count checked is still 4, the
			// first table's own update.
			updateCount = s.executeUpdate("UPDATE "+getTableName()+"_1 SET COL1=1");
			if(updateCount != numInserts)
				reporter.reportFailure(this,"Statement bad update count:"+updateCount);
			// Perform updates two times. Once using execute, once using executeUpdate.
			for(int i = 0; i < 2; i++)
			{
				// Update 1st table using a PreparedStatement.
				PreparedStatement ps = dc.connection.prepareStatement("UPDATE "+getTableName()+"_1 SET COL1= ?");
				ps.setInt(1,2);
				updateCount = 0;
				if(i == 0)
					updateCount = ps.executeUpdate();
				else{
					ps.execute();
					updateCount = ps.getUpdateCount();
				}
				// Step through any further results, keeping the last update count.
				int updateCount2 = 0;
				int fetchCount = 0;
				// Stops when getUpdateCount returns -1 (no more results). updateCount then holds
				// the last count seen, so with counts 3, 3, 4 it ends at 4.
				while(updateCount != -1)
				{
					ps.getMoreResults();
					updateCount2 = ps.getUpdateCount();
					if(updateCount2 == -1)
						break;
					updateCount = updateCount2;
					fetchCount++;
				}
				if(updateCount != numInserts)
					reporter.reportFailure(this,"Prepared Statement bad update count:"+updateCount);
			}
		}catch(SQLException e){
			reporter.reportError(this,e);
		}
	}
}
