/*
 * Collects values written through the JDBC SQLOutput interface into a caller-supplied Vector, one
 * element per write call, in call order, so whoever reads that Vector sees them in the sequence
 * they were written. Primitives are boxed. Blob, Clob, SQLData and Struct values are wrapped in
 * driver implementations, and the two struct kinds get the connection's type map. A null of those
 * four kinds is stored as null, so later positions do not shift. RowId and SQLXML are refused with
 * an exception.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

public class VectorSqlOutput implements SQLOutput  {
    /**
     * This is the caller's vector itself, not a copy; each write appends to its end.
     */
    private Vector values; 
    private Map typeMap;  // typemap of connection the data is from
    VectorSqlOutput( Vector v, Map typeMap ) {
	super();
	values= v;
	this.typeMap= typeMap;
    }  
    public void writeArray(Array x) throws SQLException {
	values.add(x);
    }
    public void writeAsciiStream(InputStream x) throws SQLException {
	values.add(x);
    }
    public void writeBigDecimal(BigDecimal x) throws SQLException {
	values.add(x);
    }
    public void writeBinaryStream(InputStream x) throws SQLException {
	values.add(x);
    }
    public void writeBlob(Blob x) throws SQLException {
	// A null Blob is appended as null rather than wrapped, which keeps one element per write call.
	if( x==null ) { values.add(x); return; }
	values.add(new JSQLBlobImpl(x));
    }
    public void writeBoolean(boolean x) throws SQLException {
	// Primitives are boxed so they can sit in the Vector; writeByte, writeShort, writeInt and the
	// other primitive writers follow the same pattern.
	values.add( new Boolean(x));
    }
    public void writeByte(byte x) throws SQLException {
	values.add( new Byte(x));
    }
    public void writeBytes(byte[] x) throws SQLException {
	values.add(x);
    }
    public void writeCharacterStream(Reader x) throws SQLException {
	values.add(x);
    }
    public void writeClob(Clob x) throws SQLException {
	if( x==null ) { values.add(x); return; }
	values.add(new JSQLClobImpl(x));
    }
    public void writeDate(java.sql.Date x) throws SQLException {
	values.add(x);
    }
    public void writeDouble(double x) throws SQLException {
	values.add( new Double(x));
    }
    public void writeFloat(float x) throws SQLException {
	values.add(new Float(x));
    }
    public void writeInt(int x) throws SQLException {
	values.add(new Integer(x)); 
    }
    public void writeLong(long x) throws SQLException {
	values.add( new Long(x));
    }
    public void writeObject(SQLData x) throws SQLException {
	if( x==null ) { values.add(x); return; }
	// SQLData and Struct values both become a JSQLStructImpl built with the same type map.
	values.add(new JSQLStructImpl(x, typeMap));
    }
    public void writeRef(Ref x) throws SQLException {
	values.add(x);
    }
    public void writeShort(short x) throws SQLException {
	values.add(new Short(x));
    }
    public void writeString(String x) throws SQLException {
	values.add(x);
    }
    public void writeStruct(Struct x) throws SQLException {
	if( x==null ) { values.add(x); return; }
	values.add(new JSQLStructImpl(x, typeMap));
    }
    public void writeTime(Time x) throws SQLException {
	values.add(x);
    }
    /**
     Writes a  <code>Timestamp</code> to the stream.
     */
    public void writeTimestamp(Timestamp x) throws SQLException {
	values.add(x);
    }
    public void writeURL(URL x) throws SQLException {
    }
    /**
     * Routes to writeString, so national strings are stored just like ordinary ones.
     */
    public void writeNString(String x) throws SQLException {
	writeString(x);
    }
    public void writeNClob(java.sql.NClob x) throws SQLException {
	// An NClob is a Clob, so it goes through writeClob and is wrapped like one.
	writeClob(x);
    }
    public void writeRowId(java.sql.RowId x) throws SQLException {
	// Throws what DataTypes.unsupportedFeature builds and appends nothing.
	throw DataTypes.unsupportedFeature("writeRowId");
    }
    public void writeSQLXML(java.sql.SQLXML x) throws SQLException {
	throw DataTypes.unsupportedFeature("writeSQLXML");
    }
}
