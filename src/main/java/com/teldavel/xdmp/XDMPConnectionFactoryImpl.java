/*
 * Builds each connection by constructing an XDMPConnection directly, which opens the socket and
 * logs in at once. The shorter overloads all funnel into the four-argument one and fill a missing
 * user or password with null. The no-argument form uses the host and port set on the factory.
 */
package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCConnectionFactory;
import com.teldavel.xdbc.XDBCException;

/**
 * The XDBCConnectionFactory that XDBCConnectionFactory.newInstance() loads by default.
 * 
 */
public class XDMPConnectionFactoryImpl extends XDBCConnectionFactory {

	/**
	 * XDMPConnectionFactoryImpl constructor, called by XDBCConnectionFactory.newInstance().
	 */
	public XDMPConnectionFactoryImpl() {
		super();
	}

	/**
	 * Creates a connection to the factory's host and port.
	 */
	public XDBCConnection newXDBCConnection() throws XDBCException {
		// getHost and getPort return what was set on the factory, as the example sets them with
		// setHost and setPort before calling this.
		return newXDBCConnection(getHost(), getPort(), null, null);
	}

	/**
	 * Creates a connection to the given host and port.
	 */
	public XDBCConnection newXDBCConnection(String host, int port) throws XDBCException {
		return newXDBCConnection(host, port, null, null);
	}

	/**
	 * Creates a connection to the given host and port for a user.
	 */
	public XDBCConnection newXDBCConnection(String host, int port, String user)
		throws XDBCException {
		return newXDBCConnection(host, port, user, null);
	}

	/**
	 * Creates a connection to the given host and port for a user with a password.
	 */
	public XDBCConnection newXDBCConnection(String host, int port, String user, String pswd)
		throws XDBCException {
		return new XDMPConnection(host, port, user, pswd);
	}

}
