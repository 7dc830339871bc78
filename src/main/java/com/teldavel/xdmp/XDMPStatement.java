/*
 * Binds typed external variables and runs queries over one connection, turning each reply into a
 * result sequence. Every setter reduces its Java value to a lexical string and stores it with an
 * xs type name under the variable's namespace and local name. executeQuery then flattens the
 * bindings, the timeout, the buffer size and the connection's settings into a single EVAL request.
 * Only the newest result sequence is kept, and executeQuery, cancel and close each close it first,
 * so a statement holds at most one open cursor. The warnings field is package-visible and this
 * class only clears it, so the first warning and its chain are set by other classes of the package
 * that receive this statement.
 */
package com.teldavel.xdmp;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCWarning;
import com.teldavel.xdbc.XDBCXName;

/**
 * Query execution with external variable bindings on a TeldaVel Server connection.
 * 
 */
public class XDMPStatement implements XDBCStatement {
	/**
	 * Shared by every statement made on it. executeQuery holds its monitor from sending the
	 * request until the result sequence is built, so that exchange does not interleave with
	 * another caller that also locks the connection.
	 */
	private final XDMPConnection connection;
	// Bindings by (namespace, local name): each an xs type and a lexical value, both null for
	// the empty sequence.
	private final Map<List<String>, String[]> variables = new LinkedHashMap<List<String>, String[]>();
	/**
	 * Items asked for per fetch. It is read only when a query runs, where it is sent in the
	 * request and handed to the new result sequence, so changing it affects the next executeQuery
	 * and not a sequence already open.
	 */
	private int bufferSize = 100;
	/**
	 * Seconds, sent with each request; like the buffer size it is read only at executeQuery.
	 */
	private int timeout = 0;
	/**
	 * Set by close and reported by isClosed.
	 */
	private boolean closed = false;
	// The result sequence of the last execution.
	private XDMPResultSequence current = null;
	// First warning of the executions and fetches.
	XDBCWarning warnings = null;

	/**
	 * Creates a statement on the given connection.
	 */
	public XDMPStatement(XDMPConnection connection) {
		this.connection = connection;
	}

	/**
	 * Executes a query and returns the sequence of its items.
	 */
	public XDBCResultSequence executeQuery(String query) throws XDBCException {
		// Closing the previous sequence first releases its cursor, so running a statement again
		// does not leave one cursor open per execution.
		if (current != null) {
			current.close();
		}
		// Request fields go in the order the server reads them: operation, query text, binding
		// count, four strings per binding (namespace, local name, type, value), timeout, buffer
		// size, then the connection's settings. With two bindings that is 3 + 8 + 2 fields before
		// the settings, and adding or reordering any field shifts everything the server reads
		// after it.
		List<Object> fields = new ArrayList<Object>();
		fields.add(XDMPConnection.EVAL);
		fields.add(query);
		// This is the number of bindings, not of fields; each binding then follows as four fields.
		fields.add(variables.size());
		for (Map.Entry<List<String>, String[]> v : variables.entrySet()) {
			// The key is the two-element [namespace, local name] list. A name made from a local
			// name alone may carry a null namespace, which then goes out as a null string.
			fields.addAll(v.getKey());
			// Type comes before value. setNull stores both as null, which stands for the empty
			// sequence, so such a binding yields no item.
			fields.addAll(Arrays.asList(v.getValue()));
		}
		fields.add(timeout);
		fields.add(bufferSize);
		// The settings are appended last, so their layout never shifts the binding fields.
		fields.addAll(Arrays.asList(connection.settings()));
		synchronized (connection) {
			try {
				// The first int of the reply is the cursor id the server assigned. The result
				// sequence takes it, together with this statement and the buffer size, to fetch
				// the remaining items.
				int cursor = connection.send(this, fields.toArray()).readInt();
				current = new XDMPResultSequence(this, connection, cursor, bufferSize);
			}
			catch (IOException e) {
				// When sending fails, current still points at the earlier, already closed sequence
				// and nothing is returned.
				throw new XDBCException("Communication with the server failed.", e);
			}
		}
		// The caller gets the same object kept in current, so a later executeQuery, cancel or
		// close on this statement also closes the caller's sequence.
		return current;
	}

	/**
	 * Cancels the query execution, closing its result sequence.
	 */
	public void cancel() throws XDBCException {
		// Cancelling is only a close of the current sequence. current is not reset, so a later
		// cancel or close calls close on the same sequence again.
		if (current != null) {
			current.close();
		}
	}

	/**
	 * Closes the statement.
	 */
	public void close() throws XDBCException {
		// Cancel runs first so the cursor is released before the statement is marked closed.
		cancel();
		closed = true;
	}

	/**
	 * Returns the Connection that contains this query execution.
	 */
	public XDBCConnection getConnection() throws XDBCException {
		return connection;
	}

