package com.teldavel.xdbc;

import java.io.BufferedReader;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

/**
 * Interface to retrieve output sequence.
 * 
 */
public interface XDBCResultSequence {
	// Concurrency modes: a read-only result sequence
	// (XDBC_CONCUR_READ_ONLY) or an updateable one (XDBC_CONCUR_UPDATABLE).
	public final static int XDBC_CONCUR_READ_ONLY = 0x00000000;
	/**
	 * These values are what getResultSequenceConcurrency returns and what
	 * supportsResultSequenceConcurrency is asked about.
	 */
	public final static int XDBC_CONCUR_UPDATABLE = 0x00000001;

	// These constants are used by the typed get/set methods.
	// These constants refer to (default) data types
	// in TeldaVel Server.
	public final static int XDBC_AnyURI = 0x00000000;
	/**
	 * The codes run without gaps from 0x00 to 0x17, 24 in all. Each matches one typed getter below
	 * and one nested interface in XDBCSchemaTypes.
	 */
	public final static int XDBC_Base64Binary = 0x00000001;
	public final static int XDBC_Boolean = 0x00000002;
	/**
	 * Date, DateTime and Time keep separate codes, although all three surface as java.util.Date
	 * through asDate.
	 */
	public final static int XDBC_Date = 0x00000003;
	public final static int XDBC_DateTime = 0x00000004;
	public final static int XDBC_Decimal = 0x00000005;
	public final static int XDBC_Integer = 0x00000006;
	public final static int XDBC_Double = 0x00000007;
	/**
	 * The three duration codes stay distinct, although Duration, DayTimeDuration and
	 * YearMonthDuration all yield an XDBCDuration through asDuration.
	 */
	public final static int XDBC_Duration = 0x00000008;
	public final static int XDBC_DayTimeDuration = 0x00000009;
	public final static int XDBC_YearMonthDuration = 0x0000000a;
	public final static int XDBC_Float = 0x0000000b;
	/**
	 * The five G codes all surface as GregorianCalendar, so only the code tells a gDay from a
	 * gYearMonth.
	 */
	public final static int XDBC_GDay = 0x0000000c;
	public final static int XDBC_GMonth = 0x0000000d;
	public final static int XDBC_GMonthDay = 0x0000000e;
	public final static int XDBC_GYear = 0x0000000f;
	public final static int XDBC_GYearMonth = 0x00000010;
	public final static int XDBC_HexBinary = 0x00000011;
	public final static int XDBC_Node = 0x00000012;
	public final static int XDBC_QName = 0x00000013;
	/**
	 * XDBC_String and XDBC_Text (0x16) are separate types with separate wrappers. The Text wrapper
	 * also offers an InputStream.
	 */
	public final static int XDBC_String = 0x00000014;
	public final static int XDBC_Time = 0x00000015;
	public final static int XDBC_Text = 0x00000016;
	/**
	 * This is the highest code. Appending a new type after it keeps every existing code unchanged,
	 * while inserting one in the middle would renumber the types after it.
	 */
	public final static int XDBC_Binary = 0x00000017;

	/**
	 * Closes the current result sequence.
	 */
	public void close() throws XDBCException;

	/**
	 * Returns the Statement that produced this result sequence.
	 */
	public XDBCStatement getStatement() throws XDBCException;

	/**
	 * Returns the concurrency of this result sequence.
	 */
	public int getResultSequenceConcurrency() throws XDBCException;

	/**
	 * Retrieves the type of items contained in the first part of
	 * the result sequence.
	 */
	public int getItemType();

	/**
	 * Retrieves the type of the item just after the current item
	 * in the result sequence.
	 */
	public int getNextType() throws XDBCException;

	/**
	 * Retrieves the next item in the result sequence as a generic object.
	 * The remaining methods are for retrieving the item as
	 * a specific datatype.
	 */
	public Object next() throws XDBCException;

	/**
	 * Returns a boolean indicating whether there is another item
	 * in the result sequence.
	 */
	public boolean hasNext() throws XDBCException;

	/**
	 * Retrieve an Iterator of Objects from the Result Sequence.
	 */
	public Iterator iterator();

	/**
	 * Sets the number of query results that will be fetched from
	 * TeldaVel Server at one time.
	 */
	public void setBufferSize(int bufferSize);

	/**
	 * Gets the current buffer size.
	 */
	public int getBufferSize();

