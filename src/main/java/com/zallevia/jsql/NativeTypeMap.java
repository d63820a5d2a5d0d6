package com.zallevia.jsql;

import java.sql.Types;

/**
 * A mapping between SQL types named as in TDS (the wire protocol),
 * and JDBC.
 */
public final class NativeTypeMap
{
	/**
	 * Indexed by native type code, with 256 slots; a null slot means an unknown code. Slot 255
	 * holds bigint, which shares the INTN code.
	 */
	private static FieldInfo types[];
    public final static int DEFAULT_DIGITS = 5;

    static {
	  // Runs at class load, before any static method here can read the table.
	  if (types == null) initTypeTable();
    }

    /* static member to initialize the field info types table */
	static void initTypeTable() {
    
	  // the last slot holds bigint
	  types = new FieldInfo[256];

	  types[NATIVE_INTN] = new FieldInfo("int", "int", "java.lang.Integer", Types.INTEGER);
	  types[NATIVE_TINYINT] = new FieldInfo("tinyint", "tinyint", "java.lang.Short", Types.TINYINT);
	  types[NATIVE_SMALLINT] = new FieldInfo("smallint", "smallint", "java.lang.Short", Types.SMALLINT);
	  types[NATIVE_IMAGE] = new FieldInfo("longvarbinary", "image", "[B", Types.LONGVARBINARY);
	  // The lookups in this class return this entry regardless of the valid flag.
	  types[NATIVE_IMAGE].valid = false;
	  types[NATIVE_TEXT] = new FieldInfo("longvarchar", "text", "java.lang.String", Types.LONGVARCHAR);
	  types[NATIVE_NTEXT] = new FieldInfo("longvarchar", "ntext", "java.lang.String", Types.LONGVARCHAR);
	  types[NATIVE_CHAR] = new FieldInfo("char", "char", "java.lang.String", Types.CHAR);
	  types[NATIVE_VARCHAR] =  new FieldInfo("varchar", "varchar", "java.lang.String", Types.VARCHAR);
	  types[NATIVE_NCHAR] = new FieldInfo("char", "nchar", "java.lang.String", Types.CHAR);
	  types[NATIVE_NVARCHAR] =  new FieldInfo("char", "nvarchar", "java.lang.String", Types.CHAR);
	  types[NATIVE_BINARY] =  new FieldInfo("binary", "binary", "[B", Types.BINARY);
	  types[NATIVE_VARBINARY] =  new FieldInfo("varbinary", "varbinary", "[B", Types.VARBINARY);
	  types[NATIVE_BIT] = new FieldInfo("bit", "bit", "java.lang.Boolean", Types.BIT);
	  types[NATIVE_REAL] = new FieldInfo("real", "real", "java.lang.Float", Types.REAL);
	  types[NATIVE_MONEY] = new FieldInfo("decimal", "money", "java.math.BigDecimal", Types.DECIMAL);
	  types[NATIVE_DATETIME] = new FieldInfo("timestamp", "datetime", "java.sql.Timestamp", Types.TIMESTAMP);
	  types[NATIVE_SMALLDATETIME] = new FieldInfo("timestamp", "smalldatetime", "java.sql.Timestamp", Types.TIMESTAMP);
	  types[NATIVE_DECIMAL] = new FieldInfo("decimal", "decimal", "java.math.BigDecimal", Types.DECIMAL);
	  types[NATIVE_NUMERIC] = new FieldInfo("numeric", "numeric", "java.math.BigDecimal", Types.NUMERIC);
	  types[NATIVE_FLOAT] = new FieldInfo("float", "float", "java.lang.Double", Types.DOUBLE);
	  types[NATIVE_SMALLMONEY] = new FieldInfo("decimal", "smallmoney", "java.math.BigDecimal", Types.DECIMAL);
	  types[NATIVE_GUID] = new FieldInfo("char", "uniqueidentifier", "java.lang.String", Types.CHAR);
	  // This must stay at types.length-1, which is 255, because findTypeInfo redirects INTN of
	  // size 8 to that index.
	  types[types.length-1] = new FieldInfo("bigint" , "bigint", "java.lang.Long", Types.BIGINT);

	}

    /**
     * Retrieves FieldInfo for the given TDS type index.
     */
	public static FieldInfo findTypeInfo(int nativeType, int size)
	{
		// special case: BIGINT uses the 8 length
		if ((nativeType == NATIVE_INTN) && (size == 8)) {
		  nativeType = 255; // has to match types[255] above, see initTypeTable()
		}
		// A code outside 0..255 throws ArrayIndexOutOfBoundsException; an in-range code with no
		// entry gets a new default FieldInfo, so the result is never null.
		FieldInfo td = types[nativeType];
		if (td != null)
		  return td;
		// unknown field
		return new FieldInfo();
	}

