/*
 * Inserts four rows, two by splicing values into SQL text and two through bound parameters. It
 * then adds a fifth row through the insert row of a scroll-sensitive updatable result set and
 * counts the rows, expecting five. Any exception is reported as a failure with its text.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

class UpdatableResultSetTest2 extends TestBase
{
	
	////////////////////////////////////////////////////////////////////////////////////

	public UpdatableResultSetTest2( TestLogger i_log)
	{
		super( i_log);
	}
	
	////////////////////////////////////////////////////////////////////////////////////

	public void	runTest( DbConnection dbCon)
	{	
	
		// Values with embedded quotes (indexes 1, 3 and 4) go through setString or updateString,
		// never into SQL literals; indexes 0 and 2 contain none and are spliced into the SQL text.
		final String []  vals =  { "VAL0","'VA'L1'", "VAL2", "''VA''L3''",  "''4''"};
		
		try
		{
		
			createTable( dbCon, getTableName(), "(FINT INT PRIMARY KEY, FCHAR CHAR(50))");


			Statement stmt = dbCon.connection.createStatement();
			stmt.executeUpdate("INSERT INTO " + getTableName()+"(FINT, FCHAR) VALUES (0, '" + vals[0] + "')");

		// Prepared 
			PreparedStatement pst = dbCon.connection.prepareStatement("INSERT INTO " + getTableName() +"(FINT, FCHAR) VALUES (1, ?)");
			pst.setString( 1,  vals[1] );
			pst.executeUpdate();

			Connection con2 = dbCon.connection;	

			con2.createStatement(   ResultSet.TYPE_SCROLL_SENSITIVE,   ResultSet.CONCUR_UPDATABLE);	
			stmt.executeUpdate("INSERT INTO " + getTableName() +"(FINT, FCHAR) VALUES (2, '"+ vals[2] +"')");

			PreparedStatement pst2 = dbCon.connection.prepareStatement("INSERT INTO " + getTableName() +"(FINT, FCHAR) VALUES (3, ?)");
			pst2.setString( 1,  vals[3] );
			pst2.executeUpdate();

			stmt = con2.createStatement(   ResultSet.TYPE_SCROLL_SENSITIVE,   ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = stmt.executeQuery( "SELECT * FROM "+ getTableName());

			rs.first(); // Goto first row
			rs.moveToInsertRow(); // Move to "insert area"

			// FINT is the primary key, so the new row needs an unused key; 0 to 3 are already
			// taken.
			rs.updateInt( 1, 4);
			rs.updateString( 2, vals[4]);	

			rs.insertRow();

			// Return to normal operation

			rs.moveToCurrentRow();
			rs.beforeFirst(); 
		// Verify:
			int nRows = 0;
			while ( rs.next())
			{		nRows++;
			}
			if ( nRows != 5)
			{ reporter.reportFailure( this, "Incorrect result set rows:" + nRows);
			}

			
		}
		
		catch ( Exception ex)
		{
			reporter.reportFailure( this, ex.toString());
		}
		
				
	}
}
