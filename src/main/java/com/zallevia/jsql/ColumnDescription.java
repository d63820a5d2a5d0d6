package com.zallevia.jsql;

/**
 * Holds information on a column in a result set.
 *
 */
public final class ColumnDescription
{
	/**
	 * Set when bit 0x8 of the third flag byte is clear.
	 */
	public boolean isNullable;
	/**
	 * 1 or 0 from bit 0x1 of the third flag byte; 2 until set.
	 */
	public int nullability = 2;
	public String name;
	public int length;
	/**
	 * The TDS/native type value.
	 */
	public int nativeType;
	/**
	 * The native type as normalized by NativeTypeMap.toNativeType.
	 */
	public int wireType;
	public boolean isIdentity;
	/**
	 * The scale value.
	 */
	public int scale;
	/**
	 * The precision value.
	 */
	public int precision;

	/**
	 * In the name-only form the numbers stay 0, isNullable stays false and nullability stays 2.
	 */
	public ColumnDescription( String name )
	{
		this.name = name;
	}

	/**
	 * Builds the column from its name, type, sizes and flag bytes.
	 */
    public ColumnDescription(String name, int nativeType, int length,
                       int precision, int scale,
                       byte userType, byte unused, byte flags, 
                       byte unused2)
    {
		this.name = name;
        // Example: precision 0 with length 10 gives precision 10; a negative precision falls back
        // the same way.
        this.length = length;
        // a missing precision falls back to the length
        if (precision > 0)
            this.precision = precision;
		else
            this.precision = length;
        this.scale = scale;
        this.nativeType = nativeType;
        this.nullability = (flags & 0x1) > 0 ? 1 : 0;
        this.isNullable = (flags & 0x8) == 0;
        isIdentity = false;
		// Set for char with userType 2 or binary with userType 4, which makes toNativeType
		// return the variable-length code.
		boolean variableLength = false;
        if (nativeType == NativeTypeMap.NATIVE_CHAR && userType == 2)
			variableLength = true;
        if (nativeType == NativeTypeMap.NATIVE_BINARY && userType == 4)
			variableLength = true;
		// (int4, int8, decimal)
		if ((nativeType == NativeTypeMap.NATIVE_INT4 ||
			nativeType == NativeTypeMap.NATIVE_INT8 ||
			nativeType == NativeTypeMap.NATIVE_DECIMAL) && flags == 16)
		{
			// flags must equal 16 exactly, so 0x11 or 0x18 leaves this false.
			isIdentity = true;
		}
        // nativeType will be normalized if necessary
        this.wireType = NativeTypeMap.toNativeType(nativeType, this.length, variableLength);
    }
}