	/**
	 * Returns the first warning reported by calls on the query
	 * execution or result retrieval.
	 */
	public XDBCWarning getWarnings() throws XDBCException;

	/**
	 * Clears all warnings reported on the query execution or
	 * result retrieval.
	 */
	public void clearWarnings() throws XDBCException;

	/**
	 * Returns true if the query result has been closed.
	 */
	public boolean isClosed() throws XDBCException;

	/**
	 * Retrieves the current item as a AnyURI value.
	 */
	public XDBCSchemaTypes.AnyURI getAnyURI();

	/**
	 * Retrieves the current item as a Base64Binary value.
	 */
	public XDBCSchemaTypes.Base64Binary getBase64Binary();


	/**
	 * Retrieves the current item as a Boolean value.
	 */
	public XDBCSchemaTypes.Boolean getBoolean();

	/**
	 * Retrieves the current item as a Date value.
	 */
	public XDBCSchemaTypes.Date getDate();

	/**
	 * Retrieves the current item as a DateTime value.
	 */
	public XDBCSchemaTypes.DateTime getDateTime();

	/**
	 * Retrieves the current item as a Decimal value.
	 */
	public XDBCSchemaTypes.Decimal getDecimal();

	/**
	 * Retrieves the current item as an Integer value.
	 */
	public XDBCSchemaTypes.Integer getInteger();

	/**
	 * Retrieves the current item as a Double value.
	 */
	public XDBCSchemaTypes.Double getDouble();

	/**
	 * Retrieves the current item as a Duration value.
	 */
	public XDBCSchemaTypes.Duration getDuration();

	/**
	 * Retrieves the current item as a DayTimeDuration value.
	 */
	public XDBCSchemaTypes.DayTimeDuration getDayTimeDuration();

	/**
	 * Retrieves the current item as a YearMonthDuration value.
	 */
	public XDBCSchemaTypes.YearMonthDuration getYearMonthDuration();

	/**
	 * Retrieves the current item as a Float value.
	 */
	public XDBCSchemaTypes.Float getFloat();

	/**
	 * Retrieves the current item as a GDay value.
	 */
	public XDBCSchemaTypes.GDay getGDay();

	/**
	 * Retrieves the current item as a GMonth value.
	 */
	public XDBCSchemaTypes.GMonth getGMonth();

	/**
	 * Retrieves the current item as a GMonthDay value.
	 */
	public XDBCSchemaTypes.GMonthDay getGMonthDay();

	/**
	 * Retrieves the current item as a GYear value.
	 */
	public XDBCSchemaTypes.GYear getGYear();

	/**
	 * Retrieves the current item as a GYearMonth value.
	 */
	public XDBCSchemaTypes.GYearMonth getGYearMonth();

	/**
	 * Retrieves the current item as a HexBinary value.
	 */
	public XDBCSchemaTypes.HexBinary getHexBinary();

	/**
	 * Retrieves the current item as a Node value.
	 */
	public XDBCSchemaTypes.Node getNode();

	/**
	 * Retrieves the current item as a QName value.
	 */
	public XDBCSchemaTypes.QName getQName();

	/**
	 * Retrieves the current item as a String value.
	 */
	public XDBCSchemaTypes.String getString();

	/**
	 * Retrieves the current item as a Time value.
	 */
	public XDBCSchemaTypes.Time getTime();

	/**
	 * Retrieves the current item as a Binary value.
	 */
	public XDBCSchemaTypes.Binary getBinary();

	/**
	 * Retrieves the current item as a Text value.
	 */
	public XDBCSchemaTypes.Text getText();

	/**
	 * Returns the value of the current item in the result sequence as a float.
	 */
	public float get_float() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as a double.
	 */
	public double get_double() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as an int.
	 */
	public int get_int() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as a long.
	 */
	public long get_long() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as a boolean.
	 */
	public boolean get_boolean() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as a Date.
	 */
	public Date get_Date() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as a BigDecimal.
	 */
	public BigDecimal get_Decimal() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as a String.
	 */
	public String get_String() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as an InputStream.
	 */
	public InputStream getInputStream() throws XDBCException;

	/**
	 * Returns the value of the current item in the result sequence as a Reader.
	 */
	public BufferedReader getReader() throws XDBCException;

	/**
	 * Returns the next item in the result sequence as a Reader.
	 */
	public BufferedReader nextReader() throws XDBCException;

	/**
	 * Returns the next item in the result sequence as an InputStream.
	 */
	 public InputStream nextInputStream() throws XDBCException;
}
