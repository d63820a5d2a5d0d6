/**
 * Round-trips fixed values through BIGINT, DECIMAL, NUMERIC, INTEGER and SMALLINT columns. For
 * each of two insert modes, each populated type index, and both with and without NOT NULL, it
 * recreates the table. It inserts the value either as an SQL literal or through setObject, reads
 * the first row, and compares the value using the getter that matches the index range.
 */
class NumericTypesTest extends TestBase {
public NumericTypesTest(TestLogger logWriter) {
super(logWriter);
   }

public void runTest(DbConnection dbc) {

try {

   for(int prepareMode=0;prepareMode<2;prepareMode++){

// Only indices 0, 10, 11, 15, 16 and 20 to 23 set a type. The band picks the Java class: 0 to 9
// Long, 10 to 19 BigDecimal, 20 to 29 Integer.
for(int typeIx=0;typeIx<100;typeIx++){

   String typeString= null;
   String valString= null;

   if(typeIx == 0){
      typeString= "BIGINT";
      valString= "1234567891234567891";

      }

   if(typeIx == 10){
      typeString= "DECIMAL(20,6)";
      valString= "123456.123456";

      }

   if(typeIx == 11){
      typeString= "DECIMAL(20,6)";
      valString= "-123456.123456";

      }

   if(typeIx == 15){
      typeString= "NUMERIC(20,6)";
      valString= "123456.123456";

      }

   if(typeIx == 16){
      typeString= "NUMERIC(20,6)";
      valString= "-123456.123456";

      }

   if(typeIx == 20){
      typeString= "INTEGER";
      valString= "12345678";

      }

   if(typeIx == 21){
      typeString= "INTEGER";
      valString= "-12345678";

      }

   if(typeIx == 22){
      typeString= "SMALLINT";
      valString= "1234";

      }

   if(typeIx == 23){
      typeString= "SMALLINT";
      valString= "-1234";

      }

   if(typeString != null) { // skip unspecified

for(int nullTypeIndex=0;nullTypeIndex<2;nullTypeIndex++){

// An empty string leaves the column's nullability to the database default.
String nullType= "";
  if(nullTypeIndex == 1){
 nullType= "NOT NULL";
 }

java.lang.Number num= null;
String testValueString= valString;

   String createCommand="(COL1 "+typeString+" "+nullType+", LAST_COL INT)";

// A combination whose table cannot be created is skipped without a report.
if(createTable(dbc, getTableName(), createCommand)) {

   if(typeIx >= 0 && typeIx <= 9) {
      num= new java.lang.Long(testValueString);
      }
    if(typeIx >= 10 && typeIx <= 19) {
      num= new java.math.BigDecimal(testValueString);
      }

if(typeIx >= 20 && typeIx <= 29) {
   num= new java.lang.Integer(testValueString);
   }

if((prepareMode) == 0){
// Mode 0 places the value in the SQL text as a literal; LAST_COL always gets 99 in both modes.
dbc.connection.createStatement().executeUpdate("INSERT INTO "+getTableName()+" VALUES ("+valString+", 99)");
 }
else {
   java.sql.PreparedStatement pstmt= dbc.connection.prepareStatement("INSERT INTO " + getTableName() + " VALUES (?, 99)");
pstmt.setObject(1, num);
pstmt.executeUpdate();
}

java.sql.Statement stmt=dbc.connection.createStatement();
java.sql.ResultSet rset = stmt.executeQuery("SELECT * FROM " + getTableName());

rset.next();

if(typeIx >=0 && typeIx <= 9) {
   long val= rset.getLong(1);
   if(val != ((java.lang.Long)num).longValue()) {
      reporter.reportFailure(this, "type:"+typeString+" Wrong value:"+val);
      }
   }

   if(typeIx >=10 && typeIx <= 19){
         java.math.BigDecimal val= rset.getBigDecimal(1);
         java.math.BigDecimal expect= new java.math.BigDecimal(valString);
         // BigDecimal.equals also compares scale, so 123456.123456 (scale 6) matches only if the
         // driver returns scale 6, and 123456.1234560 would be reported.
         if(!expect.equals(val)){
            reporter.reportFailure(this, "type:"+typeString+" Wrong value:"+val+" Expect:"+expect);
            }
      }

  if(typeIx >=20 && typeIx <= 29){
   // The SMALLINT indices 22 and 23 also fall in this band and are read with getInt.
   int val= rset.getInt(1);

   int expect= Integer.parseInt(valString);

   if(val != expect){
      reporter.reportFailure(this, "type:"+typeString+" Wrong value:"+val+" Expect:"+expect);
      }
   }

   }

}//for nullTypeIndex


   }//if

   }//loop over typeIx

}//loop over prepareMode

} catch (java.sql.SQLException e) {
reporter.reportError(this, e);
   }
  }
}
