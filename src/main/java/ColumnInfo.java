/*
 * Describes one test column: its SQL type name, JDBC type code, literal value text and flags such
 * as nullability and identity. The constructor sets these, and callers may change the public
 * fields later. From them it derives a Java value for the literal, a field name, a byte length and
 * a column declaration string. Timestamp values come from TimestampLiteral.currentTime rather than
 * from the literal text.
 */
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

class ColumnInfo {
  public String typeName;
  public String displayName;
  public int length;
  public int radix;
  public int scale;
  public int precision;
  public String value;
  public int storageSize;
  public Object defaultValue;
  public int sqlType;
  public boolean nullable;
  public boolean caseSensitive;
  public boolean writable;
  public boolean identity;
  public String overrideFieldName;
  public int displaySize;
  public boolean searchable = true;

  static final int SCALE_DEFAULT = 2;

  /**
   * Starts every column as nullable, writable, case-sensitive and not an identity, with precision
   * and scale 0, so getDeclaration adds no size suffix until a caller sets precision.
   */
  public ColumnInfo(
    String type,
    String field,
    String value,
    Object defaultValue,
    int sqlType,
    int length,
    int radix,
    int storageSize) {
    typeName = type;
    displayName = field;
    this.radix = radix;
    this.length = length;
    scale = 0;
    precision = 0;
    this.value = value;
    this.storageSize = storageSize;
    this.sqlType = sqlType;
    identity = false;
    caseSensitive = true;
    nullable = true;
    writable = true;
    overrideFieldName = null;
    this.defaultValue = defaultValue;
  }

  /**
   * Drops the first and last characters, e.g. 'abc' in quotes becomes abc; input shorter than two
   * characters throws.
   */
  private String stripQuotes(String input) {
    return input.substring(1, input.length() - 1);
  }

  /**
   * Rounds a copy of the shared current time to the nearest minute, e.g. 10:15:42 becomes 10:16:00
   * and 10:15:29 becomes 10:15:00, leaving TimestampLiteral.currentTime unchanged.
   */
  public Object roundedTimestamp() {
    Timestamp t = new Timestamp(TimestampLiteral.currentTime.getTime());
    if (t.getSeconds() >= 30) {
      t.setMinutes(t.getMinutes() + 1);
    }
    t.setSeconds(0);
    t.setNanos(0);
    return t;
  }

  /**
   * Chooses the conversion by sqlType alone and returns null for any type not listed; for BIT only
   * the text 1 gives true.
   */
  public Object toJavaObject() {
    if (sqlType == Types.BIT) {
      if (value.equals("1")) {
        return new Boolean(true);
      } else {
        return new Boolean(false);
      }
    }
    if (sqlType == Types.INTEGER) {
      return new Integer(value);
    }
    if (sqlType == Types.SMALLINT) {
      return new Short(value);
    }
    if (sqlType == Types.TINYINT) {
      return new Short(value);
    }
    if (sqlType == Types.DECIMAL) {
      return new BigDecimal(value);
    }

    if (sqlType == Types.VARCHAR
      || sqlType == Types.CHAR
      || sqlType == Types.LONGVARCHAR) {
      String v = stripQuotes(value);
      return new String(v);
    }
    if (sqlType == Types.DOUBLE) {
      return new Double(value);
    }

    if (sqlType == Types.REAL) {
      return new Float(value);
    }
    // The literal text is ignored here; the shared current time object itself is returned.
    if (sqlType == Types.TIMESTAMP) {
      return TimestampLiteral.currentTime;
    }
    // Skips the two-character prefix and packs each pair of digits into one byte, high digit
    // first, e.g. 0x12 gives the single byte 0x12 (18); with an odd count the last digit is
    // dropped because n rounds down.
    if (sqlType == Types.VARBINARY
      || sqlType == Types.BINARY
      || sqlType == Types.LONGVARBINARY) {
      // stored as ASCII hex prefixed with 0x
      String in = value.substring(2, value.length());
      byte[] buffer = new byte[in.length()];
      byte[] in2 = in.getBytes();
      int n = in2.length / 2;
      byte[] result = new byte[n];
      for (int i = 0; i < n; i++) {
        result[i] = (byte) ((in2[2 * i] - 48) << 4);
        result[i] += (in2[2 * i + 1] - 48);
      }
      return result;
    }
    return null;
  }

  /**
   * Builds a name from the type and flags, e.g. INT with identity set and nullable false gives
   * FINT_IDENTITY_NO_NULL.
   */
  public String getFieldName() {
    if (overrideFieldName != null) {
      return overrideFieldName;
    }
    String str = "F" + typeName;
    if (identity) {
      str += "_IDENTITY";
    }
    if (!nullable) {
      str += "_NO_NULL";
    }
    return str;
  }

  /**
   * Decides by typeName, not sqlType, so only these seven exact names count as numeric.
   */
  public boolean isNumeric() {
    if (typeName.equals("INT")) {
      return true;
    } else if (typeName.equals("SMALLINT")) {
      return true;
    } else if (typeName.equals("REAL")) {
      return true;
    } else if (typeName.equals("FLOAT")) {
      return true;
    } else if (typeName.equals("DECIMAL")) {
      return true;
    } else if (typeName.equals("MONEY")) {
      return true;
    } else if (typeName.equals("SMALLMONEY")) {
      return true;
    }
    return false;
  }

  /**
   * Doubles the length for the two national character types, e.g. NVARCHAR of length 10 gives 20.
   */
  public int getByteLength() {
    if (typeName.equals("NCHAR")) {
      return 2 * length;
    } else if (typeName.equals("NVARCHAR")) {
      return 2 * length;
    } else {
      return length;
    }
  }

  /**
   * E.g. DECIMAL with precision 10 and scale 2 gives DECIMAL(10, 2); precision 10 and scale 0
   * gives DECIMAL(10); the flags then append " identity " and " not null ".
   */
  public String getDeclaration() {
    String s = typeName;
    if (precision > 0) {
      if (scale > 0) {
        s += "(" + precision + ", " + scale + ")";
      } else {
          s += "(" + precision + ")";
      }
    }
    if (identity) {
        s += " identity ";
    }
    if (!nullable) {
        s += " not null ";
    }
    return s;
  }
}
