package com.zallevia.jsql;

public final class DoneToken implements Marker {
	private int rowCount;
	private short status;
	private int index = 0;
	private boolean indexSet = false;
	private int command;
	public int token;

	public DoneToken(byte tt) { token = tt; }

	/**
	 * Reads a 2-byte status, a 2-byte command id and a 4-byte row count, starting at pos.
	 */
	public void readFrom(byte tt, byte[] data, int pos) {
		token = tt;
		status = DataTypes.readShort(data,pos);
		pos += 2;
		command = DataTypes.readShort(data,pos);
		pos += 2;
		rowCount = DataTypes.readInt(data,pos);
	}

	public final int getRowCount() { return rowCount; }
	/**
	 * Status bit 0x01 means more results follow, 0x10 a valid row count and 0x20 an attention
	 * acknowledgement. Command id 0xC1 (SELECT) never has an update count.
	 */
	public final boolean isFinal() { return ((status & 1) == 0); }
	public final boolean hasUpdateCount() {
		if (command == 0xC1) return false;
		return ((status & 0x10)!=0);
	}
	public final boolean hasMore() { return ((status & 1) != 0); }
	public final boolean isAttention() { return ((status & 0x20)!=0); }

	public final boolean isValueSet() { return indexSet; }

	/**
	 * indexSet tells an index set to 0 apart from the default.
	 */
	public final void setIndex(int i) { index = i; indexSet=true; }
	public final int getIndex() { return index; }

}
