/*
 * Runs queries through statements on one shared connection to a server started in this JVM. It
 * checks items and their type codes, every binding setter, typed getters, batching by buffer size,
 * timeouts, error details and warnings. The connection's zone is fixed to GMT+02:00 so that Date
 * bindings format the same on every machine. Most checks compare each item's text and type code,
 * which the read helper gathers in order.
 */
package com.teldavel.xdmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.teldavel.xdbc.XDBCConnection;
import com.teldavel.xdbc.XDBCConnectionFactory;
import com.teldavel.xdbc.XDBCDatabaseMetaData;
import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCRuntimeException;
import com.teldavel.xdbc.XDBCStatement;
import com.teldavel.xdbc.XDBCXName;
import com.teldavel.xdbc.XDBCXQueryException;
import com.teldavel.xdbc.XDBCXQueryRuntimeException;

import server.TeldaVelServer;

/** Tests of queries and their results on the stand-in server, started in this JVM. */
public class XDMPStatementTest {
	private static XDBCConnection connection;

	/** Starts the stand-in server and connects to it. */
	@BeforeClass
	public static void connect() throws Exception {
		int port = new TeldaVelServer(0).getPort();
		connection = XDBCConnectionFactory.newInstance().newXDBCConnection("localhost", port);
		// Date setters format in this zone, so Date(0) is bound as 02:00 local time with a +02:00
		// offset.
		connection.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
	}

	/** Closes the connection. */
	@AfterClass
	public static void disconnect() throws Exception {
		connection.close();
	}

	// Reads all items as type code and text.
	private static List<String> read(XDBCResultSequence items) throws XDBCException {
		List<String> read = new ArrayList<String>();
		while (items.hasNext()) {
			// Each entry is the item's text, a space and its numeric type code, e.g. "1 6" for the
			// integer 1; getItemType then describes the item that next just returned.
			read.add(items.next() + " " + items.getItemType());
		}
		return read;
	}

	/**
	 * Varargs shorthand for the expected lists.
	 */
	private static List<String> list(String... items) {
		return java.util.Arrays.asList(items);
	}

	/** Items of several types come in order with their type codes. */
	@Test
	public void readsItemsOfSeveralTypesInOrder() throws Exception {
		XDBCResultSequence items = connection.createStatement().executeQuery(
			"(1, 'a', 2.5, <e a='1'>x</e>, text {'t'}, xs:date('2026-12-14'), true())");
		// Before the first next, both the current type and the next type report the first item, an
		// integer.
		assertEquals(XDBCResultSequence.XDBC_Integer, items.getItemType());
		assertEquals(XDBCResultSequence.XDBC_Integer, items.getNextType());
		// Type codes seen here: 6 integer, 20 string, 5 decimal, 18 element, 22 text node, 3 date,
		// 2 boolean.
		assertEquals(list("1 6", "a 20", "2.5 5", "<e a=\"1\">x</e> 18", "t 22", "2026-12-14 3", "true 2"),
			read(items));
		// -1 means no item follows, and calling next past the end then throws.
		assertEquals(-1, items.getNextType());
		try {
			items.next();
			fail("past the end");
		}
		catch (XDBCException e) {
			// expected
		}
	}

