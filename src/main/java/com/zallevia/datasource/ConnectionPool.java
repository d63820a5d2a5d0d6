/*
 * Lends out logical connections from a vector of pooled entries, each wrapping a pooled connection
 * from a ConnectionPoolDataSource and marked free or busy. borrowConnection reuses a free entry
 * with the same user and password, optionally checked through a reflected verification method, or
 * else opens a new physical connection up to maxSize. The pool registers itself as listener on
 * every connection it opens, so closing a logical connection frees its entry and an error event
 * drops it. A daemon thread runs maintainPool every cycle to close idle entries, trim the pool to
 * maxSize and refill it to minSize. getStatus recounts the entries and builds a text report, and
 * the count getters call it first.
 */
package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import com.zallevia.log.Log;

public class ConnectionPool implements Runnable, ConnectionEventListener {

	Date lastLogicalTime;
	Date lastPhysicalTime;
	Date createdAt = new Date();
	/**
	 * Holds PooledEntry objects and doubles as the lock that borrowing, the event callbacks and
	 * maintenance take before touching the list.
	 */
	private Vector connections;
	/**
	 * Volatile because closeAll clears it from another thread; maintainPool compares it with the
	 * running thread to tell whether it was stopped.
	 */
	private volatile Thread cycleThread;
	private ConnectionPoolDataSource source;
	/**
	 * Counts borrows served by an existing entry rather than a new physical connection; getStatus
	 * turns it into the hit percentage.
	 */
	private int hits;
	static final int FREE_STATE = 1;
	/**
	 * Works out to 0, so the two states differ and a new entry is neither until it is set free.
	 */
	static final int BUSY_STATE = FREE_STATE - 1;
	private boolean debug;
	private SQLException lastException;
	private Date lastExceptionTime;
	private int physicalCount;
	private int inUseCount;
	private int availableCount;
	private int spareCount;
	private int logicalOpenedCount;
	private int logicalClosedCount;
	private int discardedCount;
	private int physicalOpenedCount;
	private int physicalClosedCount;
	private int idleClosedCount;
	private boolean verifyChecked;
	/**
	 * Looked up once, on the first physical connection opened; when it stays null, borrowing skips
	 * verification.
	 */
	private Method verifyMethod;

	PoolProperties settings;

	public ConnectionPool(ConnectionPoolDataSource source, PoolProperties props) {
		settings = props;
		connections = new Vector();
		this.source = source;
		debug = Log.isEnabled();
		initialize();
	}

	public Connection getConnection(String user, String password)
			throws SQLException {
		return borrowConnection(user, password);
	}

	public Connection getDefaultConnection() throws SQLException {
		return borrowConnection(settings.user, settings.password);
	}

