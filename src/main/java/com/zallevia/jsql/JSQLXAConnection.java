package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;
import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class JSQLXAConnection extends BasePooledConnection
implements XAConnection {
	private JSQLXAResource xaResource;
	/**
	 * Whether or not to use DTC
	 */
	public boolean dtcEnabled;
	/**
	 * do we want extra logging capabilities
	 */
	public boolean dtcLoggingEnabled;

   public JSQLXAConnection(BaseDatasource internalDS, String userId, String passwd)
   throws SQLException {
      super(internalDS, userId, passwd);
   }

   /**
    * One XAResource per connection, made on first request and then reused. It captures dtcEnabled
    * and dtcLoggingEnabled at that moment, so set both flags before the first call.
    */
   public XAResource getXAResource() throws SQLException {
	   if (xaResource == null)
		   xaResource = new JSQLXAResource((JSQLConnection)getPhysicalConnection(), dtcEnabled, dtcLoggingEnabled);
	   return xaResource;
   }

   /**
    * Closes the XA resource's DTC control connection too, then the physical connection.
    */
   public void close() throws SQLException {
      try {
         if (xaResource != null)
            xaResource.closeControlConnection();
      } finally {
         super.close();
      }
   }


}
