/*
 * Checks that long strings written through character streams read back with the same length.
 * runTest creates a table with a label column and ten TEXT columns, then makes 20 passes that each
 * clear the table, insert one row with the same run of 'B' characters in all ten text columns, and
 * read it back with getString. A mismatch is reported through reporter, and an SQLException ends
 * the run and is reported as an error.
 */
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

/**
 * Test for getter method GetString
 */
class RandomSizeStringTest extends TestBase {
    public RandomSizeStringTest(TestLogger testLogger) {
        super(testLogger);
    }

    public void runTest(DbConnection dbConnection) {
        boolean doFull = false;

        createTable( dbConnection, getTableName()
            , "(COL0 CHAR(32)"
            + ", COL1 TEXT"
            + ", COL2 TEXT"
            + ", COL3 TEXT"
            + ", COL4 TEXT"
            + ", COL5 TEXT"
            + ", COL6 TEXT"
            + ", COL7 TEXT"
            + ", COL8 TEXT"
            + ", COL9 TEXT"
            + ", COL10 TEXT"
            + ", )"
            );

        try {

            Random random = new Random( System.currentTimeMillis() );

            for ( int loop = 0; loop < 20; loop++ ) {

                // Delete all rows
                Statement stmt = dbConnection.connection.createStatement();
                stmt.execute( "DELETE FROM " + getTableName() );

                PreparedStatement pstmt = dbConnection.connection.prepareStatement(
                    "INSERT INTO " + getTableName()
                    + " (COL0,COL1,COL2,COL3,COL4,COL5,COL6,COL7,COL8,COL9,COL10) "
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?)"
                );

                // Fixed size on the first pass, random positive sizes afterwards
                int strSize = 0;
                if ( loop == 0 ) {
                    strSize = 5868;
                }
                while ( strSize <= 0 ) {
                    // nextInt can be negative and % keeps the sign, so values fall between -9999
                    // and 9999; for example -123456789 % 10000 is -6789 and the loop draws again,
                    // while 123456789 gives 6789. A result of 0 also repeats.
                    strSize = random.nextInt() % 10000;
                }

                pstmt.setString( 1, "Try:" + loop + " size:" + strSize );
                StringBuffer sbuf = new StringBuffer(strSize);
                for ( int i = 0; i < strSize; i++) {
                    sbuf.append('B');
                }
                java.lang.String str = sbuf.toString();
                int cnt = 10;
                for ( int i = 0; i < cnt; i++ ) {
                    // Each column gets its own StringReader because a reader is used up as it is
                    // read; one shared reader would leave later columns nothing to read.
                    StringReader stReader = new StringReader(str);
                    pstmt.setCharacterStream(
                        2+i, // 1-based location
                        stReader,
                        str.length()
                    );
                }

                pstmt.execute();

                int errors = 0;

                // The DELETE statement is reused for the query; after the delete and single insert
                // the table holds one row, so only the first row is checked.
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + getTableName());
                boolean hasNext = rs.next();

                for ( int i = 0; i < cnt; i++ ) {

                    java.lang.String readVal = rs.getString(2+i);

                    if (readVal.length() != strSize) {
                        reporter.reportFailure(this, "Loop:" + loop +
                            ", Length mismatch: expect:" + strSize +
                            " got:" + readVal.length());
                        // Stops checking the remaining columns after the first mismatch, so each
                        // pass reports at most one failure.
                        break;
                        
                    }
                }
            }
        } catch (SQLException e) {
            reporter.reportError(this, e);
        }
    }
}