	private Connection borrowConnection(String user, String password)
			throws SQLException {
		synchronized (connections) {
			PooledEntry entry = null;
			// Normalised to "" so they compare with entries, which are stored with the same values
			// they were opened with.
			if (password == null)
				password = "";
			if (user == null)
				user = "";
			// closeAll ended maintenance; a pool in use again gets it back.
			if (cycleThread == null) {
				cycleThread = new Thread(this);
				cycleThread.setDaemon(true);
				cycleThread.start();
			}
			int size = connections.size();

			for (int i = 0; i < size; i++) {
				PooledEntry e = (PooledEntry) connections.elementAt(i);
				// Empty passwords on both sides also count as a match.
				if ((e.state == FREE_STATE) && (user.equals(e.user))
						&& (((e.password.length() == 0) && (password.length() <= 0)) || (password
								.equals(e.password)))) {
					boolean verified = false;
					if (settings.validationQuery != null
							&& settings.validationQuery.length() > 0
							&& verifyMethod != null) {

						Object args[] = new Object[1];
						args[0] = settings.validationQuery;
						try {

							Object result = verifyMethod.invoke(e.connection
									.getPhysicalConnection(), args);
							// A false result drops the entry; stepping i and size back makes the
							// loop look next at the entry that moved into slot i.
							if (((Boolean) result).booleanValue() == false) {
								// drop the connection that failed verification, unless the
								// failure's error event has already taken it out of the list
								if (connections.contains(e)) closeConnection(i);
								i--;
								size--;
							} else
								verified = true;

						} catch (InvocationTargetException ee) {
							// verification could not run; use the connection anyway
							verified = true;
						} catch (IllegalAccessException eee) {
							verified = true;
						}

					} else
						verified = true;
					if (verified) {
						entry = e;
						break;
					}

				}
			}

			if (entry == null) {

				// size counts busy entries too, and shrinks for each entry dropped above. Example:
				// maxSize 5 with 5 busy entries refuses the borrow instead of opening a sixth.
				if (settings.maxSize > 0 && size >= settings.maxSize) {
					throw new SQLException(
							"Connection refused - the maximum pool size of "
									+ settings.maxSize + " has been reached");
				}
				entry = openPhysicalConnection(user, password);
			} else
				hits++;

			if (debug) {
				Log.logWithClass(getClass(), "Issuing logical connection");
			}
			lastLogicalTime = new Date();
			// Marked busy before the logical handle is created, so connectionClosed can later find
			// it busy and free it.
			entry.state = BUSY_STATE;
			Connection conn = entry.connection.getConnection();
			logicalOpenedCount++;
			return conn;
		}

	}

