/*
 * Wraps one result item as its type code plus the raw bytes the server sent. Each method converts
 * on demand: it decodes the bytes as UTF-8 text and parses them into the requested Java form on
 * every call, with no caching. The class implements every schema-type interface, so the result
 * sequence can hand out the same object from any typed getter once the type code matches. Dates
 * use the time zone and locale taken from the connection when the item was read, so later changes
 * on the connection leave existing items alone.
 */
package com.teldavel.xdmp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import com.teldavel.xdbc.XDBCDuration;
import com.teldavel.xdbc.XDBCResultSequence;
import com.teldavel.xdbc.XDBCRuntimeException;
import com.teldavel.xdbc.XDBCSchemaTypes;

/**
 * An item of a result sequence: its type code and value, converted on demand to each schema
 * type's Java form.
 * 
 */
public class XDMPItem implements XDBCSchemaTypes.AnyURI, XDBCSchemaTypes.Base64Binary,
	XDBCSchemaTypes.Boolean, XDBCSchemaTypes.Date, XDBCSchemaTypes.DateTime,
	XDBCSchemaTypes.Decimal, XDBCSchemaTypes.Integer, XDBCSchemaTypes.Double,
	XDBCSchemaTypes.Duration, XDBCSchemaTypes.DayTimeDuration, XDBCSchemaTypes.YearMonthDuration,
	XDBCSchemaTypes.Float, XDBCSchemaTypes.GDay, XDBCSchemaTypes.GMonth, XDBCSchemaTypes.GMonthDay,
	XDBCSchemaTypes.GYear, XDBCSchemaTypes.GYearMonth, XDBCSchemaTypes.HexBinary,
	XDBCSchemaTypes.Node, XDBCSchemaTypes.QName, XDBCSchemaTypes.String, XDBCSchemaTypes.Time,
	XDBCSchemaTypes.Binary, XDBCSchemaTypes.Text {
	// Type code, one of the XDBCResultSequence.XDBC_* constants.
	final int type;
	// The item's UTF-8 text, or raw bytes for XDBC_Binary.
	final byte[] bytes;
	// Connection settings for dates and calendars.
	private final TimeZone timeZone;
	private final Locale locale;

	/**
	 * Creates an item of the given type code and value.
	 */
	public XDMPItem(int type, byte[] bytes, TimeZone timeZone, Locale locale) {
		this.type = type;
		this.bytes = bytes;
		this.timeZone = timeZone;
		this.locale = locale;
	}

	/**
	 * Parses an xs:double's text, where INF stands for infinity.
	 */
	static double parseDouble(java.lang.String s) {
		// The replace turns INF and -INF into Infinity and -Infinity, which parseDouble accepts;
		// malformed text throws NumberFormatException.
		return java.lang.Double.parseDouble(s.replace("INF", "Infinity"));
	}

	/**
	 * Parses an xs:float's text, where INF stands for infinity.
	 */
	static float parseFloat(java.lang.String s) {
		return java.lang.Float.parseFloat(s.replace("INF", "Infinity"));
	}

	/**
	 * Returns the item's text.
	 */
	public java.lang.String toString() {
		// Decoded anew on each call; bytes that are not valid UTF-8, as a binary item may hold,
		// become replacement characters.
		return new java.lang.String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the item's text.
	 */
	public java.lang.String asString() {
		return toString();
	}

	/**
	 * Returns the decoded bytes of a base64 or hex item, else the item's bytes.
	 */
	public byte[] as_byte_array() {
		if (type == XDBCResultSequence.XDBC_Base64Binary) {
			// Uses the basic Base64 alphabet; illegal characters throw IllegalArgumentException.
			return Base64.getDecoder().decode(toString());
		}
		if (type == XDBCResultSequence.XDBC_HexBinary) {
			java.lang.String s = toString();
			// Each pair of hex digits gives one byte, e.g. 0aFF gives 10 and -1, since 0xFF is
			// cast to byte.
			byte[] b = new byte[s.length() / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte)java.lang.Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
			}
			return b;
		}
		// Other types get the stored array itself, so writing to it changes the item.
		return bytes;
	}

	/**
	 * Returns the decoded bytes of a base64 or hex item, else the item's bytes.
	 */
	public byte[] asBinaryData() {
		return as_byte_array();
	}

	/**
	 * Returns the item's bytes as a stream.
	 */
	public InputStream asInputStream() {
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Returns the item as a Boolean.
	 */
	public java.lang.Boolean asBoolean() {
		return as_boolean();
	}

	/**
	 * Returns true for the text true or 1.
	 */
	public boolean as_boolean() {
		java.lang.String s = toString();
		// Only the exact texts true and 1 give true; anything else, including TRUE or added
		// whitespace, gives false without an error.
		return s.equals("true") || s.equals("1");
	}

	// Returns the item as a calendar in the locale, and the time zone when the item has none, of
	// the connection.
	private GregorianCalendar calendar() {
		try {
			XMLGregorianCalendar value = DatatypeFactory.newInstance().newXMLGregorianCalendar(toString());
			boolean zoned = value.getTimezone() != DatatypeConstants.FIELD_UNDEFINED;
			// A null zone lets toGregorianCalendar keep the item's own offset, so 10:00:00+02:00
			// stays at +02:00, while a bare 10:00:00 gets the connection's zone instead of the JVM
			// default.
			return value.toGregorianCalendar(zoned ? null : timeZone, locale, null);
		}
		catch (DatatypeConfigurationException e) {
			throw new XDBCRuntimeException("No DatatypeFactory available.", e);
		}
	}

	/**
	 * Returns a date, dateTime or time item as a Date.
	 */
	public java.util.Date asDate() {
		// Text that is no date form makes the parse throw IllegalArgumentException, which get_Date
		// in the result sequence turns into XDBCException.
		return calendar().getTime();
	}

	/**
	 * Returns a gDay, gMonth, gMonthDay, gYear or gYearMonth item as a GregorianCalendar.
	 */
	public GregorianCalendar asGregorianCalendar() {
		return calendar();
	}

	/**
	 * Returns the item as a BigDecimal.
	 */
	public BigDecimal asBigDecimal() {
		return new BigDecimal(toString());
	}

	/**
	 * Returns the item as a BigInteger.
	 */
	public BigInteger asBigInteger() {
		return new BigInteger(toString());
	}

	/**
	 * Returns the item as an Integer.
	 */
	public java.lang.Integer asInteger() {
		return as_int();
	}

	/**
	 * Returns the item as an int.
	 */
	public int as_int() {
		// Values outside the int range, or with a decimal point, throw NumberFormatException;
		// asBigInteger accepts any size.
		return java.lang.Integer.parseInt(toString());
	}

	/**
	 * Returns the item as a Double.
	 */
	public java.lang.Double asDouble() {
		return as_double();
	}

	/**
	 * Returns the item as a double.
	 */
	public double as_double() {
		return parseDouble(toString());
	}

	/**
	 * Returns the item as a Float.
	 */
	public java.lang.Float asFloat() {
		return as_float();
	}

	/**
	 * Returns the item as a float.
	 */
	public float as_float() {
		return parseFloat(toString());
	}

	/**
	 * Returns the item as an XDBCDuration.
	 */
	public XDBCDuration asDuration() {
		return new XDBCDuration(toString());
	}

	/**
	 * Returns the item's XML parsed as a DOM element.
	 */
	public org.w3c.dom.Node asNode() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Only the document element is returned, so the text must hold exactly one root
			// element; anything else fails to parse and is wrapped below.
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(toString())))
				.getDocumentElement();
		}
		catch (Exception e) {
			throw new XDBCRuntimeException("The item is not an XML node.", e);
		}
	}

}
