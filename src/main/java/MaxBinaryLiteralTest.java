/**
 * Reads the driver's maximum binary literal length and reports a failure when it differs from the
 * value expected for the connection's type code. The expected value is 255 for 'A' and 524288 (512
 * * 1024) for 'S'; other codes are not checked.
 */
class MaxBinaryLiteralTest extends TestBase {
public MaxBinaryLiteralTest(TestLogger logWriter) { super(logWriter); }

public void runTest(DbConnection dbc){

try {
int maxLit= dbc.connection.getMetaData().getMaxBinaryLiteralLength();

boolean errorFound= false;

if((dbc.getDbTypeCode() == 'A') && maxLit != 255) {
   errorFound= true;
   }

if((dbc.getDbTypeCode() == 'S') && maxLit != 512*1024) {
   errorFound= true;
   }

if(errorFound) {
   reporter.reportFailure(this, "wrong value for getMaxBinaryLiteralLength:"+maxLit);
   }

}
catch(java.sql.SQLException e) {
reporter.reportError(this, e);
   }

}
}
