package com.zallevia.jsql;

/**
	Meta info about a column, parsed from a TDS packet.
*/
public final class TdsColumn implements Marker {
    /** token type, set only by the no-arg constructor */
    public int tokenType;
    public int type; // (not length type)
    public int status;
    public byte []data;

    public int length; // length/size of data part of percular column
    public int precision; // for decimal and numeric rows

    /** set when the length read is zero, or 0xffff for two byte lengths */
    public boolean isNull;
    public TdsColumn() {
	tokenType=DBComms.TOKEN_RETURNVALUE;
    }

    public TdsColumn( byte[] packet, int tdsVersion) throws JSQLException {
        int start=0;
        int nameLength=0xff&packet[start++];
	start+=nameLength;
	status =0xff & packet[start];
	start++;
	start+=4;
	type= 0xff &packet[start++];
    	if( tdsVersion<112 ) type= NativeTypeMap.normalizeNativeType(type);
	if( tdsVersion >= 112) { // 8.0
	    int sizeClass= NativeTypeMap.getSizeClass(type,tdsVersion);
	    start+=sizeClass;
	    if( type==106 || type==108 ) { // two more bytes for these types
		    int skip1= 0xff&packet[start++]; int skip2= 0xff&packet[start++];
	    }
	    if( sizeClass == 1 ) {
                length= ( 0xff & packet[ start++]);
		if( length == 0 ) isNull= true;
            }
	    if( sizeClass == 2 ) {
                length= DataTypes.readShort(packet,start);
                start+=2;
                if( length== 0xffff) isNull= true;
            }
            if( sizeClass == 4 ) { // large data size
	        length= DataTypes.readInt( packet,start );
		start+=4;
		if( length == 0 ) isNull=true;
            }
        } else {
	    length= 0xff & packet[start++];
            if( type==106 || type==108 ) { // two more bytes for these types
		    int skip1= 0xff&packet[start++]; int skip2= 0xff&packet[start++];
	    }
            length = 0xff & packet[start++];
	    if( length == 0 ) isNull=true;
        }
	type = NativeTypeMap.toNativeType( type, length,false);
	if( !isNull ) {
	    data= new byte[length];
	    System.arraycopy(packet,start,data,0,length);
	    start+= length;
	} 
    } // colinfo() constructor
    
    public long getLong() {
	long l=0;
	l=(data[0]&0xff); l|=((data[1]&0xff)<<8);
	l|=((data[2]&0xff)<<16); l|=((data[3]&0xff)<<24);
	return l;
    }


}
