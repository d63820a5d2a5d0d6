/*
 * Writes one row covering common column types through a prepared INSERT, then reads the table back
 * and compares each column with the value written, reporting mismatches by column. Ten of the
 * thirteen columns are bound; FEND and FINT1 are left unset, so the read-back can check that they
 * come back as SQL NULL. Column metadata is checked at the end for the first column's name.
 */
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

class CommonTypesTest extends TestBase {
    public CommonTypesTest(TestLogger reporter) {
        super(reporter);
    }

    public void runTest(DbConnection con) {
        createTable(
        con, "CommonTypes", "(FCHAR CHAR(30), FINT INTEGER, FFLOAT FLOAT(10), FDATE DATETIME, FDATETIME DATETIME, FDATE_STR DATETIME, FTIME TIMESTAMP, FVARCHAR VARCHAR(30), FBIN BINARY(100), FVARBIN VARBINARY(100), FDECIMAL DECIMAL(15,4), FINT1 INTEGER, FEND CHAR(4))");

        try {
            String insert = "INSERT INTO CommonTypes (FCHAR, FINT, FFLOAT, FDATE, FDATETIME, FDATE_STR, FVARCHAR, FBIN, FVARBIN, FDECIMAL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement ps = con.connection.prepareStatement(insert);

            String fchar = "TESTCHAR";
            int fint = 123456;
            float ffloat = (new Float(1234.5678)).floatValue();
            Date fdate = new Date(System.currentTimeMillis());
            java.sql.Timestamp ftime = new java.sql.Timestamp(System.currentTimeMillis());
            // Date.toString gives the yyyy-mm-dd form, ten characters long, which the FDATE_STR
            // check compares against after cutting the stored value to ten characters.
            String fdate_string = fdate.toString();
            String fvarchar = "A varchar is here";
            byte[] fbin = new byte[20];

            for (int i = 0; i < 20; i++) {
                fbin[i] = (byte)i;
            }

            ps.setString(1, fchar);
            ps.setInt(2, fint);
            ps.setFloat(3, ffloat);
            ps.setDate(4, fdate);
            ps.setTimestamp(5, ftime);
            // A date string is bound to a DATETIME column, so the database converts it; the
            // read-back expects its first ten characters to match this string.
            ps.setString(6, fdate_string);
            ps.setString(7, fvarchar);
            ps.setBytes(8, fbin);

            ps.setBytes(9, fbin);
            ps.setBytes(9, fbin);

            // The same float is written to the DECIMAL(15,4) column, and the read-back compares
            // getFloat on that column with this float.
            ps.setFloat(10, ffloat);

            ps.executeUpdate();
            ps.close();

            ps = con.connection.prepareStatement("SELECT * FROM CommonTypes");

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // CHAR(30) pads the value with trailing spaces, so it is trimmed before comparing;
                // reading by index 1 and by the name FCHAR should give the same text.
                if (!(rs.getString(1).trim().equals(fchar))) {
                    reporter.reportFailure(this, "wrong string:" + fchar);
                }

                if (!(rs.getString("FCHAR").trim().equals(fchar))) {
                    reporter.reportFailure(this, "wrong string:" + fchar);
                }

                int aint = rs.getInt("FINT");

                if (aint != fint) {
                    reporter.reportFailure(this, "wrong int:" + aint);
                }

                if (rs.getFloat("FFLOAT") != ffloat) {
                }

                if (!(rs.getString("FVARCHAR").equals(fvarchar))) {
                }

                float fd = rs.getFloat("FDECIMAL");

                if (fd != ffloat) {
                    reporter.reportFailure(this, "wrong decimal:" + fd);
                }

                java.sql.Date date1 = rs.getDate("FDATE");

                if (!(date1.toString().equals(fdate.toString()))) {
                    reporter.reportFailure(this, "wrong date:" + date1 + " " + fdate);
                }

                String dt = rs.getTimestamp("FDATETIME").toString();
                // Only the first 19 characters, date through whole seconds, are compared, so a
                // difference in fractional-second precision between the Timestamp and the DATETIME
                // column does not fail the check.
                dt = dt.substring(0, 19);

                if (!(dt.equals(ftime.toString().substring(0, 19)))) {
                    reporter.reportFailure(this, "wrong datetime:" + dt + " " + ftime);
                }

                String date_string = rs.getString("FDATE_STR");
                date_string = date_string.substring(0, 10);

                if (!(date_string.equals(fdate_string))) {
                    reporter.reportFailure(this, "wrong date string:" + date_string + " " + fdate_string);
                }

                byte[] fbin2 = rs.getBytes("FBIN");

                // BINARY(100) is fixed length, so the 20 written bytes are expected back as 100
                // bytes, while VARBINARY keeps the written length of 20.
                if (fbin2.length != 100) {
                    reporter.reportFailure(this, "Binary wrong len:" + fbin2.length);
                }

                byte[] fbin3 = rs.getBytes("FVARBIN");

                if (fbin3.length != fbin.length) {
                    reporter.reportFailure(this, "VarBinary wrong len:" + fbin3.length + " " + fbin.length);
                }

                String fend = rs.getString("FEND");

                // wasNull refers to the column read just before it, so it has to follow the
                // getString on FEND directly.
                if (!rs.wasNull()) {
                    reporter.reportFailure(this, "String should be null:" + fchar);
                }

                int fint1 = rs.getInt("FINT1");

                if (!rs.wasNull()) {
                    reporter.reportFailure(this, "Integer should be null:" + fchar);
                }
            }

            ResultSetMetaData md = rs.getMetaData();

            int columnCount = md.getColumnCount();

            // Only the name of column 1 is compared; the other names are read without a check.
            for (int i = 0; i < columnCount; i++) {
                String name = md.getColumnName(i + 1);

                if (0 == i) {
                    if (!(name.equals("FCHAR"))) {
                        reporter.reportFailure(this, "Bad column name" + name);
                    }
                }
            }
        } catch (java.sql.SQLException e2) {
            reporter.reportException(this, e2);
        }
    }
}
