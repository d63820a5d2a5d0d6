package com.zallevia.jsql;

public final class DoneToken implements Marker {
	private int length;
	private short flags;
	private int index = 0;
	private boolean indexSet = false;
	private int typeId;
	public int tdsType;

	public DoneToken(byte tt) { tdsType = tt; }

	/**
	 * Reads 2-byte flags, a 2-byte type id and a 4-byte length, starting at pos.
	 */
	public void readFrom(byte tt, byte[] meta, int pos) {
		tdsType = tt;
		flags = DataTypes.readShort(meta,pos);
		pos += 2;
		typeId = DataTypes.readShort(meta,pos);
		pos += 2;
		length = DataTypes.readInt(meta,pos);
	}

	public final int getLength() { return length; }
	/**
	 * Flag bit 0x01 means nullable, 0x10 writable and 0x20 identity. Type id 0xC1 is never
	 * writable.
	 */
	public final boolean isFinal() { return ((flags & 1) == 0); }
	public final boolean hasUpdateCount() {
		if (typeId == 0xC1) return false;
		return ((flags & 0x10)!=0);
	}
	public final boolean isNullable() { return ((flags & 1) != 0); }
	public final boolean isIdentity() { return ((flags & 0x20)!=0); }

	public final boolean isValueSet() { return indexSet; }

	/**
	 * indexSet tells an index set to 0 apart from the default.
	 */
	public final void setIndex(int i) { index = i; indexSet=true; }
	public final int getIndex() { return index; }

}
