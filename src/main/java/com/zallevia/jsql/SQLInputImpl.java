package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

/**
 * SQLInputImpl provides the functionality defined by the <code>SQLInput</code>
 * interface.
 */
public class SQLInputImpl implements SQLInput {
	/**
	 * Attribute values are read strictly in order, and position is the index of the last value
	 * read.
	 */
	private Object[] values;
	private int position;
	private Map typeMap;
	private boolean lastWasNull;

	/**
	 * Initializes this <code>SQLInput</code> with the attribute values of a
	 * <code>Struct</code> and the type map used to map nested structs.
	 * 
	 * @param values     the object array of attribute values
	 * @param map        the type map used to map structs to
	 *                   <code>SQLData</code> classes
	 */
	SQLInputImpl(Object[] values, Map map) {
		this.values = values;
		// position starts before the first value, so the first read returns index 0.
		this.position = -1;
		this.typeMap = map;
	}

	private Object nextValue() throws SQLException {
		// position advances even when the read fails. A read past the end keeps throwing, and a
		// failed cast in a caller still consumes its value.
		if (++this.position >= this.values.length)
			throw new SQLException("Invalid read position"); //$NON-NLS-1$

		return this.values[this.position];
	}

	/**
	 * Reads the next value from the stream and returns it as an <code>Array</code>
	 * in the Java programming language.
	 * 
	 * @return an <code>Array</code> object representing the next value on the
	 *         input stream
	 * @exception <code>SQLException</code> if an error occurs while reading
	 *                                      the data
	 */
	public Array readArray() throws SQLException {
		// A value of another type throws ClassCastException here, after the position has moved on
		// and without updating lastWasNull.
		Array result = (Array) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as an
	 * <code>InputStream</code> object in the Java programming language.
	 * 
	 * @return the next input stream
	 * @exception SQLException if an error occurs while reading the data
	 */
	public InputStream readAsciiStream() throws SQLException {
		InputStream result = (InputStream) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a <code>BigDecimal</code>
	 * object in the Java programming language.
	 * 
	 * @return the next <code>BigDecimal</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public BigDecimal readBigDecimal() throws SQLException {
		BigDecimal result = (BigDecimal) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as an
	 * <code>InputStream</code> object in the Java programming language.
	 * 
	 * @return the next input stream
	 * @exception SQLException if an error occurs while reading the data
	 */
	public InputStream readBinaryStream() throws SQLException {
		InputStream result = (InputStream) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as an <code>Blob</code>
	 * object in the Java programming language.
	 * 
	 * @return the next <code>Blob</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public Blob readBlob() throws SQLException {
		Blob result = (Blob) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a boolean in the
	 * Java programming language.
	 * 
	 * @return the next boolean
	 * @exception SQLException if an error occurs while reading the data
	 */
	public boolean readBoolean() throws SQLException {
		// A SQL NULL reads as false; only wasNull tells it apart from a stored false.
		Boolean result = (Boolean) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return false;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a byte in the Java
	 * programming language.
	 * 
	 * @return the next byte
	 * @exception SQLException if an error occurs while reading the data
	 */
	public byte readByte() throws SQLException {
		// A SQL NULL reads as 0, as in the other numeric readers.
		Byte result = (Byte) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return 0;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a byte array in the
	 * Java programming language.
	 * 
	 * @return the next byte array value
	 * @exception SQLException if an error occurs while reading the data
	 */
	public byte[] readBytes() throws SQLException {
		byte[] result = (byte[]) nextValue();
	
		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a character stream
	 * in the Java programming language.
	 * 
	 * @return the next <code>Reader</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public Reader readCharacterStream() throws SQLException {
		Reader result = (Reader) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as an <code>Clob</code>
	 * object in the Java programming language.
	 * 
	 * @return the next <code>Clob</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public Clob readClob() throws SQLException {
		Clob result = (Clob) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a <code>Date</code>
	 * object in the Java programming language.
	 * 
	 * @return the next <code>Date</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public Date readDate() throws SQLException {
		Date result = (Date) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a double in the Java
	 * programming language.
	 * 
	 * @return the next double
	 * @exception SQLException if an error occurs while reading the data
	 */
	public double readDouble() throws SQLException {
		Double result = (Double) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return 0.0;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a float in the Java
	 * programming language.
	 * 
	 * @return the next float
	 * @exception SQLException if an error occurs while reading the data
	 */
	public float readFloat() throws SQLException {
		Float result = (Float) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return 0.0f;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as an int in the Java
	 * programming language.
	 * 
	 * @return the next integer
	 * @exception SQLException if an error occurs while reading the data
	 */
	public int readInt() throws SQLException {
		Integer result = (Integer) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return 0;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a long in the Java
	 * programming language.
	 * 
	 * @return the next long
	 * @exception SQLException if an error occurs while reading the data
	 */
	public long readLong() throws SQLException {
		Long result = (Long) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return 0;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as an <code>Object</code>
	 * in the Java programming language.
	 * 
	 * @return the next <code>Object</code> object
	 * @exception SQLException if an error occurs while reading the value
	 */
	public Object readObject() throws SQLException {
		Object result = nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		// Only Struct values whose type name has a class in the type map are converted. Other
		// values, and structs with no entry, are returned as read.
		if (result instanceof Struct) {
			Struct struct = (Struct)result;
			// Map struct to concrete SQLData object
			Class c = (Class)this.typeMap.get(struct.getSQLTypeName());
			if (c != null) {
				SQLData object = null;
				try {
					// The mapped class needs an accessible no-argument constructor. Otherwise the
					// reflection error becomes an SQLException.
					object = (SQLData)c.newInstance();
				}
				catch (InstantiationException ex) {
					throw new SQLException("Unable to instantiate: " + ex.getMessage()); //$NON-NLS-1$
				}
				catch (IllegalAccessException ex) {
					throw new SQLException("Unable to instantiate: " + ex.getMessage()); //$NON-NLS-1$
				}
				// The nested reader gets the struct's attributes and the same type map, so nested
				// structs are mapped the same way.
				object.readSQL(new SQLInputImpl(struct.getAttributes(this.typeMap), this.typeMap), struct.getSQLTypeName());
				result = object;
			}
		}

		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a <code>Ref</code>
	 * object in the Java programming language.
	 * 
	 * @return the next <code>Ref</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public Ref readRef() throws SQLException {
		Ref result = (Ref) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a short in the Java
	 * programming language.
	 * 
	 * @return the next short
	 * @exception SQLException if an error occurs while reading the data
	 */
	public short readShort() throws SQLException {
		Short result = (Short) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return 0;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a <code>String</code>
	 * in the Java programming language.
	 * 
	 * @return the next String
	 * @exception SQLException if an error occurs while reading the data
	 */
	public String readString() throws SQLException {
		String result = (String) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a <code>Time</code>
	 * object in the Java programming language.
	 * 
	 * @return the next <code>Time</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public Time readTime() throws SQLException {
		Time result = (Time) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Reads the next value from the stream and returns it as a
	 * <code>Timestamp</code> object in the Java programming language.
	 * 
	 * @return the next <code>Timestamp</code> object
	 * @exception SQLException if an error occurs while reading the data
	 */
	public Timestamp readTimestamp() throws SQLException {
		Timestamp result = (Timestamp) nextValue();

		if (result == null) {
			this.lastWasNull = true;
			return null;
		}

		this.lastWasNull = false;
		return result;
	}

	/**
	 * Not supported; always returns null.
	 * 
	 * @return null
	 */
	public URL readURL() {
		// This does not advance the position or change lastWasNull.
		return null;
	}

	public boolean wasNull() throws SQLException {
		// This reports only the most recent read, and is false before any read.
		return this.lastWasNull;
	}

	public String readNString() throws SQLException {
		return readString();
	}

	public java.sql.NClob readNClob() throws SQLException {
		throw DataTypes.unsupportedFeature("readNClob");
	}

	public java.sql.SQLXML readSQLXML() throws SQLException {
		throw DataTypes.unsupportedFeature("readSQLXML");
	}

	public java.sql.RowId readRowId() throws SQLException {
		throw DataTypes.unsupportedFeature("readRowId");
	}
}
