/*
 * Checks stored procedure calls through CallableStatement against a one-column table holding 1 to
 * 50. Each of two passes drops and recreates a procedure that selects the row equal to the sum of
 * its four parameters; the call passes literals 1 and 3 and binds 2 and 4, so the expected row
 * value is 10. The second pass adds a return value through the {?=CALL} escape and checks that it
 * is 10 too.
 */
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class ProcedureTest extends TestBase
{
    //=========================================================================
    // Construct
    //=========================================================================
    public ProcedureTest(TestLogger reporter) 
    {
        super(reporter);
    }
    //=========================================================================
    // Run test
    //=========================================================================
    public void runTest(DbConnection dbc)
    {
        try 
        {
            // Create table
            createTable(dbc, getTableName(), "(COL1 INTEGER)");

            // Write
            PreparedStatement ps = dbc.connection.prepareStatement( 
                "INSERT INTO " + getTableName() + " (COL1) VALUES (?)");

            // Add some rows
            final int ROWS = 50;
            // Values run 1 to 50 with no duplicates, so the sum 10 matches exactly one row.
            for (int i=0; i<ROWS; i++)
            {
                ps.setInt(1,i+1);
                ps.executeUpdate();
            }
            ps.close();

            // Run two times - once without a return value
            for (int pass = 0; pass < 2; pass++)
            {
                // Drop existing
                Statement s2 = dbc.connection.createStatement();
                try
                {
                    // The drop failure is ignored so the first run works when no procedure exists
                    // yet.
                    s2.executeUpdate("DROP PROCEDURE " + getTableName() + "_PROC");
                }
                catch (SQLException e) {}

                // Create procedure
                String procSql = "CREATE PROCEDURE " + getTableName() + "_PROC @p1 INT, @p2 INT, @p3 INT, @p4 INT ";
                procSql += "AS BEGIN ";
                procSql += "SELECT * FROM " + getTableName() + " WHERE COL1 = @p1+@p2+@p3+@p4 ";
                // Only the second pass adds a RETURN of the same sum.
                if (pass == 1)
                    procSql += "return @p1+@p2+@p3+@p4 ";
                procSql += "END";
                s2.executeUpdate(procSql);

                String extraStr = "";
                if (pass == 1)
                    extraStr = "?=";
                // Call
                CallableStatement cs = dbc.connection.prepareCall("{" + extraStr + "CALL " + 
                    getTableName() + "_PROC(1, ?, 3,?)}");
                int p = 1;
                // With "?=" the return value is parameter 1, so the two bound inputs move from
                // indexes 1 and 2 to 2 and 3.
                if (pass == 1)
                    cs.registerOutParameter(p++, Types.INTEGER);
                cs.setInt(p++, 2);
                cs.setInt(p++, 4);
                int intValue = 0;
                if (pass == 0)
                {
                    ResultSet rs = cs.executeQuery();
                    rs.next();
                    intValue = rs.getInt(1);
                }
                // Check result set/int value
                if (pass == 1)
                {
                    boolean hasResultSet = cs.execute();
                    // If execute reports no result set, intValue stays 0 and the row check below
                    // fails.
                    if (hasResultSet)
                    {
                        ResultSet rsValue = cs.getResultSet();
                        rsValue.next();
                        intValue = rsValue.getInt(1);
                    }
                }
                if (intValue != 10)
                    reporter.reportFailure(this, "Wrong row value:" + intValue);

                // Check return value if this is the second pass
                if (pass == 1)
                {
                    // Parameter 1 holds the procedure's return value, read after the result set.
                    intValue = cs.getInt(1);
                    if (intValue != 10)
                        reporter.reportFailure(this, "Wrong return value:" + intValue);
                }            
            }
        }
        catch (SQLException e)
        {
            // Any SQLException, including from table creation, ends both passes and is reported
            // once.
            reporter.reportException(this, e);
        }
    }
}
