/*
 * Checks the parameter metadata a driver reports, first for a prepared INSERT and then for a
 * stored procedure call. The INSERT has two placeholders and must report two parameters, the first
 * mapped to java.lang.Integer. A procedure with two input parameters and one OUTPUT parameter is
 * then recreated and prepared as a call. Its metadata must report three parameters, and the first
 * is checked in detail: INTEGER type, type name int, precision 10, scale 0, input mode, nullable
 * and signed.
 */
import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class ParameterMetaDataTest extends TestBase
{
	public ParameterMetaDataTest(TestLogger logger)
	{
		super(logger);
	}

	public void runTest(DbConnection context)
	{
		try
		{
			createTable(context, getTableName(), "(COl1 int , COL2 CHAR(32))");
			String sql = "INSERT INTO " + getTableName()+ " (COL1,COl2) VALUES (?, ?)";
			PreparedStatement pstmt = context.connection.prepareStatement(sql);
			ParameterMetaData meta = pstmt.getParameterMetaData();
			int paramCount = meta.getParameterCount();
			// Later checks read parameter 1, so the test stops here if the count is off.
			if(paramCount != 2)
			{
				reporter.reportFailure(this,"Wrong param count:" +paramCount);
				return;
			}
			String paramName = meta.getParameterClassName(1);
			if(!paramName.equals("java.lang.Integer"))
			{
				reporter.reportFailure(this,"Wrong classname:" +paramName);
			}
			int paramMode = meta.getParameterMode(1);
			if(paramMode != ParameterMetaData.parameterModeIn)
			{
			}

			Statement stmt = context.connection.createStatement();
			try
			{
				// Dropping first lets the CREATE succeed when a procedure from an earlier run
				// exists; the error raised when none exists is ignored.
				stmt.executeUpdate("DROP PROCEDURE " + getTableName() + "_PROC");
			}
			catch(SQLException exc)
			{
			} // ignore
			// The body only declares a local variable. @p1 to @p3 form the parameter list that the
			// metadata checks expect.
			String createProc = 
				"CREATE PROCEDURE " + getTableName() + "_PROC " +
				"@p1 int, @p2 char(32), @p3 int OUTPUT " +
				"AS " + 
				"\nDECLARE @PDUMMY INT";
			stmt.executeUpdate(createProc);
		
			// The call text has no placeholders, so the three expected parameters can only come
			// from the procedure definition, not from the SQL string.
			sql = "{CALL " + getTableName() + "_PROC()}";
			CallableStatement cstmt = context.connection.prepareCall(sql);
			meta = cstmt.getParameterMetaData();
			paramCount = meta.getParameterCount();
			if(paramCount != 3)
			{
				reporter.reportFailure(this,"Wrong param count:" +paramCount);
			}
			// Only the first parameter, @p1 declared int, is examined; the other indexes pass
			// through the loop unchecked.
			for(int i = 0; i < paramCount; i++)
			{
				if(i == 0)
				{
					// Parameter metadata indexes are 1-based, hence i + 1.
					int paramType = meta.getParameterType(i + 1);
					if(paramType != Types.INTEGER)
					{
						reporter.reportFailure(this,"Wrong type:" +paramType);
					}
					paramName = meta.getParameterClassName(i + 1);
					if(!paramName.equals("java.lang.Integer"))
					{
						reporter.reportFailure(this,"Wrong class name:" +paramName);
					}
		
					paramMode = meta.getParameterMode(i + 1);
					if(paramMode != ParameterMetaData.parameterModeIn)
					{
						reporter.reportFailure(this,"Wrong mode:"+ paramMode);
					}
					paramName = meta.getParameterTypeName(i + 1);
					if(!paramName.equals("int"))
					{
						reporter.reportFailure(this,"Wrong type name:" +paramName);
					}
					int precision = meta.getPrecision(i + 1);
					if(precision != 10)
					{
						reporter.reportFailure(this,"Wrong precision:" +precision);
					}
					int scale = meta.getScale(i + 1);
					if(scale != 0)
					{
						reporter.reportFailure(this,"Wrong scale:" +scale);
					}
		
					int isNull = meta.isNullable(i + 1);
					if(isNull != ParameterMetaData.parameterNullable)
					{
						reporter.reportFailure(this,"Wrong nullable:" +isNull);
					}
		
					boolean isSigned = meta.isSigned(i + 1);
					if(isSigned == false)
					{
						reporter.reportFailure(this,"Wrong signed:" +isSigned);
					}
				}
			}
		}
		catch(SQLException exc)
		{
			reporter.reportFailure(this, exc.getMessage());
		}
	}
}
