/*
 * Represents a savepoint that is either named by the caller or numbered from the connection's
 * counter, never both; getSavepointName and getSavepointId each raise an error for the other kind,
 * while getSavepointLabel gives a string for either.
 */
package com.zallevia.jsql;

import java.sql.Savepoint;

public class JSQLSavepoint implements Savepoint{
	private String savepointName;
	private int savepointId;
	private JSQLConnection connection;
	
	public JSQLSavepoint(JSQLConnection connection, String savepointName){
		this.connection = connection;
		if (savepointName == null){
			// The counter is bumped before it is read, so the first unnamed savepoint gets id 1
			// and label "S1".
			connection.nNextSavePointId++;
			this.savepointId = connection.nNextSavePointId;
		}
		else{
			this.savepointName = savepointName;
		}
	}
	/**
	 * @see java.sql.Savepoint#getSavepointName()
	 */
	public String getSavepointName() throws JSQLException{
		if (savepointName == null)
			JSQLException.raise(connection, null, "Savepoint is not named", null,false);
		return this.savepointName;
	}
	
	public String getSavepointLabel(){
		if (savepointName == null)
			return "S"+String.valueOf(savepointId);
		return this.savepointName;
	}

	public boolean isNamed() {
		return (savepointName != null);
	}
	
	/**
	 * @see java.sql.Savepoint#getSavepointId()
	 */
	public int getSavepointId() throws JSQLException {
		if (savepointName != null) JSQLException.raise(connection, null, "Savepoint is named "+savepointName, null,false);
		return savepointId;
	}

}