	/** Each setter binds its value with its type; a name bound again is replaced. */
	@Test
	public void bindsEverySetter() throws Exception {
		XDBCStatement statement = connection.createStatement();
		// Months are zero-based, so 11 is December; the g* setters give ---14, --12, --12-14, 2026
		// and 2026-12.
		GregorianCalendar day = new GregorianCalendar(2026, 11, 14);
		Date epoch = new Date(0);
		// n names each binding v0, v1 and so on in call order. It ends at 31, and the final call
		// rebinds v30 rather than adding a name.
		int n = 0;
		statement.setAnyURI(new XDBCXName("v" + n++), "urn:a");
		statement.setBase64Binary(new XDBCXName("v" + n++), "AQI=");
		statement.setBoolean(new XDBCXName("v" + n++), true);
		statement.setDateTime(new XDBCXName("v" + n++), epoch);
		statement.setDateTime(new XDBCXName("v" + n++), "2026-12-14T10:00:00Z");
		statement.setDecimal(new XDBCXName("v" + n++), new BigDecimal("1E+3"));
		statement.setDecimal(new XDBCXName("v" + n++), "0.5");
		statement.setInteger(new XDBCXName("v" + n++), new BigInteger("12345678901234567890"));
		statement.setInteger(new XDBCXName("v" + n++), 7);
		statement.setInteger(new XDBCXName("v" + n++), 8L);
		statement.setDouble(new XDBCXName("v" + n++), 1.5);
		statement.setDuration(new XDBCXName("v" + n++), new XDBCDuration("P1Y2DT3H"));
		statement.setDayTimeDuration(new XDBCXName("v" + n++), new XDBCDuration("PT1H"));
		statement.setYearMonthDuration(new XDBCXName("v" + n++), new XDBCDuration("P2M"));
		statement.setFloat(new XDBCXName("v" + n++), 2.5f);
		statement.setGDay(new XDBCXName("v" + n++), day);
		statement.setGMonth(new XDBCXName("v" + n++), day);
		statement.setGMonthDay(new XDBCXName("v" + n++), day);
		statement.setGYear(new XDBCXName("v" + n++), day);
		statement.setGYearMonth(new XDBCXName("v" + n++), day);
		statement.setHexBinary(new XDBCXName("v" + n++), "0AFF");
		statement.setQName(new XDBCXName("v" + n++), "local");
		// v22 is bound in namespace urn:ns and its QName value is in urn:q. The query reads back
		// the value's namespace, giving "urn:q" with code 0.
		statement.setQName(new XDBCXName("urn:ns", "v" + n++), new XDBCXName("urn:q", "name"));
		statement.setString(new XDBCXName("v" + n++), "text");
		statement.setDate(new XDBCXName("v" + n++), epoch);
		statement.setDate(new XDBCXName("v" + n++), "2026-12-14");
		statement.setTime(new XDBCXName("v" + n++), epoch);
		statement.setTime(new XDBCXName("v" + n++), "10:00:00");
		statement.setUntypedAtomic(new XDBCXName("v" + n++), "raw");
		// v29 is the empty sequence, so the 31 bindings yield 30 items and nothing appears between
		// "raw" and "again".
		statement.setNull(new XDBCXName("v" + n++));
		statement.setString(new XDBCXName("v" + n++), "replaced");
		// n - 1 is 30, so "again" replaces "replaced" and only one item comes back for v30.
		statement.setString(new XDBCXName("v" + (n - 1)), "again");
		// v22 is in a namespace and its value is read back by its namespace.
		StringBuilder query = new StringBuilder("declare namespace ns = 'urn:ns';");
		StringBuilder values = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			// Every binding is declared external; only v22 needs the ns prefix.
			String name = i == 22 ? "ns:v22" : "v" + i;
			query.append("declare variable $" + name + " external;");
			values.append(i == 0 ? "" : ", ").append(i == 22 ? "namespace-uri-from-QName($ns:v22)" : "$" + name);
		}
		query.append(values).append(")");
		// Values come back canonical. The epoch dateTime, bound as 02:00:00.000+02:00, returns
		// without milliseconds, BigDecimal 1E+3 returns as 1000, and the epoch time returns as
		// 02:00:00+02:00 with code 21.
		assertEquals(list("urn:a 0", "AQI= 1", "true 2", "1970-01-01T02:00:00+02:00 4",
			"2026-12-14T10:00:00Z 4", "1000 5", "0.5 5", "12345678901234567890 6", "7 6", "8 6",
			"1.5 7", "P1Y2DT3H 8", "PT1H 9", "P2M 10", "2.5 11", "---14 12", "--12 13", "--12-14 14",
			"2026 15", "2026-12 16", "0AFF 17", "local 19", "urn:q 0", "text 20", "1970-01-01+02:00 3",
			"2026-12-14 3", "02:00:00+02:00 21", "10:00:00 21", "raw 20", "again 20"),
			read(statement.executeQuery(query.toString())));
		// With the bindings gone, the same query fails because its external variables have no
		// value.
		statement.clearVariables();
		try {
			statement.executeQuery(query.toString());
			fail("variables still bound");
		}
		catch (XDBCXQueryException e) {
			assertEquals("XPDY0002", e.getCode());
		}
	}

	/** Typed getters and get_ methods convert the current item. */
	@Test
	public void readsItemsAsSchemaTypesAndJavaValues() throws Exception {
		XDBCResultSequence items = connection.createStatement().executeQuery("(42, 2.5, 1.5e0, xs:float('INF'),"
			+ " false(), xs:dateTime('2026-12-14T10:00:00Z'), xs:gYearMonth('2026-12'), xs:hexBinary('0aff'),"
			+ " xs:base64Binary('AQI='), <a>x</a>, 'line', xs:dayTimeDuration('-PT1M'))");
		items.next();
		// The typed getter checks the item's type, while the get_ methods convert the item.
		assertEquals(42, items.getInteger().as_int());
		assertEquals(BigInteger.valueOf(42), items.getInteger().asBigInteger());
		assertEquals(42L, items.get_long());
		// Asking an integer for a string throws the unchecked XDBCRuntimeException, while the
		// failed get_int below throws a checked XDBCException.
		try {
			items.getString();
			fail("an integer read as a string");
		}
		catch (XDBCRuntimeException e) {
			// expected
		}
		items.next();
		assertEquals(new BigDecimal("2.5"), items.getDecimal().asBigDecimal());
		assertEquals(new BigDecimal("2.5"), items.get_Decimal());
		try {
			items.get_int();
			fail("2.5 read as an int");
		}
		catch (XDBCException e) {
			// expected
		}
		items.next();
		assertEquals(1.5, items.getDouble().as_double(), 0);
		items.next();
		// xs:float('INF') converts to positive infinity.
		assertEquals(Float.POSITIVE_INFINITY, items.get_float(), 0);
		items.next();
		assertEquals(false, items.getBoolean().as_boolean());
		assertEquals(false, items.get_boolean());
		items.next();
		// 1797242400000 ms is 2026-12-14T10:00:00Z: 20801 days after the epoch times 86400000,
		// plus 36000000 for the ten hours.
		assertEquals(1797242400000L, items.getDateTime().asDate().getTime());
		assertEquals(1797242400000L, items.get_Date().getTime());
		items.next();
		GregorianCalendar month = items.getGYearMonth().asGregorianCalendar();
		assertEquals(2026, month.get(GregorianCalendar.YEAR));
		// Calendar months are zero-based, so DECEMBER is 11.
		assertEquals(GregorianCalendar.DECEMBER, month.get(GregorianCalendar.MONTH));
		items.next();
		assertArrayEquals(new byte[] {0x0a, (byte)0xff}, items.getHexBinary().as_byte_array());
		items.next();
		// AQI= is the base64 form of the bytes 1 and 2.
		assertArrayEquals(new byte[] {1, 2}, items.getBase64Binary().asBinaryData());
		items.next();
		assertEquals("x", items.getNode().asNode().getTextContent());
		// nextReader moves on to the next item, 'line', and reads it. getInputStream then reads
		// that same current item again from its first byte.
		assertEquals("line", items.nextReader().readLine());
		assertEquals('l', items.getInputStream().read());
		try {
			// The string 'line' is not a boolean, so the conversion fails.
			items.get_boolean();
			fail("'line' read as a boolean");
		}
		catch (XDBCException e) {
			// expected
		}
		items.next();
		assertTrue(items.getDayTimeDuration().asDuration().equals(new XDBCDuration("-PT1M")));
	}

	/** Items come in batches; cancel and close release the server's cursor. */
	@Test
	public void fetchesBatchesOfTheBufferSizeAndReleasesCursors() throws Exception {
		XDBCStatement statement = connection.createStatement();
		XDBCDatabaseMetaData meta = connection.getMetaData();
		// The server reports its open cursors as the statement count, and the test works relative
		// to it.
		int before = meta.getStatementCount();
		// Three items per fetch: seven items come in batches of 3, 3 and 1. The last batch says
		// none follow, so the server drops the cursor and the count returns to its earlier value.
		statement.setBufferSize(3);
		assertEquals(list("1 6", "2 6", "3 6", "4 6", "5 6", "6 6", "7 6"), read(statement.executeQuery("1 to 7")));
		assertEquals(before, meta.getStatementCount());
		XDBCResultSequence items = statement.executeQuery("1 to 7");
		items.next();
		items.next();
		items.next();
		// Four reads needed a second batch (items 4 to 6), which still reported more, so one
		// cursor stays open.
		items.next();
		assertEquals(before + 1, meta.getStatementCount());
		// Cancel closes the sequence the caller still holds and releases its cursor.
		statement.cancel();
		assertTrue(items.isClosed());
		assertEquals(before, meta.getStatementCount());
		// A fresh execution leaves a cursor open again, and close then releases it through cancel.
		statement.executeQuery("1 to 7");
		assertEquals(before + 1, meta.getStatementCount());
		statement.close();
		assertEquals(before, meta.getStatementCount());
	}

	/** A query past its timeout fails. */
	@Test
	public void queryPastItsTimeoutFails() throws Exception {
		XDBCStatement statement = connection.createStatement();
		// A one-second limit for the whole query.
		statement.setQueryTimeout(1);
		statement.setInteger(new XDBCXName("n"), 100000000);
		long start = System.currentTimeMillis();
		try {
			// No number mod 7 equals 9, so the filter keeps nothing yet must scan all 100000000
			// numbers, long enough to pass the limit.
			statement.executeQuery("declare variable $n external; count((1 to $n)[. mod 7 = 9])");
			fail("no timeout");
		}
		catch (XDBCXQueryException e) {
			// The timeout's code is TimeoutException rather than an XQuery error code.
			assertEquals("TimeoutException", e.getCode());
		}
		// The query is stopped near its limit instead of running the scan to the end.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	/** Server errors carry their code, data and line, also through iterator(). */
	@Test
	public void serverErrorsCarryCodeDataAndLine() throws Exception {
		XDBCStatement statement = connection.createStatement();
		try {
			// A syntax error fails at compile time, inside executeQuery itself.
			statement.executeQuery("1 +");
			fail("no syntax error");
		}
		catch (XDBCXQueryException e) {
			assertEquals("XPST0003", e.getCode());
			assertTrue(e.toString(), e.toString().endsWith("\non line 1"));
		}
		// One item per fetch: the first batch holds only item 1, so the error is raised by a later
		// fetch and not by executeQuery.
		statement.setBufferSize(1);
		Iterator items = statement.executeQuery("(1, 2,\nerror(QName('urn:e', 'e:FAIL'), 'failed', ('a', 2)))").iterator();
		assertEquals("1", items.next().toString());
		try {
			// hasNext fetches, and through the Iterator the error arrives as the unchecked
			// XDBCXQueryRuntimeException.
			items.hasNext();
			fail("no error");
		}
		catch (XDBCXQueryRuntimeException e) {
			assertEquals("FAIL", e.getCode());
			assertArrayEquals(new String[] {"a", "2"}, e.getData());
			assertEquals(2, e.getStack()[0].getLine());
		}
		// The failed cursor is gone from the server, so closing asks nothing of it.
		statement.close();
	}

	/** Warnings of each execution chain on the statement. */
	@Test
	public void warningsChainOnTheStatement() throws Exception {
		XDBCStatement statement = connection.createStatement();
		// The unknown saxon:xyz option makes the compiler issue a warning that names it.
		String query = "declare namespace saxon = 'http://saxon.sf.net/'; declare option saxon:xyz '1'; 1";
		XDBCResultSequence items = statement.executeQuery(query);
		// The result sequence exposes the warnings of its own execution.
		assertTrue(items.getWarnings().getMessage().contains("saxon:xyz"));
		statement.executeQuery(query);
		// clearWarnings is never called, so the second execution's warning is chained after the
		// first on the statement.
		assertTrue(statement.getWarnings().getNextWarning().getMessage().contains("saxon:xyz"));
	}

	/** A bound duration and QName come back. */
	@Test
	public void durationsAndQNamesRoundTrip() throws Exception {
		XDBCStatement statement = connection.createStatement();
		// The value is bound as a dayTimeDuration, so adding PT30.5S gives P1DT2H30.5S.
		statement.setDayTimeDuration(new XDBCXName("d"), new XDBCDuration("P1DT2H"));
		// The QName's namespace and local part survive the round trip, and local-name-from-QName
		// gives "name".
		statement.setQName(new XDBCXName("q"), new XDBCXName("urn:q", "name"));
		XDBCResultSequence items = statement.executeQuery("declare variable $d external;"
			+ " declare variable $q external; ($d + xs:dayTimeDuration('PT30.5S'), local-name-from-QName($q))");
		items.next();
		assertEquals("P1DT2H30.5S", items.getDayTimeDuration().asDuration().toString());
		items.next();
		assertEquals("name", items.get_String());
	}
}