	/**
	 * Maps the compatibility char and binary codes to NATIVE_CHAR
	 * and NATIVE_BINARY; other types are returned unchanged.
	 */
	public static int normalizeNativeType(int nativeType)
	{
		switch (nativeType)
		{
			case NATIVE_CHAR_COMPAT:
				return NATIVE_CHAR;
			case NATIVE_CHAR_COMPAT2:
				return NATIVE_CHAR;
			case NATIVE_BINARY_COMPAT:
				return NATIVE_BINARY;
			case NATIVE_BINARY_COMPAT2:
				return NATIVE_BINARY;
		}
		return nativeType;
	}

    /**
     * Converts a JDBC data type to the corresponding native TDS type.
     * Returns 0 for an unrecognized JDBC type.
     */
    public static int jdbcTypeToNative(int jdbcType)
            throws JSQLException
    {
	  // Scans in index order and returns the first entry that stands for the JDBC type; bigint at
	  // 255 is found last.
	  for (int i = 0, size = types.length; i < size; i++)
	  {
        if (types[i] != null)
		  if (standsFor(i, jdbcType))
            return i;
      }
      return 0; // NATIVE_NULL
    }

    /**
     * Whether entry i stands for the JDBC type in the JDBC type lookups. JDBC FLOAT is double
     * precision, as DOUBLE is. The uniqueidentifier, smallmoney and smalldatetime codes share their
     * JDBC type with char, decimal and datetime, which stand for it.
     */
    private static boolean standsFor(int i, int jdbcType)
    {
      if (jdbcType == Types.FLOAT) jdbcType = Types.DOUBLE;
      return types[i].jdbcType == jdbcType && i != NATIVE_GUID && i != NATIVE_SMALLMONEY && i != NATIVE_SMALLDATETIME;
    }

    /**
     * Converts a JDBC data type to the corresponding SQL name.
     * Returns an empty string for an unrecognized JDBC type.
     */
    public static String jdbcTypeToSqlName(int jdbcType)
            throws JSQLException
    {
      // Uses the same first-match order as jdbcTypeToNative.
      for (int i = 0, size = types.length; i < size; i++)
      {
        if (types[i] != null)
          if (standsFor(i, jdbcType))
            return types[i].sqlTypeName;
      }
      return "";
    }

    /**
     * converts a JDBC data type to the Java class name of its native type.
     * Returns an empty string for an unrecognized JDBC type.
     */
    public static String jdbcTypeToClassName(int jdbcType)
            throws JSQLException
    {
      // Uses the same first-match order as jdbcTypeToNative.
      for (int i = 0, size = types.length; i < size; i++)
      {
        if (types[i] != null)
          if (standsFor(i, jdbcType))
            return types[i].javaClassName;
      }
      return "";
    }

    /* describes a native column type for messages */
    public static String describeColumnType(int nativeType)
      throws JSQLException
    {
      int size = types.length;
      String name = "";
      // Codes of 256 or more give an empty name, so 300 yields "SQL column type: (300)"; a
      // negative code throws.
      if (nativeType < size )
        if( types[nativeType] != null )
            name = types[nativeType].sqlTypeName;
      return "SQL column type:" + name + " " + "(" + nativeType + ")";
    }

    /**
	  * Normalizes a native column type, using the column size for
	  * datetime, money, float and int types.  With isJSQL set, char and
	  * binary become their variable-length forms.
	  */
	public static int toNativeType(int netType, int colSize, boolean isJSQL)

	{
		// Fixed codes map regardless of size; INTN, DATETIME, MONEY and FLOAT narrow only at size
		// 1, 2 or 4. Example: DATETIME of size 4 gives SMALLDATETIME, of size 8 stays DATETIME;
		// INTN of size 4 or 8 stays INTN.
		if (netType == NATIVE_INT4)
			return NATIVE_INTN;
		else if (netType == NATIVE_INT8)
			return NATIVE_INTN;
		else if (netType == NATIVE_INT2)
			return NATIVE_SMALLINT;
		else if (netType == NATIVE_INT1)
			return NATIVE_TINYINT;
		else if (netType == NATIVE_DATETIME4_ALT)
			return NATIVE_SMALLDATETIME;
		else if (netType == NATIVE_DATETIME8_ALT)
			return NATIVE_DATETIME;
		else if (netType == NATIVE_MONEY4_ALT)
			return NATIVE_SMALLMONEY;
		else if (netType == NATIVE_MONEY8_ALT)
			return NATIVE_MONEY;
		else if (netType == NATIVE_FLOAT4_ALT)
			return NATIVE_REAL;
		else if (netType == NATIVE_FLOAT8_ALT)
			return NATIVE_FLOAT;
		else if (netType == NATIVE_BIT_ALT)
			return NATIVE_BIT;
		else if (netType == NATIVE_INTN && colSize == 1)
			return NATIVE_TINYINT;
		else if (netType == NATIVE_INTN && colSize == 2)
			return NATIVE_SMALLINT;
		else if ((netType == NATIVE_DATETIME) && (colSize == 4))
			return NATIVE_SMALLDATETIME;
		else if ((netType == NATIVE_MONEY) && (colSize == 4))
			return NATIVE_SMALLMONEY;
		else if ((netType == NATIVE_FLOAT) && (colSize == 4))
			return NATIVE_REAL;
		else if ((netType == NATIVE_CHAR) && (isJSQL))
			return NATIVE_VARCHAR;
		else if ((netType == NATIVE_BINARY) && (isJSQL))
			return  NATIVE_VARBINARY;
		// Anything unmatched, including CHAR or BINARY without isJSQL, comes back unchanged.
		return netType;
	}

