/*
 * Checks that timestamps stored in a DATETIME column read back the same to the second while the
 * JVM's default time zone is Australia/Sydney, a zone with daylight saving. It runs twelve rounds.
 * Each round recreates the table, inserts one timestamp 30 days later than the previous round's,
 * and reads the single row back.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class TimestampRoundTripTest extends TestBase {
  public TimestampRoundTripTest(TestLogger logger) {
    super(logger);
  }

  /**
   * Walks 365 consecutive days starting ten days before now, computing the default zone's offset
   * from UTC for each day in milliseconds and in whole hours.
   */
  private void checkDstOffsets() {
    TimeZone tz = TimeZone.getDefault();
    // 10 * 24 * 60 * 60 * 1000 is 864,000,000, which fits in an int, so the subtraction from the
    // long time is exact.
    long time = System.currentTimeMillis() - (10 * 24 * 60 * 60 * 1000);
    for (int i = 0; i < 365; i++) {
      Date d = new Date(time);
      Calendar c = Calendar.getInstance();
      c.setTime(d);
      int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
      int offset =
        tz.getOffset(
          c.get(Calendar.ERA),
          c.get(Calendar.YEAR),
          c.get(Calendar.MONTH),
          c.get(Calendar.DAY_OF_MONTH),
          c.get(Calendar.DAY_OF_WEEK),
          c.get(Calendar.MILLISECOND));
      int hoursOffset = offset / (60 * 60 * 1000);
      time += 24 * 60 * 60 * 1000; // 1 day
    }
  }

  public void runTest(DbConnection context) {
    try {
      TimeZone tz = TimeZone.getDefault();
      TimeZone gmt = TimeZone.getTimeZone("Europe/London");
      TimeZone syd = TimeZone.getTimeZone("Australia/Sydney");
      // The zone is changed before any timestamp is built, so every Timestamp.toString below
      // formats in Sydney time.
      TimeZone.setDefault(syd);
      checkDstOffsets();

      for (int i = 0; i < 12; i++) {
        // Recreating the table every round leaves exactly one row, so rs.next below reads the
        // value just inserted.
        createTable(context, getTableName(), "(COl1 DATETIME)");
        String insertCommand =
          "INSERT INTO " + getTableName() + " VALUES (?)";
        PreparedStatement s = context.connection
          .prepareStatement(insertCommand);
        // 43200 minutes is 30 days, so round i stores a time 30 * i days ahead, e.g. i = 5 is 150
        // days ahead, which moves the rounds across the zone's daylight-saving changes.
        long timeMillis = System.currentTimeMillis() + i * 43200L * 60000;
        Timestamp t = new Timestamp(timeMillis);

        int offset = 0;

        s.setTimestamp(1, t);
        s.executeUpdate();

        if (i == 5) {
          Calendar c = Calendar.getInstance();
          Date d = new Date(timeMillis);
          c.setTime(d);

          for (int j = 0; j < 7; j++) {
            offset =
              TimeZone.getDefault().getOffset(
                c.get(Calendar.ERA),
                d.getYear(),
                d.getMonth(),
                d.getDate(),
                j + 1,
                0);
          }
        }

        ResultSet rs =
          context.connection.createStatement().executeQuery(
            "SELECT * FROM " + getTableName());
        rs.next();
        Timestamp t2 = rs.getTimestamp(1);

        // Only yyyy-mm-dd hh:mm:ss is compared, since a DATETIME column may not keep milliseconds
        // exactly.
        String expected = t.toString().substring(0, 19); // ignore millis
        String actual = t2.toString().substring(0, 19); // ignore millis
        String msg = "";
        if (!actual.equals(expected)) {
          logger.reportFailure(this, "Timestamp wrong. Got=" + actual + " expected=" + expected);
        }
      }
    } catch (SQLException e) {
      logger.reportError(this, e);
    }
  }
}
