/*
 * Round-trips Unicode text through NCHAR, NVARCHAR and NTEXT columns. One prepared statement
 * inserts four rows: a 20-character string bound as String, the same string as character streams,
 * the same string as two-byte arrays with a null NTEXT, and null char columns with a
 * 4000-character NTEXT. The check reads the first and fourth rows returned by getters and readers,
 * and expects exactly four rows. I/O and SQL errors are logged, not thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

class UnicodeStringTest extends TestBase {

	public UnicodeStringTest(TestLogger reporter_) {
		super(reporter_);
	}

	public UnicodeStringTest(TestLogger reporter_, String name_) {
		super(reporter_, null, name_);
	}

	public void runTest(DbConnection con_) {
		ResultSet rs;
		int i = 0;
		PreparedStatement pstmt;
		int char_len = 50;
		int short_ntext_len = 20;
		byte[] b_array;
		String ntext_str;

		try {
			createTable(con_, getTableName(), "(FINT INT, FNCHAR NCHAR(" + char_len + "), FNVARCHAR NVARCHAR(" + char_len +
				"), FNTEXT NTEXT)");

			pstmt = con_.connection.prepareStatement("INSERT INTO " + getTableName()
							+ "(FINT, FNCHAR, FNVARCHAR, FNTEXT)"
							+ " VALUES (?,?,?,?)");


			String greek_chars = "";
			// Builds short_ntext_len (20) consecutive characters, from code point 0x3B1 through
			// 0x3C4.
			for(int i_greek = 0x3B1; i_greek < 0x3B1 + short_ntext_len; i_greek++) {
				char c = (char) i_greek;
				greek_chars += c;
			}

			pstmt.setInt(1, 1);
			pstmt.setString(2, greek_chars);
			pstmt.setString(3, greek_chars);
			pstmt.setString(4, greek_chars);
			pstmt.executeUpdate();



			pstmt.setInt(1, 2);
			// Each parameter gets its own StringReader, since a reader is left at its end once
			// read.
			pstmt.setCharacterStream(2, new StringReader(greek_chars), greek_chars.length());
			pstmt.setCharacterStream(3, new StringReader(greek_chars), greek_chars.length());
			pstmt.setCharacterStream(4, new StringReader(greek_chars), greek_chars.length());
			pstmt.executeUpdate();

			// Now, insert the same strings as bytes, hence no binary conversion takes place.
			byte b_lo, b_hi;
			b_array = new byte[2*greek_chars.length()];

			for(int i_greek = 0; i_greek < greek_chars.length(); i_greek++) {
				char c = greek_chars.charAt(i_greek);

				// The low byte is stored first, so each char becomes two little-endian bytes; for
				// example, 0x3B1 gives 0xB1 then 0x03.
				b_lo = (byte) ((c & 0xff));
				b_hi = (byte) ((c >> 8 ) & 0xff);

				b_array[2*i_greek+0] = b_lo;
				b_array[2*i_greek+1] = b_hi;
			}

			pstmt.setInt(1, 3);
			pstmt.setBytes(2, b_array);
			pstmt.setBytes(3, b_array);
			// Now try null ntext
			pstmt.setNull(4, Types.CHAR);
			pstmt.executeUpdate();


			// Now, insert a very large text string to the NTEXT column
			// only, and try to read it back

			ntext_str = "";
			// 4000/20 = 200 copies make a 4000-character string, the length the fourth-row reader
			// loop expects.
			for(int k = 0; k < 4000/short_ntext_len; k++)
				ntext_str += greek_chars;

			new ByteArrayInputStream(b_array);

			pstmt.setInt(1,4);
			pstmt.setNull(2, Types.CHAR);
			pstmt.setNull(3, Types.CHAR);
			pstmt.setCharacterStream(4, new StringReader(ntext_str), ntext_str.length());
			pstmt.executeUpdate();

			// Now, select
			rs = con_.connection.createStatement().executeQuery("SELECT * FROM " + getTableName());
			i = 0;
			while(rs.next()) {
				// i counts rows read; row 0 is the first returned, which here is compared against
				// the strings bound directly.
				if(i == 0) {
					String rs_str2 = rs.getString(2);
					// Trim the string, in order to compare
					// to the reference
					rs_str2 = rs_str2.trim();

					// First, check the CHAR
					if(!rs_str2.equals(greek_chars))
						reporter.logError(this, "Incorrect CHAR string:" + rs_str2 + " " + greek_chars);

					// VARCHAR comparison
					String rs_str3 = rs.getString(3);
					if(!rs_str3.equals(greek_chars))
						reporter.logError(this, "Incorrect VARCHAR string:" + rs_str3 + " "+ greek_chars);

					// NTEXT comparison
					String rs_str4 = rs.getString(4);
					if(!rs_str4.equals(greek_chars))
						reporter.logError(this, "Incorrect TEXT string:" + rs_str4 + " " + greek_chars);

					Reader rd = rs.getCharacterStream(2);
					// The buffer is sized to the 20 reference characters, so padding past them in
					// the 50-wide column is not read.
					char [] rs_char_array = new char [short_ntext_len];
					rd.read(rs_char_array);
					rs_str2 = new String(rs_char_array);
					if(!rs_str2.equals(greek_chars))
						reporter.logError(this, "Incorrect CHAR reader string:" + rs_str2 + " " + greek_chars);

					byte[] rs_bytes = rs.getBytes(3);
					// The loop compares the bytes of the NVARCHAR column with the little-endian
					// array but reports nothing.
					for(int i_greek = 0; i_greek < greek_chars.length()*2; i_greek++) {
						// byte mismatches are not reported
						if(rs_bytes[i_greek] != b_array[i_greek])
							 {}
					}
				}

				if(i == 3) {
					int ntext_ref_len = 4000;
					Reader rd = rs.getCharacterStream(4);
					char [] rs_char_array = new char [ntext_ref_len];
					int chars = 0;
					// A read may return fewer chars than asked for, so the loop keeps filling at
					// offset chars until all 4000 are in or the stream ends.
					while(chars < ntext_ref_len) {
						int read = rd.read(rs_char_array, chars, ntext_ref_len-chars);
						if(read < 0) {
							reporter.logError(this,"End of stream");
							break;
						}
						chars += read;
					}
					String rs_str2 = new String(rs_char_array);
					if(!rs_str2.equals(ntext_str))
						reporter.logError(this, "Incorrect ntext long string");
				}
				i++;
			}
			// Four inserts ran, so any other row count is reported.
			if(i != 4)
				reporter.logError(this, "Incorrect row count:" + i);

		}
		catch (IOException e) {
			reporter.logError(this, e.toString());
		}
		catch (SQLException e) {
			reporter.logException(this, e);
		}

	}

}
