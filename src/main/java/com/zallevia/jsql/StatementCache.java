/*
 * Caches up to 100 statement handles, each keyed by its SQL text plus a signature of its parameter
 * types. Slots fill from index 0 and nothing in the class clears one, so the first null statement
 * marks the end for findHandle and size. addHandle also keeps copies of each slot's parameter
 * descriptors.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.Types;

public class StatementCache implements Serializable {
	final static int MAX_SIZE=100;
	String[] statements=new String[MAX_SIZE];
	String[] signatures=new String[MAX_SIZE];
	int[] handles=new int[MAX_SIZE];
	int reissueCount;
	ParameterValue paramDescriptors[][] = new ParameterValue[MAX_SIZE][];



	/**
	 * Lists each parameter's type code followed by a comma. INTEGER (4) then VARCHAR (12) give
	 * "4,12,". DECIMAL puts its scale, or 4 when the value is null, before the code: scale 2 gives
	 * "2.3,". Null params give "".
	 */
	public String computeSignature(ParameterValue[] params) {
		if (params==null) return "";
		String signature="";
		for (int i=0; i<params.length; i++) {
			int pType =params[i].type;
			if (params[i].type==Types.DECIMAL) {
				int scale =(params[i].decimalValue==null) ? 4 :params[i].decimalValue.scale();
				signature += scale + ".";
			}

			// Strings longer than 4000 characters are signed as LONGVARCHAR
			if (params[i].type==Types.CHAR && params[i].stringValue != null && (params[i].stringValue.length() > 4000) ) {
				pType = Types.LONGVARCHAR;
			}
			// Byte arrays longer than 8000 bytes are signed as LONGVARBINARY
			if (params[i].type==Types.BINARY && params[i].bytesValue != null && (params[i].bytesValue.length > 8000) ) {
				pType = Types.LONGVARBINARY;
			}

			signature += pType + ",";
		}

		return  signature;

	}

	/**
	 * Recomputes the signature for each filled slot and returns IntPair(slot, handle) for the
	 * first slot matching both SQL and signature, counting the hit in reissueCount. Returns null
	 * when no slot matches.
	 */
	public IntPair findHandle(String sql, ParameterValue[] params) {
		for (int i=0; i< MAX_SIZE; i++){
			if (statements[i]==null)
				return null;
			if (statements[i].equals(sql) && computeSignature(params).equals(signatures[i])) {
				reissueCount++;
				return new IntPair(i, handles[i]);
			}
		}
		return null;
	}

	public int[] getHandles() {
		// Copies only the filled slots 0 to size()-1.
		int[] copy=new int[size()];
		for (int i=0; i<copy.length; i++)
		copy[i]=handles[i];
		return copy;
	}

	private int size() {
		for (int i=0; i< MAX_SIZE; i++)
      if (statements[i]==null) return i;

		return MAX_SIZE;
	}

	public String describe() {
		return "Pooled statements:" +size()+
		", Re-issued handles:"+reissueCount+
		", Max size:"+MAX_SIZE;
	}

	public boolean isFull() {
		return size()== MAX_SIZE;
	}

	/**
	 * Writes to the first empty slot and returns null when all 100 are full. An identical SQL and
	 * signature already cached still takes a new slot, but findHandle keeps returning the earlier
	 * one. With null params, the slot's descriptors stay null.
	 */
	public IntPair addHandle(String sql, int handle, ParameterValue[] params) {
		for (int i=0; i< MAX_SIZE; i++) {
			if (statements[i]==null) {
				statements[i]=sql;
				signatures[i]=computeSignature(params);
				if (params != null) {
					paramDescriptors[i] = new ParameterValue[params.length];
					for (int j=0; j < params.length; j++) {
						paramDescriptors[i][j] = params[j].copy();
					}
				}

				handles[i]=handle;
				return new IntPair(i, handle);
			}
		}
		return null;
	}
}
