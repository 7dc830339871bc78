package com.teldavel.xdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.GregorianCalendar;

/**
 * Each nested interface wraps one item type. Inside this file the nested names Boolean, Integer,
 * Double, Float and String hide the java.lang classes, which is why signatures spell out
 * java.lang.
 */
public interface XDBCSchemaTypes {

	/**
	 * AnyURI Schema Datatype.
	 *
	 */
	public interface AnyURI {
		public java.lang.String asString();
	}

	/**
	 * Base64Binary Schema Datatype.
	 *
	 */
	public interface Base64Binary {
		public byte[] as_byte_array();
		public java.lang.String asString();
		public byte[] asBinaryData();
	}

	/**
	 * Boolean Schema Datatype.
	 *
	 */
	public interface Boolean {
		public java.lang.Boolean asBoolean();
		/**
		 * A name with an underscore returns the primitive, and its pair without the underscore
		 * returns the wrapper object. The same holds for as_int, as_double and as_float.
		 */
		public boolean as_boolean();
	}

	/**
	 * Date Schema Datatype.
	 *
	 */
	public interface Date {
		/**
		 * Date, DateTime and Time all return java.util.Date. The type code, not the Java class,
		 * distinguishes them.
		 */
		public java.util.Date asDate();
	}

	/**
	 * DateTime Schema Datatype.
	 *
	 */
	public interface DateTime {
		public java.util.Date asDate();
	}

	/**
	 * Decimal Schema Datatype.
	 *
	 */
	public interface Decimal {
		public BigDecimal asBigDecimal();
	}

	/**
	 * Integer Schema Datatype.
	 *
	 */
	public interface Integer {
		public BigInteger asBigInteger();
		public java.lang.Integer asInteger();
		public int as_int();
	}

	/**
	 * Double Schema Datatype.
	 *
	 */
	public interface Double {
		public java.lang.Double asDouble();
		public double as_double();
	}

	/**
	 * Duration Schema Datatype.
	 *
	 */
	public interface Duration {
		public java.lang.String asString();
		public XDBCDuration asDuration();
	}

	/**
	 * DayTimeDuration Schema Datatype.
	 *
	 */
	public interface DayTimeDuration {
		public java.lang.String asString();
		public XDBCDuration asDuration();
	}

	/**
	 * YearMonthDuration Schema Datatype.
	 *
	 */
	public interface YearMonthDuration {
		public java.lang.String asString();
		public XDBCDuration asDuration();
	}

	/**
	 * Float Schema Datatype.
	 *
	 */
	public interface Float {
		public java.lang.Float asFloat();
		public float as_float();
	}

	/**
	 * GDay Schema Datatype.
	 *
	 */
	public interface GDay {
		/**
		 * All five G types return GregorianCalendar. Only the type code says which calendar fields
		 * carry the value.
		 */
		public GregorianCalendar asGregorianCalendar();
	}

	/**
	 * GMonth Schema Datatype.
	 *
	 */
	public interface GMonth {
		public GregorianCalendar asGregorianCalendar();
	}

	/**
	 * GMonthDay Schema Datatype.
	 *
	 */
	public interface GMonthDay {
		public GregorianCalendar asGregorianCalendar();
	}

	/**
	 * GYear Schema Datatype.
	 *
	 */
	public interface GYear {
		public GregorianCalendar asGregorianCalendar();
	}

	/**
	 * GYearMonth Schema Datatype.
	 *
	 */
	public interface GYearMonth {
		public GregorianCalendar asGregorianCalendar();
	}

	/**
	 * HexBinary Schema Datatype.
	 *
	 */
	public interface HexBinary {
		public byte[] as_byte_array();
		public java.lang.String asString();
		public byte[] asBinaryData();
	}

	/**
	 * Node Schema Datatype.
	 *
	 */
	public interface Node {
		public org.w3c.dom.Node asNode();
		public java.lang.String asString();
	}

	/**
	 * QName Schema Datatype.
	 *
	 */
	public interface QName {
		public java.lang.String asString();
	}

	/**
	 * String Schema Datatype.
	 *
	 */
	public interface String {
		public java.lang.String asString();
	}

	/**
	 * Time Schema Datatype.
	 *
	 */
	public interface Time {
		public java.util.Date asDate();
	}

	/**
	 * Binary Schema Datatype.
	 *
	 */
	public interface Binary {
		public byte[] as_byte_array();
		public InputStream asInputStream();
		public byte[] asBinaryData();
	}

	/**
	 * Text Schema Datatype.
	 *
	 */
	public interface Text {
		public java.lang.String asString();
		public InputStream asInputStream();
	}

}
