/*
 * Creates a stored procedure named after getTableName and checks it through DatabaseMetaData:
 * exactly one procedure must match the name, and its columns must come back in order as the return
 * value, the input @p1, and @p2 as in/out (or out). Mismatches are reported as failures and carry
 * on. Any SQLException stops the test and is reported as an error.
 */
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Procedure metadata: getProcedures finds a procedure made here, and getProcedureColumns lists its
 * return value and its two parameters with their modes.
 */
class ProcedureMetaDataTest extends TestBase
{
	public ProcedureMetaDataTest(TestLogger logger)
	{
		super(logger);
	}

	public void runTest(DbConnection context)
	{
		String procName = getTableName() + "_PROC";
		try
		{
			Statement stmt = context.connection.createStatement();
			try
			{
				// Dropping first lets CREATE succeed when a procedure from an earlier run is left;
				// the exception when none exists is expected.
				stmt.executeUpdate("DROP PROCEDURE " + procName);
			}
			catch(SQLException exc)
			{
			} // ignore
			stmt.executeUpdate("CREATE PROCEDURE " + procName + " @p1 int, @p2 char(32) OUTPUT AS DECLARE @PDUMMY INT");
			stmt.close();

			DatabaseMetaData dbmd = context.connection.getMetaData();
			// Null catalog and schema do not narrow the search, so only the name pattern selects
			// rows.
			ResultSet rs = dbmd.getProcedures(null, null, procName);
			int rows = 0;
			while(rs.next())
				rows++;
			rs.close();
			if(rows != 1)
				reporter.reportFailure(this, "Wrong procedure count:" + rows);

			String[] names = { "@RETURN_VALUE", "@p1", "@p2" };
			int[] modes = { DatabaseMetaData.procedureColumnReturn, DatabaseMetaData.procedureColumnIn,
				DatabaseMetaData.procedureColumnInOut };
			// A null column pattern asks for every column, the return value included.
			rs = dbmd.getProcedureColumns(null, null, procName, null);
			rows = 0;
			while(rs.next())
			{
				// Rows past the expected three are still counted, so the count check after the
				// loop reports them, but they are never indexed into the arrays.
				if(rows < names.length)
				{
					String name = rs.getString("COLUMN_NAME");
					int mode = rs.getInt("COLUMN_TYPE");
					if(!names[rows].equals(name))
						reporter.reportFailure(this, "Wrong column name:" + name + " Expect:" + names[rows]);
					// SQL Server reports an OUTPUT parameter as in/out.
					if(mode != modes[rows] && !(rows == 2 && mode == DatabaseMetaData.procedureColumnOut))
						reporter.reportFailure(this, "Wrong column type for " + name + ":" + mode);
				}
				rows++;
			}
			rs.close();
			if(rows != names.length)
				reporter.reportFailure(this, "Wrong procedure column count:" + rows);
		}
		catch(SQLException exc)
		{
			reporter.reportError(this, exc);
		}
	}
}