	/**
	 * Returns the concurrency of this query.
	 */
	public int getResultSequenceConcurrency() throws XDBCException {
		// Result sequences are always read-only here; no other concurrency is offered.
		return XDBCResultSequence.XDBC_CONCUR_READ_ONLY;
	}

	/**
	 * Returns the first warning reported by calls on this query execution.
	 */
	public XDBCWarning getWarnings() throws XDBCException {
		// Only the head is returned; later warnings hang off it through its next-warning chain.
		return warnings;
	}

	/**
	 * Clears all warnings reported for this query execution object.
	 */
	public void clearWarnings() throws XDBCException {
		warnings = null;
	}

	/**
	 * Returns true if the query has been closed.
	 */
	public boolean isClosed() throws XDBCException {
		return closed;
	}

	/**
	 * Sets the number of results that will be retrieved at one time.
	 */
	public void setBufferSize(int bufferSize) {
		// Takes effect at the next executeQuery, which sends the value and passes it to the new
		// sequence.
		this.bufferSize = bufferSize;
	}

	/**
	 * Gets the current buffer size.
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Sets the maximum time in seconds a query may run, 0 for no limit.
	 */
	public void setQueryTimeout(int seconds) throws XDBCException {
		// Read at the next executeQuery; 0 sends no limit.
		timeout = seconds;
	}

	/**
	 * Gets the current query timeout limit in seconds.
	 */
	public int getQueryTimeout() throws XDBCException {
		return timeout;
	}

	/**
	 * Clear any variable bindings.
	 */
	public void clearVariables() throws XDBCException {
		// Removes every binding, including those made by setNull. A query that still declares
		// those variables external then fails with XPDY0002, as the binding test checks.
		variables.clear();
	}

	// Binds a variable to a value of an xs type, replacing an earlier binding of the name.
	private void set(XDBCXName name, String type, String value) {
		// Keys compare as lists, so two XDBCXName objects with equal parts map to one binding. A
		// LinkedHashMap keeps the first insertion position when a key is put again, so binding v30
		// to "replaced" and then to "again" sends one binding, in its original place, with the
		// last value. Values arrive already lexical: setDecimal turns BigDecimal 1E+3 into 1000
		// with toPlainString, because xs:decimal has no exponent form.
		variables.put(Arrays.asList(name.getNamespace(), name.getLocalName()), new String[] {type, value});
	}

	// Formats a date in the given time zone.
	private static String format(String pattern, Date value, TimeZone zone) {
		// A new SimpleDateFormat is made per call, since instances keep mutable state and are not
		// thread-safe.
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(zone);
		return f.format(value);
	}

	// Formats a date in the connection's time zone.
	private String format(String pattern, Date value) throws XDBCException {
		// Used by the Date setters for xs:dateTime, xs:date and xs:time. With the connection zone
		// GMT+02:00, Date(0) becomes 1970-01-01T02:00:00.000+02:00. XXX prints the offset as
		// +02:00, or as Z for a zero offset.
		return format(pattern, value, connection.getTimeZone());
	}

	// Formats a calendar in its own time zone.
	private static String format(String pattern, GregorianCalendar value) {
		// Used by the g* setters, which take the calendar's own zone and not the connection's.
		// GregorianCalendar(2026, 11, 14) has zero-based month 11, so it prints as --12 for
		// gMonth, ---14 for gDay and 2026-12 for gYearMonth.
		return format(pattern, value.getTime(), value.getTimeZone());
	}

	/**
	 * Binds an external variable to the empty sequence.
	 */
	public void setNull(XDBCXName name) throws XDBCException {
		set(name, null, null);
	}

	/**
	 * Sets an external variable with an xs:anyURI value
	 */
	public void setAnyURI(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:anyURI", value);
	}

	/**
	 * Sets an external variable with an xs:base64Binary value
	 */
	public void setBase64Binary(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:base64Binary", value);
	}

	/**
	 * Sets an external variable with an xs:boolean value
	 */
	public void setBoolean(XDBCXName name, boolean b) throws XDBCException {
		set(name, "xs:boolean", String.valueOf(b));
	}

