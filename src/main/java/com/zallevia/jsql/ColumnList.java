/*
 * Holds the column descriptions for a row in an array whose size is fixed by the constructor; each
 * slot stays null until a caller fills it.
 */
package com.zallevia.jsql;

public final class ColumnList  {

	public ColumnDescription[] columns;
	public ColumnList(int size) {
		columns = new ColumnDescription[size];
	}
	public void dumpColumns() {
		System.out.print("Column dump.. ");
		for (int i=0; i<columns.length; i++) {
			System.out.print("#"+i+" name="+columns[i].name+" natType:"+columns[i].wireType+", ");
		}
		System.out.println("End Column dump");
	}

	/**
	 * Copies names only, from slot 0 upward, and stops at the first null source slot.
	 */
	public void merge(ColumnList source) throws JSQLException {
		for (int i=0; i<columns.length; i++) {
			if (source.columns[i]==null) break;
			columns[i].name = source.columns[i].name;
		}
	}
}
