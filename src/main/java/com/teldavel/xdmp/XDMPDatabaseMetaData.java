/*
 * Answers metadata questions for one connection in two ways. Versions come from fields the
 * connection read at login and cost no traffic. User name, connection and statement counts and the
 * read-only flag come from a STATUS request sent anew on every getter call. The driver version and
 * default isolation are fixed values.
 */
package com.teldavel.xdmp;

import java.io.DataInputStream;
import java.io.IOException;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCDatabaseMetaData;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;

/**
 * Information about the TeldaVel Server of a connection.
 * 
 */
public class XDMPDatabaseMetaData implements XDBCDatabaseMetaData {
	private final XDMPConnection connection;

	/**
	 * Creates the metadata of a connection.
	 */
	public XDMPDatabaseMetaData(XDMPConnection connection) {
		this.connection = connection;
	}

	// Asks the server for its status: user name, connection count, statement count, read-only.
	private Object[] status() throws XDBCException {
		// The lock spans send and the reads of its payload; send's own lock ends when it returns,
		// and without this block another thread's request could take or corrupt the reply.
		synchronized (connection) {
			DataInputStream in = connection.send(null, XDMPConnection.STATUS);
			try {
				// Array elements are evaluated left to right, matching the reply's order of a
				// string, two ints and a boolean; each getter keeps one slot and drops the rest.
				return new Object[] {XDMPConnection.readStr(in), in.readInt(), in.readInt(), in.readBoolean()};
			}
			catch (IOException e) {
				throw new XDBCException("Communication with the server failed.", e);
			}
		}
	}

	/**
	 * Returns the database major version number.
	 */
	public int getDBMajorVersion() {
		return connection.dbMajorVersion;
	}

	/**
	 * Returns the database minor version number.
	 */
	public int getDBMinorVersion() {
		return connection.dbMinorVersion;
	}

	/**
	 * Returns the driver major version number.
	 */
	public int getDriverMajorVersion() {
		return 1;
	}

	/**
	 * Returns the driver minor version number.
	 */
	public int getDriverMinorVersion() {
		return 0;
	}

	/**
	 * Retrieves the connection that produced this metadata object.
	 */
	public XDBCConnection getConnection() throws XDBCException {
		return connection;
	}

	/**
	 * Retrieves the default transaction isolation level by the driver.
	 */
	public int getDefaultTransactionIsolation() {
		return XDBCConnection.XDBC_TRANSACTION_READ_COMMITTED;
	}

	/**
	 * Returns the number of active connections for the database.
	 */
	public int getConnectionCount() throws XDBCException {
		return (Integer)status()[1];
	}

	/**
	 * Returns the number of active statements for the database.
	 */
	public int getStatementCount() throws XDBCException {
		return (Integer)status()[2];
	}

	/**
	 * Returns the username as known to the database.
	 */
	public String getUserName() throws XDBCException {
		return (String)status()[0];
	}

	/**
	 * Returns true if the database is in read only mode.
	 */
	public boolean isReadOnly() throws XDBCException {
		return (Boolean)status()[3];
	}

	/**
	 * Retrieves whether this database supports the given concurrency type.
	 */
	public boolean supportsResultSequenceConcurrency(int concurrency) throws XDBCException {
		// Only read-only concurrency is supported, matching what XDMPResultSequence reports.
		return concurrency == XDBCResultSequence.XDBC_CONCUR_READ_ONLY;
	}

}