	/**
	 * Returns 4 for text, ntext and image; 2 for char and binary
	 * types with a field length of 112 or more; 1 otherwise.
	 */
	public static int getSizeClass(int nativeType, int fieldLength)
		throws JSQLException
	{
		// Text, ntext and image return before the length check; the six char and binary codes fall
		// through to it, and every other code gives 1.
		switch (nativeType)
		{
			case NATIVE_TEXT:
				return 4;
			case NATIVE_NTEXT:
				return 4;
			case NATIVE_IMAGE:
				return 4;

			// everyone else should be 2 or 1:
			case NATIVE_VARCHAR:
				break;
			case NATIVE_CHAR:
				break;
			case NATIVE_VARBINARY:
				break;
			case NATIVE_BINARY:
				break;
			case NATIVE_NVARCHAR:
				break;
			case NATIVE_NCHAR:
				break;

			default:
				return 1;
		}
		// Example: VARCHAR of length 111 gives 1, and of length 112 gives 2.
		if (fieldLength >= 112)
		{
			return 2;
		}
		return 1;
	}

    /* converts a given type to its concrete size;
       returns 0 if the size is unknown */
    public static int getFixedLength(int type)
        throws JSQLException
    {
        // Codes missing from the switch, such as INTN, REAL, SMALLDATETIME and CHAR, give 0.
        switch (type)
        {
            case NATIVE_BIT_ALT:
                return 1;

            case NATIVE_BIT:
                return 1;

            case NATIVE_INT4:
                return 4;

            case NATIVE_INT8:
                return 8;

            case NATIVE_INT2:
                return 2;

            case NATIVE_INT1:
                return 1;

            case NATIVE_MONEY:
                return 8;

            case NATIVE_MONEY8_ALT:
                return 8;

            case NATIVE_SMALLMONEY:
                return 4;

            case NATIVE_MONEY4_ALT:
                return 4;

            case NATIVE_DATETIME:
                return 8;

            case NATIVE_DATETIME8_ALT:
                return 8;

			case NATIVE_DATETIME4_ALT:
				return 4;

            case NATIVE_FLOAT:
                return 8;

            case NATIVE_FLOAT8_ALT:
                return 8;

			case NATIVE_FLOAT4_ALT:
				return 4;

        }
        // unknown length:
        return 0;
    }

    public static int getJdbcType(JSQLConnection conn, int nativeType, int size)
            throws JSQLException
    {
	  // INTN of size 8 resolves to the bigint entry; other sizes of INTN use the int entry.
	  FieldInfo info = findTypeInfo(nativeType,size);
	  if (info == null)
        JSQLException.raiseError(conn, null, "DataTypes.nativeTypeToJdbcType Unknown native type:" + nativeType, null, true);
      return info.jdbcType;
    }

    public static boolean isNumeric(int nativeType)
      throws JSQLException
    {
        // Only the listed codes give true; TINYINT, INT1, INT2 and BIT give false.
        switch (nativeType)
        {
            case NATIVE_SMALLINT:
                return true;

            case NATIVE_SMALLMONEY:
                return true;

            case NATIVE_REAL:
                return true;

            case NATIVE_INTN:
                return true;

            case NATIVE_INT4:
                return true;

            case NATIVE_DECIMAL:
                return true;

            case NATIVE_NUMERIC:
                return true;

            case NATIVE_FLOAT:
                return true;

            case NATIVE_MONEY:
                return true;

            case NATIVE_INT8:
                return true;
        }

        return false;

      }

