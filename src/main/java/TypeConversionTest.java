/*
 * Checks that a result set converts one stored SQL value to every Java getter as expected. Each
 * check method takes a reference value from a SqlTypeTable typeInfos entry and derives the
 * expected getter results with plain Java casts and conversions. It then reads the column through
 * each getter and logs any mismatch through the reporter rather than throwing. runTest creates the
 * table, inserts one row bound from the type infos, reads it back and runs the byte check on
 * FIMAGE; an SQLException ends it with one logged error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

class TypeConversionTest extends TestBase {

	public TypeConversionTest(TestLogger reporter_) {
		super(reporter_);
	}

	/**
	 * Compares getBytes, then getBinaryStream, with the reference array, stopping at the first
	 * differing index in each pass. The stream is read into the array getBytes returned, so any
	 * position read does not fill keeps the getBytes byte.
	 */
	private void checkBytes(SqlTypeTable table, ResultSet rs, String col_name, int index) throws SQLException {
		int i;
		byte [] b;

		b = (byte []) table.typeInfos[index].defaultValue;

		byte [] rsb = rs.getBytes(col_name);
		for (i = 0; i < b.length; i++) {
			if(rsb[i] != b[i]) {
				reporter.logError(this,
					"SQL byte[], Java byte[] conversion:" + rsb[i] + " " + b[i] + " index:" + i);
				break;
			}
		}
		InputStream bis = rs.getBinaryStream(col_name);
		try {
			bis.read(rsb);
		} catch (IOException e) {
			// The IOException is rewrapped so callers deal with SQLException only.
			throw new SQLException("Read binary stream:" + e.toString());
		}
		for(i = 0; i < b.length; i++) {
			if(rsb[i] != b[i]) {
				reporter.logError(this,
					"SQL byte[], Java input stream conversion:" + rsb[i] + " " + b[i] + " index:" + i);
				break;
			}
		}
	}

	/**
	 * The reference timestamp's millisecond value builds the expected Date and Time. getTimestamp
	 * is compared with equals, while getDate, getTime and getString are compared by their toString
	 * forms.
	 */
	private void checkTimestamp(SqlTypeTable table, ResultSet rs, String col_name, int index) throws SQLException {
		Timestamp tm = (Timestamp) table.typeInfos[index].defaultValue;
		String tm_str = tm.toString();
		long tm_l = tm.getTime();
		Date d = new Date(tm_l);
		Time t = new Time(tm_l);

		Timestamp rstm = rs.getTimestamp(col_name);
		if(!rstm.equals(tm))
			reporter.logError(this,
				col_name + "SQL Datetime, Java timestamp conversion:" + rstm + " " + tm_str);
		String rsd = rs.getDate(col_name).toString();
		String dd = d.toString();
		if(!rsd.equals(dd))
			reporter.logError(this,
				col_name + "SQL Datetime, Java date conversion:" + rsd + " " + d);
		String rst = rs.getTime(col_name).toString();
		String st = t.toString();
		if(!rst.equals(st))
			reporter.logError(this,
				col_name + "SQL Datetime, Java time conversion:" + rst + " " + t);

		String rss = rs.getString(col_name);
		if(!rss.equals(tm_str)) {
			reporter.logError(this,
				col_name + "SQL Datetime, Java String conversion:" + rss + " " + tm_str);
		}
	}

	/**
	 * The reference may be a Double or a Float; for a Float, the expected double is the widened
	 * float, and the BigDecimal and string come from Float.toString. For example, Float 2.5
	 * expects string 2.5, int 2, long 2 and double 2.5.
	 */
	private void checkFloat(SqlTypeTable table, ResultSet rs, String col_name, int index) throws SQLException {
		double d;
		float f;
		BigDecimal bd = null;
		Object o = table.typeInfos[index].defaultValue;
		int i;
		long l;
		String s = null;

		if(o instanceof Double) {
			d = ((Double) o).doubleValue();
			f = ((Double) o).floatValue();
			bd = new BigDecimal(((Double) o).toString());
			i = ((Double) o).intValue();
			l = ((Double) o).longValue();
			s = ((Double) o).toString();
		} else {
			f = ((Float) o).floatValue();
			d = ((Float) o).doubleValue();
			bd = new BigDecimal(((Float) o).toString());
			i = ((Float) o).intValue();
			l = ((Float) o).longValue();
			s = ((Float) o).toString();
		}

		// Byte and short are narrowed from the truncated int, so 300.9 gives int 300 and expected
		// byte 44.
		byte by = (byte) i;
		// True only for a positive integer part: 0.7 truncates to 0 and expects false, and -3.2
		// expects false too.
		boolean b = i > 0;
		short sh = (short) i;

		float rsf = rs.getFloat(col_name);
		if(rsf != f)
			reporter.logError(this,
				col_name + "SQL Float, Java float conversion:" + rsf + " " + f);

		BigDecimal rsbd = rs.getBigDecimal(col_name);
		// BigDecimal.equals also compares scale, so 2.50 read back against a reference of 2.5 is
		// logged.
		if(!rsbd.equals(bd))
			reporter.logError(this,
				col_name + " SQL Float, Java BigDecimal conversion:" + rsbd + " " + bd);

		int rsi = rs.getInt(col_name);
		if(rsi != i)
			reporter.logError(this,
				col_name + "SQL Float, Java int conversion:" + rsi + " " + i);

		long rsl = rs.getLong(col_name);
		if(rsl != l)
			reporter.logError(this,
				col_name + "SQL Float, Java long conversion:" + rsl + " " + l);

		String rss = rs.getString(col_name);
		if(!rss.equals(s))
			reporter.logError(this,
				col_name + "SQL Float, Java String conversion:" + rss + " " + s);

		byte rsby = rs.getByte(col_name);
		if(rsby != by)
			reporter.logError(this,
				col_name + "SQL Float, Java byte conversion:" + rsby + " " + by);

		boolean rsb = rs.getBoolean(col_name);
		if(rsb != b)
			reporter.logError(this,
				col_name + "SQL Float, Java boolean conversion:" + rsb + " " + b);

		double rsd = rs.getDouble(col_name);
		if(rsd != d)
			reporter.logError(this,
				col_name + "SQL Float, Java double conversion:" + rsd + " " + d);

		short rssh = rs.getShort(col_name);
		if(rssh != sh)
			reporter.logError(this,
				col_name + "SQL Float, Java short conversion:" + rssh + " " + sh);
	}

	/**
	 * The expected numeric results come from the decimal's truncated int part. For example, 12.75
	 * expects int 12, byte 12 and boolean true, and even double and float expect 12.0 rather than
	 * 12.75.
	 */
	private void checkDecimal(SqlTypeTable table, ResultSet rs, String col_name, int index) throws SQLException {
		BigDecimal bd = (BigDecimal) table.typeInfos[index].defaultValue;
		int i = bd.intValue();
		long l = bd.longValue();
		String s = bd.toString();

		byte b = (byte) i;
		boolean bl = i > 0;
		double d = new Double(i).doubleValue();
		float f = new Float(i).floatValue();
		short sh = (short) i;

		BigDecimal rsbd = rs.getBigDecimal(col_name);
		// Equality here includes scale, so the driver must return the reference scale exactly.
		if(!rsbd.equals(bd))
			reporter.logError(this,
				col_name + " SQL Decimal, Java BigDecimal conversion:" + rsbd + " " + bd);

		int rsi = rs.getInt(col_name);
		if(rsi != i)
			reporter.logError(this, 
				col_name + "SQL Decimal, Java int conversion:" + rsi + " " + i);

		long rsl = rs.getLong(col_name);
		if(rsl != l)
			reporter.logError(this,
				col_name + "SQL Decimal, Java long conversion:" + rsl + " " + l);

		String rss = rs.getString(col_name);
		if(!rss.equals(s))
			reporter.logError(this,
				col_name + "SQL Decimal, Java String conversion:" + rss + " " + s);

		byte rsb = rs.getByte(col_name);
		if(rsb != b)
			reporter.logError(this,
				col_name + "SQL Decimal, Java byte conversion:" + rsb + " " + b);

		boolean rsbool = rs.getBoolean(col_name);
		if(rsbool != bl)
			reporter.logError(this,
				col_name + "SQL Decimal, Java boolean conversion:" + rsbool + " " + bl);

		double ds = rs.getDouble(col_name);
		if(ds != d)
			reporter.logError(this,
				col_name + "SQL Decimal, Java double conversion:" + ds + " " + d);

		float fs = rs.getFloat(col_name);
		if(fs != f)
			reporter.logError(this,
				col_name + "SQL Decimal, Java float conversion:" + fs + " " + f);

		short shs = rs.getShort(col_name);
		if(shs != sh)
			reporter.logError(this,
				col_name + "SQL Decimal, Java short conversion:" + shs + " " + sh);
	}

	/**
	 * getString is compared after trim, so trailing blanks in the returned value are ignored. The
	 * ASCII, binary and character streams are each read once into a 100-element buffer and
	 * compared only over the reference length. getBytes must return max_length bytes when
	 * max_length is positive.
	 */
	private void checkChar(SqlTypeTable table, ResultSet rs, String col_name, int index, int max_length) throws SQLException {
		String s_ref = (String) table.typeInfos[index].defaultValue;
		// The reference bytes use the platform default charset, so the byte comparisons hold only
		// where the stored bytes match that encoding.
		byte [] b_ref = s_ref.getBytes();
		char [] c_ref = s_ref.toCharArray();
		byte [] b = new byte[100];

		String rss = rs.getString(col_name);
		if(!rss.trim().equals(s_ref))
			reporter.logError(this,
				"SQL char(), Java String conversion:" + rss + " " + s_ref);

		try {
			InputStream is = rs.getAsciiStream(col_name);
			is.read(b);

			for(int i = 0; i < s_ref.length(); i++)
			if(b[i] != b_ref[i]) {
				reporter.logError(this,
					"SQL char(), Ascci stream conversion index:" + i +
					" " + b[i] + " " + b_ref[i]);
			}

			is = rs.getBinaryStream(col_name);
			is.read(b);
			for(int i = 0; i < s_ref.length(); i++) {
			if(b[i] != b_ref[i])
				reporter.logError(this,
					"SQL char(), Binary stream conversion index:" + i +
					" " + b[i] + " " + b_ref[i]);
			}

			Reader rd = rs.getCharacterStream(col_name);
			char [] c = new char[100];
			rd.read(c);
			for(int i = 0; i < s_ref.length(); i++) {
			if(c[i] != c_ref[i])
				reporter.logError(this,
					"SQL char(), Character stream conversion index:" + i +
					" " + c[i] + " " + c_ref[i]);
			}

		} catch (IOException e) {
			throw new SQLException(e.toString());
		}

		b = rs.getBytes(col_name);
		int rs_len = b.length;
		// A max_length of zero or less turns the length check off, leaving only the content
		// comparison.
		if(rs_len != max_length && max_length > 0)
			reporter.logError(this,
				"SQL char(), byte array conversion wrong length:" + rs_len + " " + max_length);

		for(int i = 0; i < s_ref.length(); i++) {
			if(b[i] != b_ref[i])
				reporter.logError(this,
					"SQL char(), byte array conversion index:" + i +
					" " + b[i] + " " + b_ref[i]);
		}
	}

	/**
	 * Index 0 holds a Boolean reference, mapped to 1 or 0; every other index holds an Integer. For
	 * example, true gives expected int 1, string 1, double 1.0 and boolean true, while 0 expects
	 * false.
	 */
	private void checkInt(SqlTypeTable table, ResultSet rs, String col_name, int index) throws SQLException {
		int i = 0;

		if(index == 0) {
			boolean b = ((Boolean) table.typeInfos[index].defaultValue).booleanValue();
			i = b ? 1 : 0;
		} else {
			Integer i_ = (Integer) table.typeInfos[index].defaultValue;
			i = i_.intValue();
		}

		String s = new Integer(i).toString();
		byte b = (byte) i;
		boolean bl = i > 0;
		double d = new Double(i).doubleValue();
		float f = new Float(i).floatValue();
		long l = i;
		short sh = (short) i;

		// Built from the decimal string of i, so its scale is 0 and equals needs a scale-0 value
		// back.
		BigDecimal bd = new BigDecimal(new Integer(i).toString());

		int rsi = rs.getInt(col_name);
		if(rsi != i)
			reporter.logError(this, "SQL Int, Java int conversion:" + rsi + " " + i);

		String rss = rs.getString(col_name);
		if(!rss.equals(s))
			reporter.logError(this, "SQL Int, Java String conversion:" + rss + " " + s);

		byte rsb = rs.getByte(col_name);
		if(rsb != b)
			reporter.logError(this, "SQL Int, Java byte conversion:" + rsb + " " + b);

		boolean rsbool = rs.getBoolean(col_name);
		if(rsbool != bl)
			reporter.logError(this, "SQL Int, Java boolean conversion:" + rsbool + " " + bl);

		double ds = rs.getDouble(col_name);
		if(ds != d)
			reporter.logError(this, "SQL Int, Java double conversion:" + ds + " " + d);

		float fs = rs.getFloat(col_name);
		if(fs != f)
			reporter.logError(this, "SQL Int, Java float conversion:" + fs + " " + f);

		long ls = rs.getLong(col_name);
		if(ls != l)
			reporter.logError(this, "SQL Int, Java long conversion:" + ls + " " + l);

		short shs = rs.getShort(col_name);
		if(shs != sh)
			reporter.logError(this, "SQL Int, Java short conversion:" + shs + " " + sh);

		// Skipped for index 0, the Boolean column.
		if(index != 0) {
			BigDecimal bds = rs.getBigDecimal(col_name);
			if(!bds.equals(bd)) {
				reporter.logError(this, "SQL Int, Java BigDecimal conversion:" + bds + " " + bd);
			}
		}

	}

	public void runTest(DbConnection con_) {
		int i = 0;

		SqlTypeTable st_table = new SqlTypeTable(this, reporter);
		st_table.createTable(SqlTypeTable.MODE_SUBSET);
		try {
			String insSql = st_table.buildInsertSQL(this, SqlTypeTable.MODE_SUBSET);

			PreparedStatement pstmt = con_.connection.prepareStatement(insSql);
			// i2 is the placeholder counter, kept apart from i so that only entries passing the
			// filter take a parameter. The scan ends at the first null entry or at index 100.
			int i2 = 1;
			for (i = 0; (i < 100 && st_table.typeInfos[i] != null); i++){
				// Only entries that are nullable, not identity and case sensitive get a bound
				// value.
				if (st_table.typeInfos[i].nullable && !st_table.typeInfos[i].identity && st_table.typeInfos[i].caseSensitive) {
					pstmt.setObject(i2++, st_table.typeInfos[i].defaultValue);
				}
			}
			pstmt.executeUpdate();
			pstmt.close();
			ResultSet rs = con_.connection.createStatement().executeQuery("SELECT * FROM " + getTableName());
			// The checks below read from the first returned row.
			rs.next();
			checkBytes(st_table, rs, "FIMAGE", 18);
		}
		catch(SQLException e)
		{
			e.getClass().toString();
			// i holds the binding loop's last position, or 0 if the failure came before the loop,
			// which hints where setup stopped.
			reporter.logError(this, "General Exception:" + e.toString() + " index :" + i);
		}
	}
}
