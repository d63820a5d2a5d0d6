/*
 * Implements XAResource for one physical JSQLConnection, in one of two modes. With dtcEnabled,
 * each XA verb becomes a stored-procedure call on a separate control connection, which opens on
 * first use from the enlisted connection's last connection properties. The cookie returned by
 * start enlists the physical connection, and a later end or commit unenlists it, depending on the
 * server version. Without dtcEnabled, start, commit and rollback send plain transaction commands
 * over the enlisted connection; end, forget and prepare do nothing, and recover returns an empty
 * array. closeControlConnection releases the control connection.
 */
package com.zallevia.jsql;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class JSQLXAResource implements XAResource {
	JSQLConnection enlistedConnection; // Physical connection that gets enlisted

	private int transactionTimeout;
	/**
	 * Command codes that runXACommand switches on to pick the stored procedure and its parameter
	 * layout.
	 */
	private final static int START    = 0;
	private final static int END      = 1;
	private final static int PREPARE  = 2;
	private final static int COMMIT   = 3;
	private final static int ROLLBACK = 4;
	private final static int FORGET   = 5;
	private final static int RECOVER  = 6;

	private JSQLConnection controlConnection;
	/**
	 * runXACommand and closeControlConnection synchronize on this object, so XA commands from
	 * every instance run one at a time.
	 */
	private static Integer lock = new Integer(0); // Static so it is shared by all instances
	/**
	 * Set after the first init call succeeds; because it is static, the init procedure runs once
	 * for the class, not once per control connection.
	 */
	private static boolean initialized; // DTC control connection initialized
	/**
	 * Use DTC or not
	 */
	private boolean dtcEnabled;
	private boolean dtcLoggingEnabled; // Should this produce detailed logs
	/**
	 * Whether the server reports version 7
	 */
	private boolean isServer7;
	private String resourceId;
	/**
	 * Goes up on each successful enlist in runXACommand and down on each successful unenlist.
	 */
	private int enlistCount;

	public JSQLXAResource(JSQLConnection physicalcon, boolean dtcEn, boolean dtcLog) {
		enlistedConnection = physicalcon;
		this.dtcEnabled=dtcEn;
		this.dtcLoggingEnabled=dtcLog;

		// resourceId joins serverName, databaseName and portNumber with dots, so db1, sales and
		// 1433 give "db1.sales.1433". A missing property appears as "null", and no properties at
		// all give "". isSameRM compares these strings.
		Properties props = physicalcon.lastConnectionProperties;
		if (props == null)
			resourceId = "";
		else
			resourceId= props.getProperty("serverName")+
				"."+
				props.getProperty("databaseName")+
				"."+ props.getProperty("portNumber");
	}

	private String describeXid(Xid x,boolean full) {
		byte[] v = x.getGlobalTransactionId();
		String z = "";
		if (full) {
		z = "Full:";
		for (int i = 0; i < v.length; i++)
			z += (""+i+"="+v[i])+" ";
		} else { // print first and last 6 bytes
			for (int i = 0;i < 6;i++)
				z+=v[i];
			z+=" .. ";
			for (int i = 0;i < 6;i++)
				z+=v[v.length - i - 1];
		}

		return "Xid gblId:"+z;
	}

	/**
	 * Runs the init procedure with INTEGER and CHAR outputs and a 10-byte input whose first byte
	 * is set to 1 only when dtcLoggingEnabled is true.
	 */
	private void initControlConnection(java.sql.Connection stmtCon) throws SQLException {
		JSQLConnection con = controlConnection;
		CallableStatement callstmt = null;
		callstmt = con.prepareCall(
			"{call master..xp_jsql_xa_init(?, ?, ?)}");
		callstmt.registerOutParameter(1, java.sql.Types.INTEGER);
		callstmt.registerOutParameter(2, java.sql.Types.CHAR);
		byte[] b = new byte[10];
		if (dtcLoggingEnabled)
			b[0] = 1;
		callstmt.setBytes(3, b);
		callstmt.execute();
		callstmt.close();
	}


	private void printIds(byte[] gid, byte[] bid) {
		System.out.print("gid: ");
		for (int i=0; i<gid.length; i++)
		System.out.print(gid[i] +", ");
		System.out.print("\nbid: ");
		for (int i=0; i<bid.length; i++)
		System.out.print(bid[i] +", ");

		System.out.println("");
	}


	private final int sumBytes(byte[] b) throws SQLException
	{	if (b==null) return 0;
		int sum=0;
		for (int i=0; i< b.length; i++)
		sum +=b[i];
		return sum;
	}


	/**
	 * Returns RawData whose count is the procedure's status output; data is filled only for
	 * RECOVER. Every failure is collected in sqlx and thrown as a SQLException at the end,
	 * including a message reported by the procedure, a failed enlist or unenlist, or a failed
	 * read.
	 */
	private final RawData runXACommand(int type, Xid xid,int flags) throws SQLException {
          synchronized (lock) {

		byte[] gid=null;
		byte[] bid=null;
		// recover passes a null xid, so gid and bid stay null; the RECOVER case never binds them.
		if (xid!=null) {
			gid =xid.getGlobalTransactionId();
			bid =xid.getBranchQualifier();
		}

		SQLException sqlx=null;
		String cmd="DTC_XA_";
		int pdx, status;
		pdx=1; status=0;
		RawData data = new RawData();

		try {

			CallableStatement callstmt = null;
			// The control connection opens on the first command and is reused until
			// closeControlConnection clears it.
			if (controlConnection == null) {
				try {
					controlConnection = new JSQLConnection();
					
					controlConnection.connect(enlistedConnection.lastConnectionProperties, null);

					String serverVersion = controlConnection.getMetaData().getDatabaseProductVersion();
					isServer7 = false;
					if (serverVersion != null && serverVersion.length() > 0) {
						// True only when the product version starts with '7', so "7.00.623" gives
						// true and "8.00.194" gives false.
						isServer7 = serverVersion.charAt(0) == '7'? true:false;
					}


				} catch (SQLException x) {
					// Cleared so that the next command tries to open the connection again.
					controlConnection = null;
					throw new SQLException("Failed to create XA control connection:" +x);
				}
				if (!initialized) {
					initControlConnection(controlConnection);
					initialized = true;
				}
			}

			// In every case, output 1 is the INTEGER status and output 2 is the CHAR message,
			// followed by the ids or flags. START also returns a BINARY cookie at parameter 6, and
			// RECOVER returns a BINARY result at parameter 4.
			switch(type) {
				case START:					
					cmd+="START:";
					callstmt = controlConnection.prepareCall("{call master..xp_jsql_xa_start(?, ?, ?, ?, ?, ?)}");
					callstmt.registerOutParameter(pdx++, java.sql.Types.INTEGER);
					callstmt.registerOutParameter(pdx++, java.sql.Types.CHAR);
					callstmt.setBytes(pdx++, gid);
					callstmt.setBytes(pdx++, bid);
					callstmt.setInt(pdx++, flags);
					callstmt.registerOutParameter(pdx++, java.sql.Types.BINARY);
					break;
				case END:
					cmd="END:";
					callstmt = controlConnection.prepareCall("{call master..xp_jsql_xa_end(?, ?, ?, ?, ?)}");
					callstmt.registerOutParameter(pdx++, java.sql.Types.INTEGER);
					callstmt.registerOutParameter(pdx++, java.sql.Types.CHAR);
					callstmt.setBytes(pdx++, gid);
					callstmt.setBytes(pdx++, bid);
					callstmt.setInt(pdx++, flags);
					break;
				case PREPARE:
					cmd="PREPARE:";
					callstmt = controlConnection.prepareCall("{call master..xp_jsql_xa_prepare(?, ?, ?, ?)}");
					callstmt.registerOutParameter(pdx++, java.sql.Types.INTEGER);
					callstmt.registerOutParameter(pdx++, java.sql.Types.CHAR);
					callstmt.setBytes(pdx++, gid);
					callstmt.setBytes(pdx++, bid);
					break;
				case COMMIT:
					cmd="COMMIT:"    ;
					callstmt = controlConnection.prepareCall("{call master..xp_jsql_xa_commit(?, ?, ?, ?)}");
					callstmt.registerOutParameter(pdx++, java.sql.Types.INTEGER);
					callstmt.registerOutParameter(pdx++, java.sql.Types.CHAR);
					callstmt.setBytes(pdx++, gid);
					callstmt.setBytes(pdx++, bid);
					break;
				case ROLLBACK:
					cmd="ROLLBACK:"    ;
					callstmt = controlConnection.prepareCall("{call master..xp_jsql_xa_rollback(?, ?, ?, ?)}");
					callstmt.registerOutParameter(pdx++, java.sql.Types.INTEGER);
					callstmt.registerOutParameter(pdx++, java.sql.Types.CHAR);
					callstmt.setBytes(pdx++, gid);
					callstmt.setBytes(pdx++, bid);
					break;
				case FORGET:
					cmd="FORGET:"    ;
					callstmt = controlConnection.prepareCall("{call master..xp_jsql_xa_forget(?, ?, ?, ?)}");
					callstmt.registerOutParameter(pdx++, java.sql.Types.INTEGER);
					callstmt.registerOutParameter(pdx++, java.sql.Types.CHAR);
					callstmt.setBytes(pdx++, gid);
					callstmt.setBytes(pdx++, bid);
					break;
				case RECOVER:		
					cmd="RECOVER:"    ;
					callstmt = controlConnection.prepareCall("{call master..xp_jsql_xa_recover(?, ?, ?, ?)}");
					callstmt.registerOutParameter(pdx++, java.sql.Types.INTEGER);
					callstmt.registerOutParameter(pdx++, java.sql.Types.CHAR);
					callstmt.setInt(pdx++, flags);
					callstmt.registerOutParameter(pdx++, java.sql.Types.BINARY);
					break;
			}
			callstmt.execute();

			status = callstmt.getInt(1);
			String message = callstmt.getString(2);
			// A message longer than one character is treated as a failure reported by the
			// procedure, and the status is put into the exception text.
			if (message.length() > 1) {
				sqlx = new SQLException(
					cmd+"Status:"+status+" msg:"+message);
			} else {
				if (type == START) {
					// The cookie from output 6 is handed to JTAEnlistConnection so that the
					// physical connection joins the transaction.
					byte cookie[] = callstmt.getBytes(6);
					if (cookie == null)
						sqlx = new SQLException(cmd+"No transaction cookie returned");
					else {
						try {
							enlistedConnection.JTAEnlistConnection(cookie);
							enlistCount ++;
						} catch (SQLException x2) {
							sqlx = new SQLException("Failed to enlist:"+x2.getMessage());
						}
					}
				}
				// On version 7 servers the connection stays enlisted until COMMIT; on other
				// servers it leaves at END. ROLLBACK and FORGET never unenlist here.
				if ((type == COMMIT && isServer7) || (type == END && !isServer7)) {
					try {
						enlistedConnection.JTAUnenlistConnection();
						enlistCount--;
					} catch (SQLException x2) {
						sqlx = new SQLException("Failed to unenlist:"+x2.getMessage());
					}
				}
				if (type == RECOVER) { // Read the recovery XIDs
				  try {
					// Output 4 holds the packed recovery records that recover parses.
					data.data = callstmt.getBytes(4);
				  } catch (SQLException x2) {
					sqlx = new SQLException("Failed to read recovery XIDs:"+x2.getMessage());
				  }
				}
			}
			callstmt.close();
		} catch (SQLException x) {
			// Any SQLException from preparing or executing is reduced to a new exception that
			// carries only its message.
			sqlx = new SQLException(x.getMessage());
		}

		// Errors stored in sqlx are thrown only after callstmt.close has run, so
		// procedure-reported failures still close the statement.
		if (sqlx != null) throw sqlx;
		data.count = status;
		return data;
          } // sync
	}



	/**
	 * Closes the DTC control connection, if one is open; JSQLXAConnection.close calls this.
	 */
	void closeControlConnection() throws SQLException {
		synchronized (lock) {
			if (controlConnection != null) {
				controlConnection.close();
				controlConnection = null;
			}
		}
	}

	/**
	 * Without DTC, only TMNOFLAGS sends a begin; join or resume flags send nothing.
	 */
	public void start(Xid xid,int flags) throws XAException {
		try {
			if (dtcEnabled) {
				runXACommand(START, xid, flags);
			} else if (flags == TMNOFLAGS) {
				enlistedConnection.sendStartTran("XAResource.start");
			}
		} catch (SQLException e) {
			throw  new  XAException(e.toString());
		}


	}

	public void end(Xid xid,int flags) throws XAException {
		try {
			if (dtcEnabled) {
				runXACommand(END, xid, flags);
			}
		} catch (SQLException e) {
			throw new XAException(e.toString());
		}
	}

	/**
	 * With DTC, this returns the procedure's status as the vote; without DTC it always returns 0.
	 */
	public int prepare(Xid xid) throws XAException {
		try {
			int status = 0;
			if (dtcEnabled) {
				status =  runXACommand(PREPARE, xid,0).count;
			}
			return status;
		} catch (SQLException x) {
			throw  new  XAException(x.toString());
		}
	}

	/**
	 * A one-phase commit runs PREPARE and then COMMIT as two separate locked calls. Without DTC,
	 * the commit goes over the enlisted connection itself.
	 */
	public void commit(Xid xid,boolean onePhase) throws XAException {
		try {
			if (dtcEnabled) {
				if (onePhase)
					runXACommand(PREPARE, xid, 0);
				runXACommand(COMMIT, xid, 0);
			} else {
				enlistedConnection.sendCommit("XAResource.commit", false);
			}
		} catch (SQLException x) {
			throw  new  XAException(x.toString());
		}
	}

	public void rollback(Xid xid) throws XAException {
		try {
			if (dtcEnabled) {
				runXACommand(ROLLBACK, xid, 0);
			} else {
				enlistedConnection.sendRollback("XAResource.rollback", false);
			}
		} catch (SQLException x) {
			throw  new  XAException(x.toString());
		}
	}

	public void forget(Xid xid) throws XAException {
		try {
			if (dtcEnabled) {
				runXACommand(FORGET, xid, 0);
			}
		} catch (SQLException x) {
			throw  new  XAException(x.toString());
		}
	}


	/**
	 * Each record holds a 4-byte little-endian format id, a 1-byte global-id length, a 1-byte
	 * branch-id length, and then those bytes. For example, bytes 1,0,0,0,2,1,a,b,c give format 1,
	 * gId {a,b} and bId {c}. Parsing stops when offset reaches the end of data.
	 */
	public Xid[] recover(int flags) throws XAException  {
		try {
		if (dtcEnabled) {
			RawData r = runXACommand(RECOVER, null,flags);
			int offset = 0;
			Vector v = new Vector();
			while( offset < r.data.length) {
				int mulFactor= 1;
				int trxid = 0;
				for (int i = 0; i < 4; i++) {
					// Masking with 0xFF reads each byte as unsigned, so byte -1 adds 255 times
					// mulFactor instead of a negative amount.
					int ch = r.data[offset+i] & 0xFF;
					trxid += ch*mulFactor;
						mulFactor*=256;
				}
				offset+=4;

				int idLen = r.data[offset++] & 0xFF;
				int bidLen = r.data[offset++] & 0xFF;

				byte[]gId = new byte[idLen];
				byte[]bId = new byte[bidLen];

				System.arraycopy(r.data,offset, gId, 0, idLen);
				offset+=idLen;
				System.arraycopy(r.data,offset, bId, 0, bidLen);
				offset+=bidLen;

				v.add(new JSQLXid(trxid, gId, bId));
			}
			JSQLXid[] ret = new JSQLXid[v.size()];
			for (int i = 0; i < v.size(); i++) {
				ret[i] = (JSQLXid)v.elementAt(i);
			}
			return ret;
		}
		else			
			return new Xid[0];
		} catch (SQLException x) {
			throw  new  XAException(x.toString());
		}

	}

	/**
	 * Returns true only for another JSQLXAResource with an equal resourceId string.
	 */
	public boolean isSameRM(XAResource xares) throws XAException {
		if (!(xares instanceof JSQLXAResource))
			return false;
		JSQLXAResource other =(JSQLXAResource)xares;
		 if (other.resourceId.equals(resourceId))
			return true;
		else return false;
	}

	/**
	 * Stores the value and always reports that it was accepted.
	 */
	public  boolean setTransactionTimeout(int seconds) throws XAException {
		transactionTimeout=seconds;
		return true;
	}

	public  int getTransactionTimeout() throws XAException{
		return transactionTimeout;
	}



}
