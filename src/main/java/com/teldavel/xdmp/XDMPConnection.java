/*
 * Keeps one socket to the server and speaks its request/reply protocol. Each request is a run of
 * Integer, Boolean or String fields written by send. Each reply opens with a status int and a
 * counted list of warnings, followed either by an error block or by a payload that the caller
 * reads from in. The constructor logs in with the first send and reads the server's major and
 * minor version from that reply. Statements, metadata and result sequences share these streams, so
 * a caller that reads a payload must hold this connection's monitor from send until its reads are
 * done. Locale, time zone, auto-commit, isolation and read-only are only stored here, and
 * settings() packs them for queries.
 */
package com.teldavel.xdmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCDatabaseMetaData;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCWarning;
import com.teldavel.xdbc.XDBCXQueryException;

/**
 * Connection to a TeldaVel Server over one socket.
 * 
 */
public class XDMPConnection implements XDBCConnection {
	// Request operations of the wire protocol.
	static final int EVAL = 1;
	/**
	 * Each code is the first field of a request; FETCH is followed by the cursor and batch size,
	 * and CLOSE_CURSOR by the cursor, as XDMPResultSequence sends them.
	 */
	static final int FETCH = 2;
	static final int CLOSE_CURSOR = 3;
	static final int COMMIT = 4;
	static final int ROLLBACK = 5;
	static final int STATUS = 6;
	static final int CLOSE = 7;

	private final String host;
	private final int port;
	private final Socket socket;
	// Streams of the socket; replies are read from in.
	final DataInputStream in;
	private final DataOutputStream out;
	// Server version from the opening reply.
	final int dbMajorVersion;
	final int dbMinorVersion;
	// Settings sent with each query.
	private boolean autoCommit = true;
	/**
	 * Same level that XDMPDatabaseMetaData reports as the default.
	 */
	private int isolation = XDBC_TRANSACTION_READ_COMMITTED;
	private Locale locale = Locale.getDefault();
	private TimeZone timeZone = TimeZone.getDefault();
	private boolean readOnly = false;
	/**
	 * Set by close before anything is written, so a second close returns at once even when the
	 * first one failed.
	 */
	private boolean closed = false;
	// First warning of the connection's own requests.
	private XDBCWarning warnings = null;

	/**
	 * Opens a connection and logs in with the given user and password, either may be null.
	 */
	public XDMPConnection(String host, int port, String user, String pswd)
		throws XDBCException {
		this.host = host;
		this.port = port;
		try {
			socket = new Socket(host, port);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// The login is a request of just the two strings, with no operation code, and a null
			// user or password goes out as length -1. Its payload is the two version ints read
			// next; a nonzero status throws from send before they are read.
			send(null, user, pswd);
			dbMajorVersion = in.readInt();
			dbMinorVersion = in.readInt();
		}
		catch (IOException e) {
			// Only I/O failures are wrapped here; a rejected login reaches the caller as the
			// XDBCXQueryException thrown by send.
			throw new XDBCException("Cannot connect to " + host + ":" + port + ".", e);
		}
	}

	/**
	 * Writes a request's fields (an Integer, a Boolean or a String each) and reads its reply up to
	 * the payload, which the caller reads from in while it holds this connection's lock. Warnings
	 * of the reply chain on the statement given, or on the connection when it is null.
	 */
	synchronized DataInputStream send(XDMPStatement statement, Object... fields)
		throws XDBCException {
		try {
			// A field that is neither Integer nor Boolean is cast to String, so null is written as
			// a null string and any other type throws ClassCastException.
			for (Object f : fields) {
				if (f instanceof Integer) {
					out.writeInt((Integer)f);
				}
				else if (f instanceof Boolean) {
					out.writeBoolean((Boolean)f);
				}
				else {
					writeStr(out, (String)f);
				}
			}
			// The output is buffered, so without this flush the server would never see the request
			// and the readInt below would block.
			out.flush();
			int status = in.readInt();
			// Warnings are read and chained before the status is checked, so they are kept even
			// when the reply carries an error.
			for (int w = in.readInt(); w > 0; w--) {
				XDBCWarning warning = new XDBCWarning(readStr(in));
				if (statement != null) {
					statement.warnings = chain(statement.warnings, warning);
				}
				else {
					warnings = chain(warnings, warning);
				}
			}
			// A nonzero status means an error block follows in place of the payload.
			if (status != 0) {
				throw readError();
			}
			// The payload is still unread and this method's lock ends on return, so callers that
			// read it wrap the call in synchronized (connection).
			return in;
		}
		catch (IOException e) {
			// Any I/O error, including one while reading the error block, becomes this
			// XDBCException.
			throw new XDBCException("Communication with the server failed.", e);
		}
	}

	// Reads an error block as the exception it describes.
	private XDBCXQueryException readError() throws IOException {
		// The fields come in a fixed order: code, message, format string, retryable flag,
		// expression, a counted string array, then a counted stack of frames. Reading one field
		// too many or too few would misalign every later reply on this socket.
		String code = readStr(in);
		String message = readStr(in);
		String formatString = readStr(in);
		boolean retryable = in.readBoolean();
		String expr = readStr(in);
		String[] data = readStrings(in.readInt());
		int n = in.readInt();
		XDBCXQueryException.Frame[] stack = null;
		// A negative frame count leaves the stack null rather than empty.
		if (n >= 0) {
			stack = new XDBCXQueryException.Frame[n];
			for (int i = 0; i < n; i++) {
				String uri = readStr(in);
				int line = in.readInt();
				String operation = readStr(in);
				int nVars = in.readInt();
				XDBCXQueryException.Variable[] vars = null;
				if (nVars >= 0) {
					vars = new XDBCXQueryException.Variable[nVars];
					for (int j = 0; j < nVars; j++) {
						// Arguments are evaluated left to right, so the first string read becomes
						// the Variable's first argument.
						vars[j] = new XDBCXQueryException.Variable(readStr(in), readStr(in));
					}
				}
				// Each frame ends with a string and an int that come after its variables, read in
				// argument order.
				stack[i] = new XDBCXQueryException.Frame(uri, line, operation, vars, readStr(in),
														 in.readInt());
			}
		}
		return new XDBCXQueryException(code, message, formatString, retryable, expr, data, stack);
	}

