/*
 * Creates XA connections whose physical JSQLConnection has auto-commit turned off on both the
 * database and client side. It also turns the string properties dtcEnabled and dtcLoggingEnabled
 * into booleans on each new connection.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class JSQLXADataSource extends JSQLConnectionPoolDataSource
	implements XADataSource {

   public XAConnection getXAConnection(String userId, String password)
   throws SQLException {
      JSQLXAConnection con = new JSQLXAConnection(this, userId, password);
      JSQLConnection physicalcon = 
		(JSQLConnection)con.getPhysicalConnection();
      // Both flags are cleared so that statements on the physical connection stay inside the
      // transaction that the connection's XAResource starts and ends.
      physicalcon.databaseAutoCommitMode = false;
      physicalcon.clientAutoCommitMode =  false;

      con.dtcEnabled=false;
      String dtcEnVal = getDtcEnabled();
      // Only the exact strings "true" or "1" set the flag; null, "TRUE" or "yes" leave it false.
      if (dtcEnVal != null && (dtcEnVal.equals("true") || dtcEnVal.equals("1")))
	      con.dtcEnabled=true;

      con.dtcLoggingEnabled=false;
      dtcEnVal = getDtcLoggingEnabled();
      if (dtcEnVal != null && (dtcEnVal.equals("true") || dtcEnVal.equals("1")))
	      con.dtcLoggingEnabled=true;


      return con;
   }

   public XAConnection getXAConnection() throws SQLException {
      // Uses the data source's configured user and password.
      return getXAConnection(getUser(), getPassword());
   }
   public void setDtcEnabled(String val) {
      setProperty("dtcEnabled", val);
   }
   public String getDtcEnabled() {
      return getPropertyValue("dtcEnabled");
   }

   public void setDtcLoggingEnabled(String val) {
      setProperty("dtcLoggingEnabled", val);
   }
   public String getDtcLoggingEnabled() {
      return getPropertyValue("dtcLoggingEnabled");
   }

	private void printDebug(String val) {
	System.out.println("SET ==>--------------------------"+val);
	};
}
