/*
 * Fills a keyed table with ten rows, KEY1 and FLD1 running 1 to 10, and opens it as a
 * scroll-sensitive updatable result set. It updates row 4, inserts a row with key 20, and deletes
 * the third row from the end. A final scan from the start must find the updated FLD2 on the row
 * whose FLD1 is 3996 and the inserted text on the row whose FLD1 is 20.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Test updating, inserting and deleting rows through an updatable result set.
 */
class UpdatableResultSetTest extends TestBase {
	public UpdatableResultSetTest(TestLogger logger) {
		super(logger);
	}

	public void runTest(DbConnection context) {
		try {
			int numRows = 10;
			createTable(context, getTableName(), "(KEY1 INTEGER PRIMARY KEY , FLD1 INT, FLD2 CHAR(50))");
			PreparedStatement ps = context.connection
					.prepareStatement("INSERT INTO " + getTableName() + " (KEY1, FLD1, FLD2) VALUES (?, ?, ?)");
			String orgValue = "ORG_VALUE";
			for (int r = 0; r < numRows; r++) {
				ps.setInt(1, r + 1);
				ps.setInt(2, r + 1);
				ps.setString(3, orgValue + (r + 1));
				ps.executeUpdate();
			}
			ps.close();
			PreparedStatement prep = context.connection.prepareStatement("SELECT * FROM " + getTableName(),
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = prep.executeQuery();
			rs.next();
			int nr = 4;
			int newInt = numRows + 10;
			String newUpdatedString = "Updated at:" + new Timestamp(System.currentTimeMillis());
			// absolute(3) followed by next() lands on row 4, so nr is the 1-based row that gets
			// FLD1 999*4 = 3996.
			rs.absolute(nr - 1);
			rs.next();
			rs.updateInt(2, 999 * nr);
			rs.updateString(3, newUpdatedString);
			rs.updateRow();
			rs.moveToInsertRow();
			String newInsertedString = "Inserted at:" + new Timestamp(System.currentTimeMillis());
			rs.updateInt(1, newInt);
			rs.updateInt(2, newInt);
			rs.updateString(3, newInsertedString);
			rs.insertRow();
			// Puts the cursor back on row 4 after the insert; the delete then positions by a
			// negative index counted from the end of the set as the driver presents it.
			rs.moveToCurrentRow();
			rs.absolute(-3);
			rs.deleteRow();
			rs.beforeFirst();
			boolean foundInserted = false;
			boolean foundUpdated = false;
			int numReadRows = 0;
			while (rs.next()) {
				numReadRows++;
				int key = rs.getInt("FLD1");
				if (key == 999 * nr) {
					String gotUpdate = rs.getString(3);
					// FLD2 is CHAR(50), so the value comes back padded and is trimmed before
					// comparing.
					gotUpdate = gotUpdate.trim();
					if (!gotUpdate.equals(newUpdatedString))
						reporter.reportFailure(this, "Wrong updated value: " + gotUpdate + ", " + newUpdatedString);
					foundUpdated = true;
				}
				if (key == newInt) {
					foundInserted = true;
					String gotInsetted = rs.getString(3);
					gotInsetted = gotInsetted.trim();
					if (!gotInsetted.equals(newInsertedString))
						reporter.reportFailure(this, "Wrong insert value: " + gotInsetted + ", " + newInsertedString);
				}
			}
			if (foundInserted == false) {
				reporter.reportFailure(this, "No Inserted row found");
			}
			if (foundUpdated == false) {
				reporter.reportFailure(this, "No Updated row found");
			}

		} catch (SQLException E) {
			reporter.reportError(this, E);
		}
	}

}