	private void initialize() {
		if (settings.user == null)
			settings.user = "";
		if (settings.password == null)
			settings.password = "";
		// A floor above the ceiling cannot be met. Example: minSize 10 with maxSize 5 becomes
		// minSize 0; a maxSize of 0 means no ceiling, so then minSize is kept.
		if (settings.minSize > settings.maxSize && settings.maxSize > 0)
			settings.minSize = 0;

		cycleThread = new Thread(this);
		cycleThread.setDaemon(true);
		cycleThread.start();

		// The first failure stops the loop; connections already opened stay in the pool.
		for (int i = 0; i < settings.initialSize; i++) {
			try {
				openPhysicalConnection(settings.user, settings.password);
			} catch (SQLException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	public String getStatus() {
		// These fields are refreshed here as a side effect, which the count getters depend on.
		physicalCount = connections.size();
		availableCount = 0;
		inUseCount = 0;
		for (int i = 0; i < physicalCount; i++) {
			PooledEntry e = (PooledEntry) connections.elementAt(i);
			if (e.state == FREE_STATE)
				availableCount++;
			if (e.state == BUSY_STATE)
				inUseCount++;
		}

		String status = "Connection pool status:\n";
		status += "Current physical connections in pool:"
				+ physicalCount + "\n";
		status += "Current connections in use:" + inUseCount
				+ "\n";
		status += "Current connections available:" + availableCount
				+ "\n";
		status += "Total physical connections openned:"
				+ physicalOpenedCount + "\n";
		status += "Total physical connections closed:"
				+ physicalClosedCount + "\n";
		status += "Total physical connections with fatal errors that were discarded:"
				+ discardedCount + "\n";

		if (lastPhysicalTime != null) {
			status += "Last physical connection created at:"
					+ lastPhysicalTime.toString() + "\n";
		}
		if (lastLogicalTime != null) {
			status += "Last logical connection created at:"
					+ lastLogicalTime.toString() + "\n";
		}
		if (lastExceptionTime != null) {
			status += "Last physical connection exception at:"
					+ lastExceptionTime.toString() + "\n";
			status += "Exception was:" + lastException.toString() + "\n";
		}
		status += "Total logical connections openned:"
				+ logicalOpenedCount + "\n";
		status += "Total logical connections closed:"
				+ logicalClosedCount + "\n";
		int hitPercentage = 0;
		if (this.logicalOpenedCount > 0) {
			// Integer division: 3 hits out of 4 logical opens gives 75.
			hitPercentage = ((hits * 100) / logicalOpenedCount);
		}
		status += "Pool hit percentage:" + hitPercentage + "%\n";
		status += "Idle connections closed:" + idleClosedCount
				+ "\n";
		status += "Initial Pool Size:" + settings.initialSize
				+ "\n";
		status += "Max Pool Size:" + settings.maxSize + "\n";
		status += "Min Pool Size:" + settings.minSize + "\n";

		status += "Max Idle Time:" + settings.maxIdleTime + "\n";
		status += "Management Cycle Time:" + settings.cycleSeconds
				+ " seconds\n";
		status += "Pool created at:" + createdAt.toString() + "\n";
		if (lastLogicalTime != null) {
			status += "Last logical connection created at:"
					+ lastLogicalTime.toString() + "\n";
		}

		return status;
	}

	private PooledEntry openPhysicalConnection(String user, String password)
			throws SQLException {
		if (debug) {
			Log.logWithClass(getClass(), "Creating new physical connection");
		}
		BasePooledConnection conn = null;
		try {
			conn = (BasePooledConnection) source.getPooledConnection(user,
					password);
		} catch (SQLException e) {
			// A failed open is recorded and also counted in discardedCount before being rethrown.
			recordException(null, e);
			throw e;
		}
		lastPhysicalTime = new Date();
		PooledEntry entry = new PooledEntry(conn);
		entry.user = user;
		entry.password = password;
		// Starting the idle clock at creation lets maintainPool close a connection that was never
		// borrowed.
		entry.lastUsed = System.currentTimeMillis();
		connections.add(entry);
		// Lets the pool hear about logical closes and errors on this connection.
		conn.addConnectionEventListener(this);
		entry.state = FREE_STATE;
		physicalOpenedCount++;
		if (!verifyChecked) {
			verifyChecked = true;
			Class c = conn.getPhysicalConnection().getClass();
			Class params[] = { String.class };
			try {
				// Looks for a public method named connectionVerifyMethod taking a String on the
				// physical connection's class; if absent, verifyMethod stays null.
				verifyMethod = c.getMethod("connectionVerifyMethod", params);
			} catch (java.lang.NoSuchMethodException e) {

			}
		}

		return entry;
	}

	public void connectionClosed(ConnectionEvent event) {
		// Counted outside the lock, before the entry is matched.
		logicalClosedCount++;
		if (debug) {
			Log.logWithClass(getClass(), "Notified of logical connection close");
		}
		synchronized (connections) {
			PooledConnection conn = (PooledConnection) event.getSource();
			int size = connections.size();
			for (int i = 0; i < size; i++) {
				PooledEntry e = (PooledEntry) connections.elementAt(i);
				// Matched by identity; an entry already removed by an error event is simply not
				// found, and a free entry is left as it is.
				if (e.connection == conn) {
					if (e.state == BUSY_STATE) {
						e.state = FREE_STATE;
						e.lastUsed = System.currentTimeMillis();
					}
					break;
				}
			}
		}
	}

	private void recordException(ConnectionEvent pce, SQLException ex) {
		// Every recorded exception raises discardedCount, including failed opens and failed
		// closes, not just error events.
		discardedCount++;
		if (pce != null) {
			lastException = pce.getSQLException();
		} else {
			if (ex != null)
				lastException = ex;
		}
		lastExceptionTime = new Date(System.currentTimeMillis());
	}

	public void connectionErrorOccurred(ConnectionEvent event) {
		if (debug) {
			Log.logWithClass(getClass(), "Notified of error event");
		}
		recordException(event, null);
		synchronized (connections) {
			PooledConnection conn = (PooledConnection) event.getSource();
			int size = connections.size();
			for (int i = 0; i < size; i++) {
				PooledEntry e = (PooledEntry) connections.elementAt(i);
				if (e.connection == conn) {
					// The entry is removed from the list without closing its connection, so
					// physicalClosedCount is not raised.
					connections.remove(i);
					break;
				}
			}
		}
	}

	private void maintainPool() {
		synchronized (connections) {
			int size = 0;

			size = connections.size();
			long now = System.currentTimeMillis();
			int toRemove = 0;
			if (settings.maxIdleTime > 0) {

				for (int i = 0; i < size; i++) {
					PooledEntry e = (PooledEntry) connections.elementAt(i);
					if (e.state == FREE_STATE && (e.lastUsed != 0)
							&& ((now - e.lastUsed) / 1000) > settings.maxIdleTime) {
						boolean closed = closeConnection(i);
						// The entry that shifted into slot i is checked next.
						i--;
						size--;
						if (closed) {
							idleClosedCount++;
						}
					}
				}
			}
			size = connections.size();
			if (settings.maxSize > 0) {
				toRemove = size - settings.maxSize;
				if (toRemove > 0) {
					for (int k = 0; k < size; k++) {
						if (toRemove <= 0) {
							break;
						}
						PooledEntry entry = (PooledEntry) connections
								.elementAt(k);
						// Only free entries are closed, so busy ones can keep the pool above
						// maxSize. Example: maxSize 3, 5 entries with 1 free leaves 4.
						if (entry.state == FREE_STATE) {
							closeConnection(k);
							k--;
							size--;
							toRemove--;
						}
					}
				}
			}
			// A cycle that closeAll ended while it waited for the lock reopens nothing.
			if (settings.minSize > 0 && cycleThread == Thread.currentThread()) {
				size = connections.size();
				if (size < settings.minSize) {
					int toMake = settings.minSize - size;
					// Each attempt is independent; a failed open is ignored and the next one still
					// runs.
					for (int k = 0; k < toMake; k++) {
						try {
							openPhysicalConnection(settings.user,
									settings.password);
						} catch (SQLException x) {
						}
					}
				}
			}
		}

	}

	/**
	 * Closes every entry, busy ones included, and ends maintenance until the pool is used again,
	 * so no connection is reopened.
	 */
	public void closeAll() {
		// Interrupting ends run's sleep, and the null lets the next borrow start a fresh
		// maintenance thread.
		if (cycleThread != null)
			cycleThread.interrupt();
		cycleThread = null;
		// Terminates because closeConnection removes the entry even when closing it fails.
		while (connections.size() != 0) {
			closeConnection(0);
		}
	}

	/**
	 * Always returns true; a failed close is recorded and the entry is removed anyway.
	 */
	protected boolean closeConnection(int index) {
		BasePooledConnection conn = ((PooledEntry) connections
				.elementAt(index)).connection;
		try {
			conn.close();
			physicalClosedCount++;
		} catch (SQLException e) {
			recordException(null, e);
		}
		connections.remove(index);
		return true;
	}

	public void run() {
		long duration = 10000;
		// Example: cycleSeconds 30 gives 30000 ms; anything below 1 keeps the 10 second default.
		if (settings.cycleSeconds >= 1) {
			duration = settings.cycleSeconds * 1000;
		}
		for (;;) {
			try {
				Thread.sleep(duration);
			} catch (InterruptedException e) {
				// An interrupt, as sent by closeAll, is the only way out of the loop.
				return;
			}
			maintainPool();
		}

	}

	public int getPhysicalConnectionCount() {
		// getStatus is called only to refresh the counters.
		getStatus();
		return physicalCount;
	}

	public int getInUseCount() {
		getStatus();
		return inUseCount;
	}

	public int getAvailableCount() {
		getStatus();
		return availableCount;
	}

	public int getDiscardedCount() {
		getStatus();
		return discardedCount;
	}

	public int getSpareCount() {
		getStatus();
		return spareCount;
	}

	public int getLogicalOpenedCount() {
		getStatus();
		return logicalOpenedCount;
	}

	public int getLogicalClosedCount() {
		getStatus();
		return logicalClosedCount;
	}

	public Date getLastExceptionTime() {
		return lastExceptionTime;
	}

	public Exception getLastException() {
		return lastException;
	}

}
