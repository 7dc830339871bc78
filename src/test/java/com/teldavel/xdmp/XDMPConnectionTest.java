/*
 * Opens real socket connections to a server started inside this JVM. It checks the factory's host
 * and port checks, user names, the server-wide connection count, transaction calls and the time
 * zone sent with each query. The server and the factory are shared by all tests, so each test
 * closes what it opens.
 */
package com.teldavel.xdmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCConnectionFactory;
import com.teldavel.xdbc.XDBCDatabaseMetaData;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;

import server.TeldaVelServer;

/** Tests of connections to the stand-in server, started in this JVM. */
public class XDMPConnectionTest {
	private static int port;
	private static XDBCConnectionFactory factory;

	/** Starts the stand-in server on a free port. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the socket pick a free port, and getPort reads back the one chosen.
		port = new TeldaVelServer(0).getPort();
		factory = XDBCConnectionFactory.newInstance();
	}

	/** The factory needs a host and a port. */
	@Test
	public void factoryRejectsUnsetHostOrPort() throws Exception {
		// A fresh factory is used so that the shared one's host and port cannot hide the missing
		// value.
		XDBCConnectionFactory unset = XDBCConnectionFactory.newInstance();
		unset.setPort(port);
		try {
			unset.newXDBCConnection();
			fail("no host");
		}
		catch (XDBCException e) {
			assertEquals("Invalid host name or ip address.", e.getMessage());
		}
		unset.setHost("localhost");
		// On the factory, port 0 counts as no port at all, unlike the server's port 0 above.
		unset.setPort(0);
		try {
			unset.newXDBCConnection();
			fail("no port");
		}
		catch (XDBCException e) {
			assertEquals("Invalid port number or no port number set.", e.getMessage());
		}
	}

	/** A connection opens with the factory's host and port, or for a user. */
	@Test
	public void opensWithFactorySettingsOrAUser() throws Exception {
		factory.setHost("localhost");
		factory.setPort(port);
		XDBCConnection plain = factory.newXDBCConnection();
		XDBCConnection named = factory.newXDBCConnection("localhost", port, "alice", "secret");
		// A connection opened without a user reports a null user name.
		assertEquals(null, plain.getMetaData().getUserName());
		assertEquals("alice", named.getMetaData().getUserName());
		plain.close();
		named.close();
	}

	/** The server counts a second connection until it closes. */
	@Test
	public void connectionCountFollowsOpenConnections() throws Exception {
		XDBCConnection first = factory.newXDBCConnection("localhost", port);
		XDBCDatabaseMetaData meta = first.getMetaData();
		// The count covers the whole server, so it is checked relative to this value rather than
		// as a fixed number.
		int before = meta.getConnectionCount();
		XDBCConnection second = factory.newXDBCConnection("localhost", port);
		assertEquals(before + 1, meta.getConnectionCount());
		second.close();
		// The server ends the connection on its own thread.
		for (int i = 0; i < 50 && meta.getConnectionCount() != before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, meta.getConnectionCount());
		first.close();
	}

	/** Commit and rollback are answered; the time zone travels with a query. */
	@Test
	public void transactionsAreAnsweredAndTimeZoneTravels() throws Exception {
		XDBCConnection connection = factory.newXDBCConnection("localhost", port);
		connection.setAutoCommit(false);
		connection.commit();
		connection.rollback();
		// The zone goes out with the query, so implicit-timezone() reports GMT+05:30 as PT5H30M.
		connection.setTimeZone(TimeZone.getTimeZone("GMT+05:30"));
		XDBCResultSequence items = connection.createStatement().executeQuery("implicit-timezone()");
		items.next();
		assertEquals("PT5H30M", items.get_String());
		connection.close();
	}

	/** A port where nothing listens gives XDBCException. */
	@Test
	public void portWithoutServerFails() throws Exception {
		// Binding a socket and closing it again leaves a port with nothing listening.
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		try {
			factory.newXDBCConnection("localhost", free);
			fail("connected to a closed port");
		}
		catch (XDBCException e) {
			// The refused connection comes back wrapped, with ConnectException as the cause.
			assertEquals(java.net.ConnectException.class, e.getCause().getClass());
		}
	}
}
