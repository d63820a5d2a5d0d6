/*
 * Round-trips 100000 characters through a TEXT or NTEXT column and checks them character by
 * character. Three nested loops of two give eight passes: column type (0 TEXT, 1 NTEXT), insert
 * style (0 prepared INSERT, 1 insert row of an updatable result set) and value source (0 character
 * stream, 1 String). Each pass creates the table, inserts the row with key 1, reads it back with
 * getCharacterStream and reports the first mismatch. An SQLException ends the whole test through
 * reportError, while an IOException while reading is reported as a failure.
 */
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class CharacterStreamTest extends TestBase
{

  public CharacterStreamTest(TestLogger logger)
  {
    super(logger);
  }

  public void runTest(DbConnection con)
  {
    final int maxChars = 100000;

    char charAry[] = new char[maxChars];

    for (int i = 0; i < maxChars; i++) {
      // 65 is 'A', and i % 26 cycles the letters: index 0 gives 'A', 25 gives 'Z' and 26 gives 'A'
      // again.
      charAry[i] = (char)(65 + (i % 26));
    }

    String stringData = new String(charAry);

    try {
      for (int colType = 0; colType < 2; colType++) {
        for (int insStyle = 0; insStyle < 2; insStyle++) {
          for (int useStream = 0; useStream < 2; useStream++) {
            if (colType == 0) {
              // createTable runs on every pass, before the row with key 1 is inserted again.
              createTable(con, getTableName(), "(" + "COL0 int primary key, " +
                          "COL1 TEXT)");
            }

            if (colType == 1) {
              createTable(con, getTableName(), "(" + "COL0 int primary key, " +
                          "COL1 NTEXT)");
            }

            if (insStyle == 0) {
              PreparedStatement pstmt = con.connection.prepareStatement(
                  "INSERT INTO " + getTableName() +
                  " (COL0, COL1) VALUES (1, ?)");

              if (useStream == 0) {
                // The length passed is maxChars, so the whole reader is sent.
                pstmt.setCharacterStream(1, new CharArrayReader(charAry),
                                         maxChars);
              } else {
                pstmt.setString(1, stringData);
              }

              pstmt.executeUpdate();
            }

            if (insStyle == 1) {
              // moveToInsertRow needs an updatable cursor, hence CONCUR_UPDATABLE.
              ResultSet rs = con.connection.createStatement(ResultSet.
                  TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE).
                  executeQuery("SELECT COL0, COl1 FROM " + getTableName());

              rs.moveToInsertRow();
              rs.updateInt(1, 1);
              if (useStream == 0) {
                rs.updateCharacterStream(2, new CharArrayReader(charAry),
                                         maxChars);
              } else {
                rs.updateString(2, stringData);
              }
              rs.insertRow();
            }

            ResultSet rs = con.connection.createStatement().executeQuery(
                "SELECT COL1 FROM " + getTableName());

            // The table holds one row, so a single next reaches it.
            rs.next();

            char retCharAry[] = new char[maxChars];

            try {
              // A read may return fewer characters than asked for, so read until full or at the end
              Reader in = rs.getCharacterStream(1);
              int n = 0, got;
              while (n < maxChars && (got = in.read(retCharAry, n, maxChars - n)) > 0)
                n += got;
            } catch (IOException e) {
              reporter.reportFailure(this, e.toString());
            }

            for (int i = 0; i < maxChars; i++) {
              if (retCharAry[i] != charAry[i]) {
                reporter.reportFailure(this,
                    "Char value error at index:" + i + " expect:" + charAry[i] +
                    " got:" + retCharAry[i] + " columnType:" + colType);
                // Stops after the first mismatch, so each pass reports at most one failure.
                break;
              }
            }
          }
        }
      }
    } catch (SQLException e) {
      reporter.reportError(this, e);
    }
  }
}