	/**
	 * Sets an external variable with an xs:dateTime value
	 */
	public void setDateTime(XDBCXName name, Date value) throws XDBCException {
		set(name, "xs:dateTime", format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", value));
	}

	/**
	 * Sets an external variable with an xs:dateTime value
	 */
	public void setDateTime(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:dateTime", value);
	}

	/**
	 * Sets an external variable with an xs:decimal value
	 */
	public void setDecimal(XDBCXName name, BigDecimal d) throws XDBCException {
		set(name, "xs:decimal", d.toPlainString());
	}

	/**
	 * Sets an external variable with an xs:decimal value
	 */
	public void setDecimal(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:decimal", value);
	}

	/**
	 * Sets an external variable with an xs:integer value
	 */
	public void setInteger(XDBCXName name, BigInteger value) throws XDBCException {
		set(name, "xs:integer", value.toString());
	}

	/**
	 * Sets an external variable with an xs:integer value
	 */
	public void setInteger(XDBCXName name, int value) throws XDBCException {
		set(name, "xs:integer", String.valueOf(value));
	}

	/**
	 * Sets an external variable with an xs:integer value
	 */
	public void setInteger(XDBCXName name, long value) throws XDBCException {
		set(name, "xs:integer", String.valueOf(value));
	}

	/**
	 * Sets an external variable with an xs:double value
	 */
	public void setDouble(XDBCXName name, double value) throws XDBCException {
		set(name, "xs:double", String.valueOf(value));
	}

	/**
	 * Sets an external variable with an xs:duration value
	 */
	public void setDuration(XDBCXName name, XDBCDuration value) throws XDBCException {
		set(name, "xs:duration", value.toString());
	}

	/**
	 * Sets an external variable with an xs:dayTimeDuration value
	 */
	public void setDayTimeDuration(XDBCXName name, XDBCDuration value) throws XDBCException {
		set(name, "xs:dayTimeDuration", value.toString());
	}

	/**
	 * Sets an external variable with an xs:yearMonthDuration value
	 */
	public void setYearMonthDuration(XDBCXName name, XDBCDuration value) throws XDBCException {
		set(name, "xs:yearMonthDuration", value.toString());
	}

	/**
	 * Sets an external variable with an xs:float value
	 */
	public void setFloat(XDBCXName name, float value) throws XDBCException {
		set(name, "xs:float", String.valueOf(value));
	}

	/**
	 * Sets an external variable with an xs:gDay value
	 */
	public void setGDay(XDBCXName name, GregorianCalendar value) throws XDBCException {
		set(name, "xs:gDay", format("---dd", value));
	}

	/**
	 * Sets an external variable with an xs:gMonth value
	 */
	public void setGMonth(XDBCXName name, GregorianCalendar value) throws XDBCException {
		set(name, "xs:gMonth", format("--MM", value));
	}

	/**
	 * Sets an external variable with an xs:gMonthDay value
	 */
	public void setGMonthDay(XDBCXName name, GregorianCalendar value) throws XDBCException {
		set(name, "xs:gMonthDay", format("--MM-dd", value));
	}

	/**
	 * Sets an external variable with an xs:gYear value
	 */
	public void setGYear(XDBCXName name, GregorianCalendar value) throws XDBCException {
		set(name, "xs:gYear", format("yyyy", value));
	}

	/**
	 * Sets an external variable with an xs:gYearMonth value
	 */
	public void setGYearMonth(XDBCXName name, GregorianCalendar value) throws XDBCException {
		set(name, "xs:gYearMonth", format("yyyy-MM", value));
	}

	/**
	 * Sets an external variable with an xs:hexBinary value
	 */
	public void setHexBinary(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:hexBinary", value);
	}

	/**
	 * Sets an external variable with an xs:QName value, a local name in no namespace
	 */
	public void setQName(XDBCXName name, String value) throws XDBCException {
		// The string becomes the local part through the one-argument XDBCXName constructor; the
		// binding test reads it back as "local".
		setQName(name, new XDBCXName(value));
	}

	/**
	 * Sets an external variable with an xs:QName value
	 */
	public void setQName(XDBCXName name, XDBCXName value) throws XDBCException {
		// The value is written as an EQName, Q{namespace}local, so the namespace travels without
		// needing a prefix. ("urn:q", "name") becomes Q{urn:q}name, and a null namespace becomes
		// Q{}name.
		String ns = value.getNamespace();
		set(name, "xs:QName", "Q{" + (ns == null ? "" : ns) + "}" + value.getLocalName());
	}

	/**
	 * Sets an external variable with an xs:string value
	 */
	public void setString(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:string", value);
	}

	/**
	 * Sets an external variable with an xs:date value
	 */
	public void setDate(XDBCXName name, Date value) throws XDBCException {
		set(name, "xs:date", format("yyyy-MM-ddXXX", value));
	}

	/**
	 * Sets an external variable with an xs:date value
	 */
	public void setDate(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:date", value);
	}

	/**
	 * Sets an external variable with an xs:time value
	 */
	public void setTime(XDBCXName name, Date value) throws XDBCException {
		set(name, "xs:time", format("HH:mm:ss.SSSXXX", value));
	}

	/**
	 * Sets an external variable with an xs:time value
	 */
	public void setTime(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:time", value);
	}

	/**
	 * Sets an external variable with an xdt:untypedAtomic value
	 */
	public void setUntypedAtomic(XDBCXName name, String value) throws XDBCException {
		set(name, "xs:untypedAtomic", value);
	}

}
