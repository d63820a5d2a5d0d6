/*
 * Checks connection-level cursor holdability in three passes, each recreating a 10-row table,
 * opening a scrollable updatable result set, setting or reading holdability, committing and then
 * reading the rows. Pass 0 expects the default to be HOLD_CURSORS_OVER_COMMIT, pass 1 sets it, and
 * pass 2 sets CLOSE_CURSORS_AT_COMMIT and tolerates a read error after the commit. Afterwards it
 * expects creating a statement or preparing a query with CLOSE_CURSORS_AT_COMMIT to throw, and any
 * other SQLException ends the test as a failure.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Purpose:		Test holdabilty of Statements and ResultSets.

class HoldabilityTest extends TestBase{
	public HoldabilityTest(TestLogger r){
		super(r);
	}

	public void runTest(DbConnection dc)
	{
		try{
			for(int loop=0; loop< 3; loop++){
				// Setup table etc.
				createTable(dc,getTableName(),"(COl1 int)");
				// Turning auto-commit off makes the commit below the point at which a non-holdable
				// cursor may be closed.
				dc.connection.setAutoCommit(false);
				PreparedStatement ps = dc.connection.prepareStatement("INSERT INTO "+getTableName()+" (COL1) VALUES (?)");
				int numrows = 10;
				for(int i=0; i< numrows;i++){
					ps.setInt(1,i);
					ps.execute();
				}
				// The result set is opened before holdability is changed and before the commit, so
				// the commit acts on a cursor that is already open.
				Statement s = dc.connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
				ResultSet rs = s.executeQuery("SELECT * FROM "+getTableName());

				// Set holdability
				if(loop == 0){
					int hold = dc.connection.getHoldability();
					if(hold != ResultSet.HOLD_CURSORS_OVER_COMMIT)
						reporter.reportFailure(this,"Wrong getHoldability:"+loop);
				}
				if(loop == 1){
					dc.connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
					int hold = dc.connection.getHoldability();
					if(hold != ResultSet.HOLD_CURSORS_OVER_COMMIT)
						reporter.reportFailure(this,"Wrong getHoldability:"+loop);
				}
				if(loop == 2){
					dc.connection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
					int hold = dc.connection.getHoldability();
					if(hold != ResultSet.CLOSE_CURSORS_AT_COMMIT)
						reporter.reportFailure(this,"Wrong getHoldability:"+loop);
				}
				dc.connection.commit();

				// Check ResultSet.
				int rowcount = 0;
				try{
					while(rs.next())
						rowcount++;
					if(rowcount != numrows)
						reporter.reportFailure(this,"Wrong row count:"+rowcount+" Expect:"+numrows+" loop:"+loop);
				}catch(SQLException e){
					// Only pass 2 may fail here, and only with error code 0x4215; anything else is
					// rethrown to the outer handler. When that error occurs, the row-count check
					// is skipped.
					if(loop != 2)
						throw e;
					else
					{
						if(e.getErrorCode() != 0x4215)
							throw e;
					}
				}
			}
			// Test create statement exceptions.
			Statement stmt = dc.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			ResultSet rs2 = null;
			rs2 = stmt.executeQuery("SELECT * FROM "+getTableName()+" where COL1=0");
			rs2 = stmt.executeQuery("SELECT * FROM "+getTableName()+" where COL1=1");
			// cursors held to connection end
			stmt = dc.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,ResultSet.HOLD_CURSORS_OVER_COMMIT);
			rs2 = stmt.executeQuery("SELECT * FROM "+getTableName()+" where COL1=2");
			// cursors close at commit time
			boolean expectedException = false;
			try{
				// A thrown SQLException is the passing outcome here; returning normally is
				// reported as a failure.
				stmt = dc.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,ResultSet.CLOSE_CURSORS_AT_COMMIT);
			} catch(SQLException e){
				expectedException = true;
			}
			if(expectedException == false)
				reporter.reportFailure(this,"Attempt to set statement holdability not caught");

			// Test prepare statement exceptions.
			// cursors close at commit time
			expectedException = false;
			try{
				PreparedStatement ps = dc.connection.prepareStatement("SELECT * FROM "+getTableName()+" WHERE COL1=?",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,ResultSet.CLOSE_CURSORS_AT_COMMIT);
				ps.setInt(1,1);
				ps.executeQuery();
			} catch(SQLException e){
				expectedException = true;
			}
			if(expectedException == false)
				reporter.reportFailure(this,"Attempt to set statement holdability not caught");
		}catch(SQLException e){
			reporter.reportFailure(this,e.getMessage());
		}
	}
}
