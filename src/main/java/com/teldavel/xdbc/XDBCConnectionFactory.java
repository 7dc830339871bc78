package com.teldavel.xdbc;

/**
 * Abstract factory for XDBC connections.
 * 
 */
public abstract class XDBCConnectionFactory {
	// Class object of implementation.
	private static Class implClass = null;

	// Indicates if factory object has been initialized.
	private static boolean initialized = false;

	// Connection host.
	protected String host = null;

	// Connection port.
	protected int port = -1;

	/**
	 * XDBCConnectionFactory constructor.
	 * The XDBCConnectionFactory class should not be called directly.
	 */
	protected XDBCConnectionFactory() {
		super();
	}

	/**
	 * Factory method creates a new XDBCConnectionFactory object.
	 * <p>
	 * The implementation class name is obtained from the system
	 * property, "com.teldavel.xdbc.factory".
	 *
	 * @return a XDBCConnectionFactory object.
	 * @throws XDBCException.
	 */
	synchronized static public XDBCConnectionFactory newInstance()
		throws XDBCException {
		try {
			// The implementation class is resolved once and cached in the static implClass. After
			// that, changing the system property has no effect, but every call still returns a
			// fresh instance.
			if (!initialized) {
				// Get the class name of the interface implementation.
				String s = System.getProperty("com.teldavel.xdbc.factory");
				// A null or empty property falls back to the XDMP implementation.
				if ((s != null) && (!s.equals(""))) {
					implClass = Class.forName(s);
				}
				else {
					// not specified so use XDMP implementation.
					implClass =
						Class.forName("com.teldavel.xdmp.XDMPConnectionFactoryImpl");
				}
				// This is set only after forName succeeds, so a failed lookup leaves the factory
				// uninitialized and the next call tries again.
				initialized = true;
			}
			if (implClass == null) {
				throw new XDBCException("No implementation of XDBCConnectionFactory available.");
			}
			// Class.newInstance needs an accessible no-argument constructor. Failures surface as
			// the two catch blocks below.
			// If the named class does not extend XDBCConnectionFactory, this cast throws an
			// unchecked ClassCastException.
			return (XDBCConnectionFactory)implClass.newInstance();
		}
		catch (ClassNotFoundException cnfe) {
			throw new XDBCException("Cannot initialize XDBCConnectionFactory class.",
									cnfe);
		}
		catch (InstantiationException ie) {
			throw new XDBCException("Cannot instantiate XDBCConnectionFactory instance.",
									ie);
		}
		catch (IllegalAccessException iae) {
			throw new XDBCException("No access to create  XDBCConnectionFactory instance.",
									iae);
		}
	}

	/**
	 * Creates a non-specific XDBC connection.
	 */
	public abstract XDBCConnection newXDBCConnection()
		throws XDBCException;

	/**
	 * Creates a non-specific XDBC connection.
	 */
	public abstract XDBCConnection newXDBCConnection(String host, int port)
		throws XDBCException;

	/**
	 * Creates a non-specific XDBC connection.
	 */
	public abstract XDBCConnection newXDBCConnection(String host, int port,
													 String user)
		throws XDBCException;

	/**
	 * Creates a non-specific XDBC connection.
	 */
	public abstract XDBCConnection newXDBCConnection(String host, int port,
													 String user, String pswd)
		throws XDBCException;

	/**
	 * Retrieves the host name or ipaddress set for this instance.
	 */
	public String getHost() throws XDBCException {
		// initialized is static, so this checks only that some newInstance call has resolved a
		// class, not how this object was made.
		if (!initialized) {
			throw new XDBCException("XDBCConnectionFactory instance not created.");
		}
		if ((host == null) || (host.equals(""))) {
			throw new XDBCException("Invalid host name or ip address.");
		}
		return host;
	}

	/**
	 * Retrieves the port set for this instance.
	 */
	public int getPort() throws XDBCException {
		if (!initialized) {
			throw new XDBCException("XDBCConnectionFactory instance not created.");
		}
		// Zero and negatives, including the initial -1, count as unset.
		if (port <= 0) {
			throw new XDBCException("Invalid port number or no port number set.");
		}
		return port;
	}

	/** 
	 * Sets the host name or ip address for this instance.
	 * 
	 * @param host the host name or ip address.
	 */
	public void setHost(String host) throws XDBCException {
		// No validation here. A bad value is reported only by getHost or getPort.
		this.host = host;
	}

	/**
	 * Sets the port number for this instance.
	 * 
	 * @param port the port number.
	 */
	public void setPort(int port) throws XDBCException {
		this.port = port;
	}

}
