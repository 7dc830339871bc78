package com.teldavel.xdbc;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface to implement connection to a TeldaVel Server.
 * 
 */
public interface XDBCConnection {
	// These constants should be used with setTransactionIsolation().
	// They specify if and how reads are isolated from writes in
	// the TeldaVel Server.
	public final static int XDBC_TRANSACTION_NONE = 0x00000000;
	/**
	 * Levels are numbered 0 to 4 from no isolation up to serializable. setTransactionIsolation
	 * documents only levels 1 to 4, so XDBC_TRANSACTION_NONE is not among the values it is given.
	 */
	public final static int XDBC_TRANSACTION_READ_UNCOMMITTED = 0x00000001;
	public final static int XDBC_TRANSACTION_READ_COMMITTED = 0x00000002;
	public final static int XDBC_TRANSACTION_REPEATABLE_READ = 0x00000003;
	/**
	 * These are plain ints, so the compiler accepts any value for a level. Only 0 through 4 have a
	 * meaning here, and getTransactionIsolation results compare against these constants.
	 */
	public final static int XDBC_TRANSACTION_SERIALIZABLE = 0x00000004;

	/**
	 * Close connection.
	 */
	public void close() throws XDBCException;

	/**
	 * Commit Transaction.
	 */
	public void commit() throws XDBCException;

	/**
	 * Returns a XDBCStatement for this connection. 
	 */
	public XDBCStatement createStatement() throws XDBCException;

	/**
	 * Returns the current auto-commit mode. 
	 */
	public boolean getAutoCommit() throws XDBCException;

	/**
	 * Returns the host name or ip address used for this connection. 
	 */
	public String getHost() throws XDBCException;

	/**
	 * Returns the locale used for this connection. 
	 */
	public Locale getLocale() throws XDBCException;

	/**
	 * Returns the time zone used for this connection. 
	 */
	public TimeZone getTimeZone() throws XDBCException;

	/**
	 * Returns a XDBCDatabaseMetaData object.
	 * 
	 * An XDBCDatabaseMetaData object has methods that return information
	 * about the database as a whole.
	 */
	public XDBCDatabaseMetaData getMetaData() throws XDBCException;

	/**
	 * Returns the port number used for this connection. 
	 */
	public int getPort() throws XDBCException;

	/**
	 * Returns the transaction isolation level.
	 */
	public int getTransactionIsolation() throws XDBCException;

	/**
	 * Attempts to change the transaction isolation level to the one given.
	 * 
	 * @param level one of the following XDBCConnection constants:
	 *		XDBC_TRANSACTION_READ_UNCOMMITTED or
	 *		XDBC_TRANSACTION_READ_COMMITTED or XDBC_TRANSACTION_REPEATABLE_READ
	 *		or XDBC_TRANSACTION_SERIALIZABLE.
	 */
	public void setTransactionIsolation(int level) throws XDBCException;

	/**
	 * Returns the first warning reported by calls on this connection.
	 */
	public XDBCWarning getWarnings() throws XDBCException;

	/**
	 * Clears all warnings reported for this connection object. 
	 */
	public void clearWarnings() throws XDBCException;

	/**
	 * Returns true if the connection has been closed.
	 */
	public boolean isClosed() throws XDBCException;

	/**
	 * Returns true if this connection is in read only mode.
	 */
	public boolean isReadOnly() throws XDBCException;

	/**
	 * Aborts the current transaction.
	 */
	public void rollback() throws XDBCException;


	/**
	 * Sets autocommit mode for the connection.
	 */
	public void setAutoCommit(boolean autoCommit) throws XDBCException;


	/**
	 * Sets the locale that will be used for this connection.
	 */
	public void setLocale(Locale locale) throws XDBCException;

	/**
	 * Sets the time zone that will be used for this connection.
	 */
	public void setTimeZone(TimeZone timeZone) throws XDBCException;

	/**
	 * Sets the read only mode for the connection.
	 */
	public void setReadOnly(boolean readOnly) throws XDBCException;

}
