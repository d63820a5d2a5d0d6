/*
 * Holds a table of column descriptions, one per SQL type, that drives the creation of a test table
 * and the SQL used to fill it. The constructor fills typeInfos from index 0 onward. Each entry
 * pairs a SQL literal and a matching Java value with an expected JDBC type and sizes, and some
 * entries then get their flags adjusted. Every scan stops at the first null slot, so entries must
 * stay contiguous. createTable builds the parent test's table from the entries, buildInsertSQL
 * produces a parameterised INSERT for it, and insertRows writes literal rows through a plain
 * statement, each choosing columns by mode and by each entry's nullable, identity and
 * caseSensitive flags.
 */
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class SqlTypeTable
{
	/**
	 * The parent test, whose connection context and table name createTable and insertRows use.
	 */
	private TestBase testBase;
	public SqlTypeTable(TestBase parent, TestLogger logger)
	{
		// Used only to report SQL errors from insertRows.
		this.logger = logger;
		testBase = parent;
   
        typeInfos[0] = new ColumnInfo("BIT", "bit", "1", new Boolean(true), Types.BIT, 0 ,0, 1);
        typeInfos[1] = new ColumnInfo("INT", "int", "123", new Integer(123), Types.INTEGER, 15 ,0, 4);
        typeInfos[2] = new ColumnInfo("SMALLINT", "smallint", "345", new Short((short)345), Types.SMALLINT, 10 ,0, 2);
        typeInfos[3] = new ColumnInfo("TINYINT", "tinyint", "255", new Short((short)255), Types.TINYINT, 3 ,0, 1);
		String ourBigDecimal = "12347890.5678";
        typeInfos[4] = new ColumnInfo("DECIMAL", "decimal", ourBigDecimal, new BigDecimal(ourBigDecimal), Types.DECIMAL, 12, 4, 17);
		// precision and scale are assigned again directly, to the same values already passed to
		// the constructor.
		typeInfos[4].precision = 12;
		typeInfos[4].scale = 4;
        String ourMoney = "12345678.1234";
        typeInfos[5] = new ColumnInfo("MONEY", "money", ourMoney, new BigDecimal(ourMoney), Types.DECIMAL, 19, 4, 8);
        String ourSmallMoney = "-0.0001";
        typeInfos[6] = new ColumnInfo("SMALLMONEY", "smallmoney", ourSmallMoney, new BigDecimal(ourSmallMoney), Types.DECIMAL, 10, 4, 4);

        String ourFloat = "123456.789";
        typeInfos[7] = new ColumnInfo("FLOAT", "double", ourFloat, new Double(ourFloat), Types.DOUBLE, 0 ,0, 8);
        String ourReal = "123.456";
        typeInfos[8] = new ColumnInfo("REAL", "real", ourReal, new Float(ourReal), Types.REAL, 0 ,0, 4);
		Object dummy = null;
		// Both date-time entries share one timestamp literal and its Java value from
		// TimestampLiteral.
		typeInfos[9] = new ColumnInfo("DATETIME", "datetime", TimestampLiteral.getTimestampLiteral(), 
			TimestampLiteral.currentTime, Types.TIMESTAMP, 0 ,0, 8);
        typeInfos[10] = new ColumnInfo("SMALLDATETIME", "smalldatetime", TimestampLiteral.getTimestampLiteral(), TimestampLiteral.currentTime, Types.TIMESTAMP, 0 ,0, 4);
        typeInfos[11] = new ColumnInfo("CHAR", "char", "'AAA'", new String("AAA"), Types.CHAR, 32 ,0, 32);
		typeInfos[11].precision = 32;
        typeInfos[12] = new ColumnInfo("VARCHAR", "varchar", "'BBB'", new String("BBB"), Types.VARCHAR, 32 ,0, 32);
		typeInfos[12].precision = 32;
		
		// NCHAR and NVARCHAR reuse the char and varchar type names and precision 32. They differ
		// from CHAR and VARCHAR only in the last argument, 64 instead of 32.
		typeInfos[13] = new ColumnInfo("NCHAR", "char", "'CCC'", new String("CCC"), Types.CHAR, 32 ,0, 64);
		typeInfos[13].precision = 32;
		typeInfos[14] = new ColumnInfo("NVARCHAR", "varchar", "'DDD'", new String("DDD"), Types.VARCHAR, 32 ,0, 64);
		typeInfos[14].precision = 32;
		byte[] bytes = new byte[3]; bytes[0] = 1; bytes[1] = 2; bytes[2] = 3;
        typeInfos[15] = new ColumnInfo("BINARY", "binary", "0x010203", bytes, Types.BINARY, 32 ,0, 32);
		typeInfos[15].precision = 32;
        byte[] bytes2 = new byte[3]; bytes2[0] = 5; bytes2[1] = 6; bytes2[2] = 7;
        typeInfos[16] = new ColumnInfo("VARBINARY", "varbinary", "0x050607", bytes2, Types.VARBINARY, 32 ,0, 32);
		typeInfos[16].precision = 32;
	
		// From here on, a running index puts each further entry in the next free slot.
		int index = 17;
        typeInfos[index] = new ColumnInfo("TEXT", "text", "'XXX'", new String("XXX"), Types.LONGVARCHAR, 0 ,0, 0);
		// The long types get Integer.MAX_VALUE as displaySize in place of the 0 passed to the
		// constructor.
		typeInfos[index].displaySize = Integer.MAX_VALUE;
		index++;
        byte[] bytes3 = new byte[3]; bytes3[0] = 2; bytes3[1] = 3; bytes3[2] = 4;
        typeInfos[index] = new ColumnInfo("IMAGE", "image", "0x020304", bytes3, Types.LONGVARBINARY, 0 ,0, 0);
		typeInfos[index].writable = false;
		typeInfos[index].displaySize = Integer.MAX_VALUE;
		index++;
        typeInfos[index] = new ColumnInfo("CHAR", "char", "'YYY'", new String("YYY"), Types.CHAR, 32 ,0, 32);
		typeInfos[index].precision = 32;
		typeInfos[index].overrideFieldName = "x_dummy";
		// Add some more data with NULL constraints
		index++;
        typeInfos[index] = new ColumnInfo("INT", "int", "123", new Integer(123), Types.INTEGER, 0 ,0, 4);
		// This is the only entry the constructor marks as identity. buildInsertSQL and insertRows
		// leave it out, and countColumns skips it unless allFields is true.
		typeInfos[index].identity = true;
		typeInfos[index].nullable = false;
		// Add non NULLs
		index++;
        // The entries from here through the FLOAT entry repeat earlier types but are marked not
        // nullable.
        typeInfos[index] = new ColumnInfo("INT", "int", "123", new Integer(123), Types.INTEGER, 0 ,0, 4);
		typeInfos[index].nullable = false;
		index++;
        typeInfos[index] = new ColumnInfo("SMALLINT", "smallint", "123", new Short((short)123), Types.SMALLINT, 10 ,0, 2);
		typeInfos[index].nullable = false;
		index++;
        typeInfos[index] = new ColumnInfo("TINYINT", "tinyint", "255", new Short((short)255), Types.TINYINT, 3 ,0, 1);
		typeInfos[index].nullable = false;
		index++;

        typeInfos[index] = new ColumnInfo("MONEY", "money", ourMoney, new BigDecimal(ourMoney), Types.DECIMAL, 19, 4, 8);
		typeInfos[index].nullable = false;
		index++;
        typeInfos[index] = new ColumnInfo("SMALLMONEY", "smallmoney", ourSmallMoney, new BigDecimal(ourSmallMoney), Types.DECIMAL, 10, 4, 4);
		typeInfos[index].nullable = false;
		index++;

        typeInfos[index] = new ColumnInfo("DATETIME", "datetime", TimestampLiteral.getTimestampLiteral(), 
			TimestampLiteral.currentTime, Types.TIMESTAMP, 0 ,0, 8);
		typeInfos[index].nullable = false;
		index++;
        typeInfos[index] = new ColumnInfo("SMALLDATETIME", "smalldatetime", TimestampLiteral.getTimestampLiteral(), TimestampLiteral.currentTime, Types.TIMESTAMP, 0 ,0, 4);
		typeInfos[index].nullable = false;
		index++;
        typeInfos[index] = new ColumnInfo("FLOAT", "double", ourFloat, new Double(ourFloat), Types.DOUBLE, 0 ,0, 8);
		typeInfos[index].nullable = false;
		index++;
		
        // caseSensitive is false here, and that alone keeps buildInsertSQL and insertRows from
        // listing this column. The bytes array from the BINARY entry is reused.
        typeInfos[index] = new ColumnInfo("TIMESTAMP", "timestamp", "0x010203", bytes, Types.BINARY, 0 ,0, 0);
		typeInfos[index].caseSensitive = false;		
		index++;

        // This is the last entry; the slot after it stays null and ends every scan.
        typeInfos[index] = new ColumnInfo("UNIQUEIDENTIFIER", "uniqueidentifier", "'6F9619FF-8B86-D011-B42D-00C04FC964FF'", new String("6F9619FF-8B86-D011-B42D-00C04FC964FF"), Types.BINARY, 0 ,0, 0);
	}

	/**
	 * Counts entries up to the first null slot, skipping identity ones unless allFields is true.
	 * The constructor fills 31 slots, so true gives 31, and the index-20 entry it marks as
	 * identity is left out when false.
	 */
	public int countColumns(boolean allFields)
	{
		int count = 0;
		for(int i = 0; i < maxTypes; i++)
		{
			if(typeInfos[i] == null)
			{
				break;
			}
			if(!typeInfos[i].identity || allFields)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * BIT columns are reported as unsupported.
	 */
	public boolean isSupported(int jdbcType)
	{
		boolean ret = true;
		// Only Types.BIT maps to false; every other code, including unknown ones, returns true.
		switch(jdbcType)
		{
			case Types.BIT:
				ret = false;
			break;
		}
		return ret;
	}


	/**
	 * The capacity of typeInfos; scans that test against it stop here even without a null slot.
	 */
	public final int maxTypes = 100;
	public ColumnInfo[] typeInfos = new ColumnInfo[maxTypes];
	
	/**
	 * In MODE_ALL every entry is eligible. In MODE_SUBSET the nullable flag filters entries, in
	 * the direction each method states.
	 */
	public static final int MODE_ALL = 1;
	public static final int MODE_SUBSET = 0;

	TestLogger logger;

	/**
	 * The AllType Table
	 */
	public void createTable(int mode)
	{
		int i = 0;
        String tableDef = "(";
        // The scan ends at the first null slot.
        while(typeInfos[i] != null)
		{
			// In MODE_SUBSET only nullable entries become columns. Identity and caseSensitive play
			// no part here, so in MODE_ALL every entry is declared.
			if(mode == MODE_ALL || typeInfos[i].nullable)
			{
                if(i > 0)
                {
                    tableDef += ", ";
                }
				// Each column is written as its field name, a space, then the entry's declaration.
				tableDef += typeInfos[i].getFieldName() +
					"" + " " + typeInfos[i].getDeclaration();
			}
			i++;
		}
		tableDef += ")";
		// Creates the table under the parent test's name, on its stored context.
		testBase.createTable(testBase.context, testBase.getTableName(), tableDef);
    }


	/**
	 * Builds an INSERT with one "? " placeholder per eligible column, in slot order, so a
	 * parameter's index follows its position among eligible entries, not its slot index. For
	 * example, if only slots 0 and 2 qualify, the result is INSERT INTO t(f0, f2) VALUES (? , ? ).
	 */
	public String buildInsertSQL(TestBase parent, int mode)
	{
		String fields = "";
		String values = "";
		int i = 0;
		while((i < maxTypes) && (typeInfos[i] != null))
		{
			// An entry is eligible if it is not identity, has caseSensitive set and, in
			// MODE_SUBSET, is nullable.
			if((mode != MODE_SUBSET || typeInfos[i].nullable) &&
				!typeInfos[i].identity &&
				typeInfos[i].caseSensitive
				)
			{
				if(fields.length() > 0)
				{
					fields += ", ";
				}
				fields += typeInfos[i].getFieldName();

				if(values.length() > 0)
				{
					values += ", ";
				}
				values += "? ";

			}
			i++;
		}

		// The table name comes from the parent argument, not from the testBase field.
		String sql = "INSERT INTO " + parent.getTableName() + "(" +
			fields + ") VALUES (" + values +")";
		return sql;
	}

	/**
	 * Write the test data to the test table.
	 */
	void insertRows(int mode, int num)
	{
		{
			// Field names and literal values are gathered in two passes that must apply the same
			// filter, so the nth field lines up with the nth value. In MODE_SUBSET this method
			// takes the entries that are not marked nullable.
			String fields = "";
			int i = 0;
			while((i < maxTypes) && (typeInfos[i] != null))
			{
				if((mode != MODE_SUBSET || !typeInfos[i].nullable) &&
					!typeInfos[i].identity &&
					typeInfos[i].caseSensitive
					)
				{
					if(fields.length() > 0)
					{
						fields += ", ";
					}
					fields += typeInfos[i].getFieldName();
				}
				i++;
			}

			String values = "";
			i = 0;
			while((i < maxTypes) && (typeInfos[i] != null))
			{
				if((!typeInfos[i].identity) &&
					typeInfos[i].caseSensitive &&
					 ((mode != MODE_SUBSET || !typeInfos[i].nullable))
					)
				{
					if(values.length() > 0)
					{
						values += ", ";
					}
					// The entry's value text goes into the SQL unchanged, so it must already be a
					// valid SQL literal, such as a quoted string or 0x hex.
					values += typeInfos[i].value;
				}
				i++;
			}

			String sql = "Insert into " + testBase.getTableName() + " (" +
					fields + ") values (" +
					values + ")";
			
			try
			{
				Statement stmt = testBase.context.connection.createStatement();

				// The same statement text runs num times, so a num of 0 or less inserts nothing.
				for(int j = 0; j < num; ++j)
				{
					stmt.executeUpdate(sql);
				}
				Object pstmt = null;
			}
			catch(SQLException exc)
			{
				// An SQL error goes to the logger and stops the remaining inserts.
				logger.reportError(this, exc);
			}
		}
	}
}
