/*
 * Exercises getGeneratedKeys across twelve combinations: two tables (one with an identity column,
 * one without), two statement kinds (plain Statement and PreparedStatement), and three ways of
 * asking for keys (the RETURN_GENERATED_KEYS flag, a column index array and a column name array).
 * Each combination calls createTable again, inserts one row and expects exactly one key row: value
 * 1 with the identity column, SQL NULL without it. The single try around all the loops means the
 * first SQLException ends the remaining combinations and is reported as a failure message.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

////////////////////////////////////////////////////////////////////////////////
// Test of JDBC 3.0 method getGeneratedKeys for regular updates 
//   as well as prepared updates
 
  class GeneratedKeysTest extends TestBase
{
	
	////////////////////////////////////////////////////////////////////////////////////
	
	
	public GeneratedKeysTest( TestLogger i_log)
	{
		super( i_log);
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	
	
	public void	runTest( DbConnection dbCon)
	{	

		try
		{
			for ( int table = 0; table < 2; table++)
			{
				for ( int which = 0; which < 2; which++)
				{
					for ( int variation = 0; variation < 3; variation++)
					{
	
						// Table 1 has a plain int COL1, so the insert, which sets only COL3,
						// leaves COL1 null and has no generated value.
						if ( table == 1)
						{
							createTable( dbCon, getTableName(), "(COl1 int , COL3 CHAR(32))");
						}
						else
						{
							createTable( dbCon, getTableName(), "(COl1 int identity, COL3 CHAR(32))");
						}
						
				
						int        nUpdate;
						Statement 	 stat = null; 
						PreparedStatement pstat = null; 
						ResultSet ret = null;
						
						
						nUpdate = 0;
						
						if ( which == 0)
						{
							stat = dbCon.connection.createStatement();			
						
							if ( variation == 0 )
							{
								nUpdate = stat.executeUpdate(  "INSERT INTO " + getTableName() +"(COL3) VALUES ('VAL')", Statement.RETURN_GENERATED_KEYS	);						
							}
							
							if ( variation == 1 )
							{	
								// Column index 1 is COL1, the identity column in table 0.
								int [] arr1 = new int[1];
								arr1[0] = 1;
								nUpdate = stat.executeUpdate(  "INSERT INTO " + getTableName() +"(COL3) VALUES ('VAL')", arr1	);						
							}	
							if ( variation == 2 )
							{	
								String [] arr2 = new String[1];
								arr2[0] = "";								
								nUpdate = stat.executeUpdate(  "INSERT INTO " + getTableName() +"(COL3) VALUES ('VAL')", arr2	);						
							}	
							
							ret = stat.getGeneratedKeys();
						}
						
						if ( which == 1)
						{
							// The key request is fixed when the statement is prepared, whereas the
							// plain Statement passes it with each executeUpdate.
							if ( variation == 0 )
							{
								pstat = dbCon.connection.prepareStatement( 
									"INSERT INTO " + getTableName() +"(COL3) VALUES (?)", Statement.RETURN_GENERATED_KEYS	);												
							}
							if ( variation == 1 )
							{
								int [] arr1 = new int [ 1];
								arr1[0] = 1;
								pstat = dbCon.connection.prepareStatement( 
									"INSERT INTO " + getTableName() +"(COL3) VALUES (?)", arr1	);												
							}
							if ( variation == 2 )
							{
								String [] arr2 = new String [ 1];
								arr2[0] = "";
								pstat = dbCon.connection.prepareStatement( 
									"INSERT INTO " + getTableName() +"(COL3) VALUES (?)", arr2	);												
							}
			
												
							pstat.setString( 1,  "Value" );
							nUpdate = pstat.executeUpdate();													
				
							ret = pstat.getGeneratedKeys();
						}
						
						
						if ( nUpdate != 1)
						{
							reporter.reportFailure( this, "Wrong row count");
						}
						
						if ( ret == null)
						{
							reporter.reportFailure( this, "NoResult Set");
						}
						else
						{
							ResultSetMetaData md = ret.getMetaData();
							int nId = 0;
							while( ret.next())
							{
								int id = ret.getInt( 1);
								if ( table == 1)
								{
									// wasNull must follow getInt, because getInt returns 0 for SQL
									// NULL and the value alone cannot tell the two apart.
									if ( ! ret.wasNull())
									{
										reporter.reportFailure( this, "Non null id:" + id);
									}
								}
								else
								{
									if ( id != 1)
									{ 	reporter.reportFailure( this, "Wrong ID value:" + id);
									}
								}
								
								nId++;
							}
							// Exactly one key row is expected because exactly one row was
							// inserted.
							if ( nId != 1)
							{			
								reporter.reportFailure( this, "Wrong ID count:" + nId);
							}
						}
					}
				}
			}
				
		
		}
		
		catch ( SQLException ex)
		{
			reporter.reportFailure( this, ex.getMessage());
		}
		
	
	}
}
