package com.teldavel.xdbc;

/**
 * Interface for a TeldaVel Server.
 * 
 */
public interface XDBCDatabaseMetaData {

	/**
	 * Returns the database major version number. 
	 */
	public int getDBMajorVersion();

	/**
	 * Returns the database minor version number. 
	 */
	public int getDBMinorVersion();

	/**
	 * Returns the driver major version number. 
	 */
	public int getDriverMajorVersion();

	/**
	 * Returns the driver minor version number. 
	 */
	public int getDriverMinorVersion();

	/**
	 * Retrieves the connection that produced this metadata object. 
	 */
	public XDBCConnection getConnection() throws XDBCException;

	/**
	 * Retrieves the default transaction isolation level by the driver.
	 */
	public int getDefaultTransactionIsolation();

	/**
	 * Returns the number of active connections for the database.
	 */
	public int getConnectionCount() throws XDBCException;

	/**
	 * Returns the number of active statements for the database.
	 */
	public int getStatementCount() throws XDBCException;

	/**
	 * Returns the username as known to the database. 
	 */
	public String getUserName() throws XDBCException;

	/**
	 * The method will check if the database is in read only mode.
	 */
	public boolean isReadOnly() throws XDBCException;

	/**
	 * Retrieves whether this database supports the given concurrency type.
	 */
	public boolean supportsResultSequenceConcurrency(int concurrency)
		throws XDBCException;

}
