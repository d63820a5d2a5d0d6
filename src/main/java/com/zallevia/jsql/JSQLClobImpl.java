package com.zallevia.jsql;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * A snapshot copy of any Clob, the counterpart of JSQLBlobImpl for SQLData output.
 */
class JSQLClobImpl extends JSQLClob {

	JSQLClobImpl(Clob clob) throws SQLException {
		super(null, clob.getSubString(1, (int) clob.length()));
	}
}
