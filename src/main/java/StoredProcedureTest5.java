/*
 * Checks how a stored procedure's output parameters report null. It drops and recreates a
 * procedure named by getTableName with eight inputs and seven outputs; each output copies its
 * input, and @o99 is set to 99. It then calls the procedure twice. Pass 0 passes all inputs as
 * null and expects wasNull to be true for the checked outputs. Pass 1 passes values and expects
 * wasNull to be false. Both passes expect the last output to read 99.
 */
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

// Test null and non-null input and output parameters of a stored procedure.

class StoredProcedureTest5 extends TestBase {

  public StoredProcedureTest5(TestLogger reporter) {
    super(reporter);
  }

  public void runTest(DbConnection dbs) {
    try {

      Statement statement = dbs.connection.createStatement();
      try {
        // Dropping a procedure that does not exist throws; the exception is ignored so the create
        // can proceed.
        statement.executeUpdate("DROP PROCEDURE " + getTableName());
      } catch (SQLException e) {
      }

      statement.executeUpdate("CREATE PROCEDURE " + getTableName() + " " +
           " @p1 char(8),  @p2  varchar(8),  @p3 int, @p4 money, " +
        " @p5 text,  @p6 image, " +
           " @p7 bit, " +
           " @p8 datetime " + ", " +
           " @o1  char(8) output,  @o2  varchar(8) output,  @o3 int output, @o4 money output, " +
        " @o7 bit output, @o8 datetime output, @o99 int output " +
        "as begin select @o1 = @p1 select @o2 = @p2 select @o3 = @p3 " +
        "select @o4 = @p4 " + "  select @o7 = @p7 " + " select @o8 = @p8 " + "select @o99= 99 end");

      // Fifteen placeholders: positions 1 to 8 are the inputs and 9 to 15 the outputs, in the
      // procedure's parameter order.
      String sql = "{call " + getTableName() + "(?,?, ?,?, ?,?, ?,?, ?,?, ?,?, ?,?,  ?)}";

      for (int n = 0; n < 2; n++) {
        CallableStatement stmt = dbs.connection.prepareCall(sql);

        int p_idx = 1;

        String tval = "XX";
        int ival = 123;
        BigDecimal mval = new BigDecimal("123.45");
        Timestamp dval = new Timestamp(System.currentTimeMillis());

        if (n == 0) {
          stmt.setNull(p_idx++, Types.CHAR);
          stmt.setNull(p_idx++, Types.CHAR);
          stmt.setNull(p_idx++, Types.INTEGER);
          stmt.setNull(p_idx++, Types.DECIMAL);
          stmt.setNull(p_idx++, Types.CHAR);
          // The image and bit inputs are null in both passes, so the BIT output would read null
          // either way and is not compared below.
          stmt.setNull(p_idx++, Types.BINARY);
          stmt.setNull(p_idx++, Types.BIT);
          stmt.setNull(p_idx++, Types.TIMESTAMP);
        } else {

          stmt.setString(p_idx++, tval);
          stmt.setString(p_idx++, tval);
          stmt.setInt(p_idx++, ival);
          stmt.setBigDecimal(p_idx++, mval);
          stmt.setString(p_idx++, tval);
          stmt.setNull(p_idx++, Types.BINARY);
          stmt.setNull(p_idx++, Types.BIT);
          stmt.setTimestamp(p_idx++, dval);
        }

        // register output parameters (REQUIRED)
        int op_idx = p_idx;
        // p_idx is 9 after the eight inputs, so op_idx starts at the first output. The reads below
        // advance it in the same order as these registrations.
        stmt.registerOutParameter(p_idx++, Types.CHAR);
        stmt.registerOutParameter(p_idx++, Types.CHAR);
        stmt.registerOutParameter(p_idx++, Types.INTEGER);
        stmt.registerOutParameter(p_idx++, Types.DECIMAL);
        stmt.registerOutParameter(p_idx++, Types.BIT);
        stmt.registerOutParameter(p_idx++, Types.TIMESTAMP);
        stmt.registerOutParameter(p_idx++, Types.INTEGER);

        // Last arg is a special test parameter
        int p_idx_last = p_idx - 1;

        // run stored procedure
        stmt.execute();

        String sval = stmt.getString(op_idx++);
        boolean bvalue = stmt.wasNull();
        // bvalue != (n == 0) flags pass 0 when the output is not null and pass 1 when it is null.
        if (bvalue != (n == 0))
          reporter.reportFailure(this, "String param not null:" + sval + " " + sval.length());

        sval = stmt.getString(op_idx++);
        bvalue = stmt.wasNull();
        if (bvalue != (n == 0))
          reporter.reportFailure(this, "String varchar param not null:" + sval + " " + sval.length());

        int ivalue = stmt.getInt(op_idx++);
        if (stmt.wasNull() != (n == 0))
          reporter.reportFailure(this, "int param not null:" + sval + " " + sval.length());

        BigDecimal mvalue = stmt.getBigDecimal(op_idx++);
        if (stmt.wasNull() != (n == 0))
          reporter.reportFailure(this, "Big decimal param not null:" + sval + " " + sval.length());

        // Skip BIT column
        op_idx++;
        // op_idx was advanced past position 13, the BIT output, so this reads the timestamp at
        // position 14.
        Timestamp tvalue = stmt.getTimestamp(op_idx++);
        if (stmt.wasNull() != (n == 0))
          reporter.reportFailure(this, "timestamp param not null:" + sval + " " + sval.length());

        // Check that last param is still valid
        ivalue = stmt.getInt(p_idx_last);
        // p_idx reached 16 after the seven registrations, so p_idx_last is 15. This reads @o99,
        // which the procedure sets to 99 whatever the inputs.
        if (ivalue != 99)
          reporter.reportFailure(this, "End param wrong value:" + ivalue);
      }

    } catch (SQLException e) {
      reporter.reportError(this, e);
    }

  }

}
