package com.teldavel.xdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Interface that supports query execution and bindings.
 * 
 */
public interface XDBCStatement {

	/**
	 * Executes an xquery query Item that returns
	 * an XDBCResultSequence object that will contain the
	 * sequence of items returned.
	 */
	public XDBCResultSequence executeQuery(String query)
		throws XDBCException;

	/**
	 * A method to cancel a query execution.
	 */
	public void cancel() throws XDBCException;

	/**
	 * Closes the current query execution.
	 */
	public void close() throws XDBCException;

	/**
	 * Returns the Connection that contains this query execution.
	 */
	public XDBCConnection getConnection() throws XDBCException;

	/**
	 * Returns the concurrency of this query.
	 */
	public int getResultSequenceConcurrency() throws XDBCException;

	/**
	 * Returns the first warning reported by calls on this query execution.
	 */
	public XDBCWarning getWarnings() throws XDBCException;

	/**
	 * Clears all warnings reported for this query execution object. 
	 */
	public void clearWarnings() throws XDBCException;

	/**
	 * Returns true if the query has been closed.
	 */
	public boolean isClosed() throws XDBCException;

	/**
	 * Sets the number of results that will be retrieved from
	 * TeldaVel Server at one time.
	 */
	public void setBufferSize(int bufferSize);

	/**
	 * Gets the current buffer size.
	 */
	public int getBufferSize();

	/**
	 * Sets the maximum time in seconds to wait for the execution
	 * to run on TeldaVel Server.
	 */
	public void setQueryTimeout(int seconds) throws XDBCException;

	/**
	 * Gets the current query timeout limit in seconds.
	 */
	public int getQueryTimeout() throws XDBCException;

	/**
	 * Clear any variable bindings.
	 */
	public void clearVariables() throws XDBCException;

	/**
	 * Sets an external variable
	 */
	public void setNull(XDBCXName name) throws XDBCException;


	/**
	 * Sets an external variable with an xs:anyURI value
	 */
	public void setAnyURI(XDBCXName name, String value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:base64Binary value
	 */
	public void setBase64Binary(XDBCXName name, String value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:boolean value
	 */
	public void setBoolean(XDBCXName name, boolean b) throws XDBCException;

	/**
	 * Sets an external variable with an xs:dateTime value
	 */
	public void setDateTime(XDBCXName name, Date value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:dateTime value
	 */
	public void setDateTime(XDBCXName name, String value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:decimal value
	 */
	public void setDecimal(XDBCXName name, BigDecimal d)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:decimal value
	 */
	public void setDecimal(XDBCXName name, String value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:integer value
	 */
	public void setInteger(XDBCXName name, BigInteger value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:integer value
	 */
	public void setInteger(XDBCXName name, int value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:integer value
	 */
	public void setInteger(XDBCXName name, long value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:double value
	 */
	public void setDouble(XDBCXName name, double value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:Duration value
	 */
	public void setDuration(XDBCXName name, XDBCDuration value) 
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:dayTimeDuration value
	 */
	public void setDayTimeDuration(XDBCXName name, XDBCDuration value) 
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:yearMonthDuration value
	 */
	public void setYearMonthDuration(XDBCXName name, XDBCDuration value) 
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:float value
	 */
	public void setFloat(XDBCXName name, float value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:gDay value
	 */
	public void setGDay(XDBCXName name, GregorianCalendar value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:gMonth value
	 */
	public void setGMonth(XDBCXName name, GregorianCalendar value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:gMonthDay value
	 */
	public void setGMonthDay(XDBCXName name, GregorianCalendar value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:gYear value
	 */
	public void setGYear(XDBCXName name, GregorianCalendar value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:gYearMonth value
	 */
	public void setGYearMonth(XDBCXName name, GregorianCalendar value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:hexBinary value
	 */
	public void setHexBinary(XDBCXName name, String value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:QName value
	 */
	public void setQName(XDBCXName name, String value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:QName value
	 */
	public void setQName(XDBCXName name, XDBCXName value)
		throws XDBCException;

	/**
	 * Sets an external variable with an xs:string value
	 */
	public void setString(XDBCXName name, String value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:date value
	 */
	public void setDate(XDBCXName name, Date value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:date value
	 */
	public void setDate(XDBCXName name, String value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:time value
	 */
	public void setTime(XDBCXName name, Date value) throws XDBCException;

	/**
	 * Sets an external variable with an xs:time value
	 */
	public void setTime(XDBCXName name, String value) throws XDBCException;

	/**
	 * Sets an external variable with an xdt:untypedAtomic value
	 */
	public void setUntypedAtomic(XDBCXName name, String value)
		throws XDBCException;

}
