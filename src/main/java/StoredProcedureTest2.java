/*
 * Creates a stored procedure that adds two integers and calls it through JDBC escape syntax in
 * several spellings, checking that each call yields 3. The outer loop runs twice: pass 0 returns
 * the sum through an output parameter, pass 1 through the procedure's return value, with the first
 * argument written as the literal 1. Each pass tries syntax indexes 0 to 19, but only some indexes
 * have a call string and the rest are skipped. The first SQLException ends the whole test and is
 * reported as a failure naming the pass and the index.
 */
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class StoredProcedureTest2 extends TestBase {
    public StoredProcedureTest2(TestLogger log) { super(log); }

    public void runTest(DbConnection conn) {
        // Both counters live outside the try so the catch can report which pass and spelling
        // failed.
        int ret = 0, syntax = 0;
try {
            Statement st = conn.connection.createStatement();
            for (ret=0;ret<2;ret++) {
                    try {
                            // Dropping first lets each pass recreate the procedure with its own
                            // signature; a failed drop, such as when none exists yet, is ignored.
                            st.executeUpdate("DROP PROCEDURE "+getTableName());
                    } catch (SQLException e) {
                    }
                    String first = "CREATE PROCEDURE "+getTableName()+" ";
                    String second = "";
                    String complete;

                    if (ret == 0) {
                            first += "@p1 int, @p2 int, @p3 int output ";
                            second        = "AS BEGIN set @p3 = @p1+@p2 end";
                    } else {
                            first += "@p1 int, @p2 int ";
                            second =  "AS BEGIN return @p1+@p2 end";
                    }
                    complete = first+second;
                    st.executeUpdate(complete);
                    // Only indexes 0 to 3 and 10 to 12 (pass 0) or 0 to 3, 10 and 11 (pass 1)
                    // build a string; 0 to 3 wrap the arguments in parentheses, 10 and above list
                    // them without.
                    for (syntax=0;syntax<20;syntax++) {
                            // mix the syntax up a bit

                            String q = null;
                            int value;

                            if (ret == 0) { // do with !output! parameter
                                    if (syntax == 0) 
                                            q = "{CALL "+getTableName()+"(?,?,?)}";
                                    if (syntax == 1) 
                                            q = "{CALL "+getTableName()+"( ?, ?, ? )}";
                                    if (syntax == 2) 
                                            q = "{  CALL "+getTableName()+"(?,?,?)}";
                                    if (syntax == 3) 
                                            q = "  {CALL "+getTableName()+"(?,?,?) } ";
                                    if (syntax == 10) 
                                            q = "{CALL "+getTableName()+" ?,?,?}";
                                    if (syntax == 11) 
                                            q = "{CALL "+getTableName()+" ? , ? , ? }";
                                    if (syntax == 12) 
                                            q = "{    CALL "+getTableName()+" ?,?,?}";

                                    // An index with no string moves on without making any call.
                                    if (q == null) continue;
                                    CallableStatement cs = conn.connection.prepareCall(q);
                                    // The arguments are 1 and 2, so the output parameter must come
                                    // back as 3.
                                    cs.setInt(1,1);
                                    cs.setInt(2,2);
                                    cs.registerOutParameter(3,Types.INTEGER);
                                    cs.executeUpdate();
                                    value = cs.getInt(3);
                            } else {
                                    // use the return value instead of an output param
                                    if (syntax == 0) q = "{?=CALL "+getTableName()+"(1,?)}";
                                    if (syntax == 1) q = "{?=CALL "+getTableName()+"( 1 , ?)}";
                                    if (syntax == 2) q = "{? = CALL  "+getTableName()+"( 1 , ?)}";
                                    if (syntax == 3) q = "{ ? = CALL  "+getTableName()+"(1,?)}";

                                    if (syntax == 10) q = "{?=CALL "+getTableName()+" 1,?}";
                                    if (syntax == 11) q = "{?=CALL "+getTableName()+" 1 , ? }";
                                    // Three assignments share index 11, so only the last spelling
                                    // is executed.
                                    if (syntax == 11) q = "{? = CALL "+getTableName()+" 1 , ? }";
                                    if (syntax == 11) q = "{ ? = CALL "+getTableName()+" 1,? }";

                                    if (q == null) continue;
                                    CallableStatement cs = conn.connection.prepareCall(q);
                                    // Parameter 1 is the ? before =, the return value; parameter 2
                                    // is the procedure's second argument, so 1 + 2 again gives 3.
                                    cs.registerOutParameter(1,Types.INTEGER);
                                    cs.setInt(2,2);
                                    cs.executeUpdate();
                                    value = cs.getInt(1);
                            }
                            if (value != 3) {
                                    reporter.reportFailure(this, "Wrong out param value:"+value);
                            }
                    }
            }
        } catch (SQLException e) {
            // ret and syntax pinpoint the failing call, e.g. Ret:1 Syntax:10 for the return-value
            // form without parentheses.
            reporter.reportFailure(this, "Ret:"+ret+" Syntax:"+syntax+" "+e.getMessage());
        }
    }
}