	// Reads n strings, or returns null when n is -1.
	private String[] readStrings(int n) throws IOException {
		// Any negative count, not only -1, yields null.
		if (n < 0) {
			return null;
		}
		String[] s = new String[n];
		for (int i = 0; i < n; i++) {
			s[i] = readStr(in);
		}
		return s;
	}

	/**
	 * Reads a string framed by its byte count, -1 for null.
	 */
	static String readStr(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		// readFully blocks until all n bytes arrive or throws EOFException, so a short read never
		// yields a partial string.
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	// Writes a string framed by its byte count, -1 for null.
	private static void writeStr(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		// The length written is the UTF-8 byte count, not the character count, because readStr
		// counts bytes; é, for example, takes two.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	/**
	 * Appends a warning to the end of a chain and returns the chain's first warning.
	 */
	static XDBCWarning chain(XDBCWarning first, XDBCWarning warning) {
		// An empty chain starts with the new warning.
		if (first == null) {
			return warning;
		}
		XDBCWarning last = first;
		// Walks to the tail on every call, so adding k warnings one by one costs time quadratic in
		// k.
		while (last.getNextWarning() != null) {
			last = last.getNextWarning();
		}
		last.setNextWarning(warning);
		return first;
	}

	/**
	 * Returns the settings that travel with each query, in the order EVAL sends them.
	 */
	Object[] settings() {
		// Locale goes as a language tag such as en-US and the time zone by its ID such as UTC,
		// followed by the two booleans and the int. send writes fields without tags, so their
		// order is what identifies them.
		return new Object[] {locale.toLanguageTag(), timeZone.getID(), autoCommit, isolation, readOnly};
	}

	/**
	 * Close connection.
	 */
	public synchronized void close() throws XDBCException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			// Only the operation code is sent, and no reply is read because the socket is closed
			// right after.
			out.writeInt(CLOSE);
			out.flush();
			socket.close();
		}
		catch (IOException e) {
			throw new XDBCException("Cannot close the connection.", e);
		}
	}

	/**
	 * Commit Transaction.
	 */
	public void commit() throws XDBCException {
		// A refused commit throws the server's error from send; warnings of the reply go on the
		// connection.
		send(null, COMMIT);
	}

	/**
	 * Aborts the current transaction.
	 */
	public void rollback() throws XDBCException {
		send(null, ROLLBACK);
	}

	/**
	 * Returns a XDBCStatement for this connection.
	 */
	public XDBCStatement createStatement() throws XDBCException {
		return new XDMPStatement(this);
	}

	/**
	 * Returns a XDBCDatabaseMetaData object.
	 */
	public XDBCDatabaseMetaData getMetaData() throws XDBCException {
		// Creating metadata sends nothing; its status getters make a request on every call.
		return new XDMPDatabaseMetaData(this);
	}

	/**
	 * Returns the current auto-commit mode.
	 */
	public boolean getAutoCommit() throws XDBCException {
		return autoCommit;
	}

	/**
	 * Sets autocommit mode for the connection.
	 */
	public void setAutoCommit(boolean autoCommit) throws XDBCException {
		// Only stored here; it travels with later queries through settings().
		this.autoCommit = autoCommit;
	}

	/**
	 * Returns the host name or ip address used for this connection.
	 */
	public String getHost() throws XDBCException {
		return host;
	}

	/**
	 * Returns the port number used for this connection.
	 */
	public int getPort() throws XDBCException {
		return port;
	}

	/**
	 * Returns the locale used for this connection.
	 */
	public Locale getLocale() throws XDBCException {
		return locale;
	}

	/**
	 * Sets the locale that will be used for this connection.
	 */
	public void setLocale(Locale locale) throws XDBCException {
		this.locale = locale;
	}

	/**
	 * Returns the time zone used for this connection.
	 */
	public TimeZone getTimeZone() throws XDBCException {
		return timeZone;
	}

	/**
	 * Sets the time zone that will be used for this connection.
	 */
	public void setTimeZone(TimeZone timeZone) throws XDBCException {
		this.timeZone = timeZone;
	}

	/**
	 * Returns the transaction isolation level.
	 */
	public int getTransactionIsolation() throws XDBCException {
		return isolation;
	}

	/**
	 * Sets the transaction isolation level.
	 */
	public void setTransactionIsolation(int level) throws XDBCException {
		isolation = level;
	}

	/**
	 * Returns true if this connection is in read only mode.
	 */
	public boolean isReadOnly() throws XDBCException {
		return readOnly;
	}

	/**
	 * Sets the read only mode for the connection.
	 */
	public void setReadOnly(boolean readOnly) throws XDBCException {
		this.readOnly = readOnly;
	}

	/**
	 * Returns the first warning reported by calls on this connection.
	 */
	public XDBCWarning getWarnings() throws XDBCException {
		return warnings;
	}

	/**
	 * Clears all warnings reported for this connection object.
	 */
	public void clearWarnings() throws XDBCException {
		warnings = null;
	}

	/**
	 * Returns true if the connection has been closed.
	 */
	public boolean isClosed() throws XDBCException {
		return closed;
	}

}
