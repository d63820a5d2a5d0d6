/**
 * Writes one row holding a 200000-character text value and a 200000-byte binary value. It then
 * reads the first row back and reports any column whose byte length is not 200000.
 */
class LongColumnsTest extends TestBase {
public LongColumnsTest(TestLogger logWriter) { super(logWriter); }

public void runTest(DbConnection dbc) {

int longLength= 200000;

byte [] textBytes= new byte[longLength];

for(int ix=0;ix<longLength;ix++) {

	    textBytes[ix]= (byte) (65+ix%26);  // A-Z
  }


byte [] imageBytes= new byte[longLength];

for(int ix=0;ix<longLength;ix++) {
    // The cast wraps every 256 values: ix 200 gives -56 and ix 256 gives 0.
    imageBytes[ix]= (byte)ix;
  }

byte [] testBytes= null;

try {

int rowCount= 1;

createTable(dbc, "LongColumns", "(FINT INTEGER, FTEXT TEXT, FIMAGE IMAGE NULL)");


java.sql.PreparedStatement pstmt= dbc.connection.prepareStatement("INSERT INTO LongColumns(FINT, FTEXT, FIMAGE) VALUES (?, ?, ?)");

for(int rowIx=0;rowIx<rowCount;rowIx++){

String fldName= "FLD1";




pstmt.setInt(1, rowIx+1);

// Every byte is an ASCII letter, so the string holds one char per byte.
pstmt.setString(2, new String(textBytes));
pstmt.setBytes(3, imageBytes);

pstmt.executeUpdate();

}
pstmt.close();

java.sql.ResultSet rset= dbc.connection.prepareStatement("SELECT * FROM LONGCOLUMNS").executeQuery();

if(rset.next()) {

// The text column is read as bytes, and only its length is compared, not its content.
testBytes= rset.getBytes("FTEXT");
	if(testBytes.length != textBytes.length) {
  reporter.reportFailure(this, "wrong text size:"+testBytes.length);
	}

testBytes= rset.getBytes("FIMAGE");

	if(testBytes.length != textBytes.length) {
			  reporter.reportFailure(this, "wrong image size:"+testBytes.length);

	}

}

	}
catch(java.sql.SQLException e){
reporter.reportError(this, e);
   }

}// run
}