    public static boolean isFixedLength(JSQLConnection conn, int nativeType, int size)
        throws JSQLException
    {
        // size is not consulted, so the answer depends on the code alone. BIT and INTN count as
        // not fixed here, while BIT_ALT and INT4 count as fixed.
        switch (nativeType)
        {
            case NATIVE_TINYINT:
                return true;

            case NATIVE_SMALLINT:
                return true;

            case NATIVE_INT1:
                return true;

            case NATIVE_BIT_ALT:
                return true;

            case NATIVE_BIT:
                return false;

            case NATIVE_INT2:
                return true;

            case NATIVE_INT4:
                return true;

            case NATIVE_INTN:
                return false;

            case NATIVE_INT8:
                return true;

            case NATIVE_MONEY:
                return false;

            case NATIVE_DATETIME:
                return false;

            case NATIVE_MONEY8_ALT:
                return true;

            case NATIVE_MONEY4_ALT:
                return true;

            case NATIVE_DATETIME8_ALT:
                return true;

            case NATIVE_DATETIME4_ALT:
                return true;

            case NATIVE_FLOAT:
                return false;

            case NATIVE_FLOAT8_ALT:
                return true;

            case NATIVE_FLOAT4_ALT:
                return true;

            case NATIVE_SMALLMONEY:
                return false;

            case NATIVE_SMALLDATETIME:
                return true;

            case NATIVE_REAL:
                return true;

            case NATIVE_CHAR:
                return false;

            case NATIVE_TEXT:
                return false;

            case NATIVE_DECIMAL:
                return false;

            case NATIVE_NUMERIC:
                return false;

            case NATIVE_BINARY:
                return false;

            case NATIVE_IMAGE:
                return false;

            case NATIVE_VARBINARY:
                return false;

            case NATIVE_VARCHAR:
                return false;

            case NATIVE_GUID:
                return false;

            case NATIVE_NCHAR:
                return false;

            case NATIVE_NTEXT:
                return false;

            case NATIVE_NVARCHAR:
                return false;
        }

        // Any code not listed reaches raiseError; false is returned only if that call does not
        // throw.
        JSQLException.raiseError(conn, null, "DataTypes.IsFixedLength Unrecognized column type:" + nativeType, null, true);
        return false;
    }

    /* TDS prototype binding codes */
    final static int NATIVE_BIT_ALT      = 0x32;
    /**
     * Each value must stay distinct and within 0..255, since they index the 256-slot table and
     * serve as case labels that may not repeat in one switch. The ALT and INT1 to INT8 codes have
     * no table entry; toNativeType maps them to table codes first.
     */
    final static int NATIVE_INT8      = 0x7f;
    final static int NATIVE_INT4      = 0x38;
    final static int NATIVE_INT2      = 0x34;
    final static int NATIVE_INT1      = 0x30;
    final static int NATIVE_FLOAT8_ALT = 0x3e;
    final static int NATIVE_FLOAT4_ALT = 0x3b;
    final static int NATIVE_DATETIME4_ALT = 0x3a;
    final static int NATIVE_DATETIME8_ALT = 0x3d;
    final static int NATIVE_MONEY4_ALT = 0x7a;
    final static int NATIVE_MONEY8_ALT = 0x3c;

    final static int NATIVE_BIT       = 0x68;
    final static int NATIVE_INTN      = 0x26;
    final static int NATIVE_CHAR      = 0xaf;
    final static int NATIVE_BINARY    = 0xad;
    final static int NATIVE_IMAGE     = 0x22;
    final static int NATIVE_TEXT      = 0x23;
    final static int NATIVE_DECIMAL   = 0x6a;
    final static int NATIVE_NUMERIC   = 0x6c;
    final static int NATIVE_MONEY     = 0x6e;
    final static int NATIVE_FLOAT     = 0x6d;
    final static int NATIVE_DATETIME  = 0x6f;
    // unicode types
    final static int NATIVE_NCHAR     = 0xef;
    final static int NATIVE_NVARCHAR  = 0xe7;
    final static int NATIVE_GUID      = 0x24;
	final static int NATIVE_NTEXT     = 0x63;

    /* other TDS column format codes */
	final static int NATIVE_VARCHAR = 0xa7;
	final static int NATIVE_VARBINARY = 0xa5;
	final static int NATIVE_TINYINT = 0x0a;
	final static int NATIVE_SMALLINT = 0x0b;
    final static int NATIVE_SMALLDATETIME = 0x0c;
    final static int NATIVE_SMALLMONEY = 0x0e;
    final static int NATIVE_REAL = 0x10;

    /**
     * These have no table entry: normalizeNativeType maps them to CHAR or BINARY, while
     * findTypeInfo alone would return a default FieldInfo.
     */
    final static int NATIVE_CHAR_COMPAT = 0x27;
    final static int NATIVE_CHAR_COMPAT2 = 0x2f;
    final static int NATIVE_BINARY_COMPAT = 0x25;
    final static int NATIVE_BINARY_COMPAT2 = 0x2d;

}
