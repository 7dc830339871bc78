package com.teldavel.xdbc;

public class XDBCWarning extends XDBCException {

	/**
	 * The default constructor
	 */
	public XDBCWarning() {
		super();
	}

	/**
	 * This constructor creates a XDBCWarning from a message.
	 *
	 * @param message a meaningful exception message.
	 */
	public XDBCWarning(String message) {
		super(message);
	}

	/**
	 * This constructor creates a XDBCWarning from a Throwable and message.
	 *
	 * @param message a meaningful exception message.
	 * @param cause an exception representing the cause of the XDBCWarning.
	 */
	public XDBCWarning(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Retrieves the warning chained to this XDBCWarning object by
	 * setNextWarning(). 
	 */
	public XDBCWarning getNextWarning() {
		// If the chained exception was set through setNextException with a plain XDBCException,
		// this cast throws ClassCastException.
		return (XDBCWarning)getNextException();
	}

	/**
	 * Sets the warning chained to this one.
	 */
	public void setNextWarning(XDBCWarning warn) {
		// Warnings reuse the XDBCException chain, so toString also prints every chained warning.
		setNextException(warn);
	}

}
