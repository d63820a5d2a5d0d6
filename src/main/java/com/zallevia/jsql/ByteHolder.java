package com.zallevia.jsql;

/**
 * ByteHolder holds a single byte value as a marker
 */
public final class ByteHolder implements Marker {
	public int value;
	
	public ByteHolder(byte value){
		// Widened with its sign, so byte 0xFF is held as -1.
		this.value = (int) value;
	}
	
}
