package com.teldavel.xdbc;

/**
 * XDBCRuntimeException Class. 
 * 
 */
public class XDBCRuntimeException extends RuntimeException {

	// Next exception in the chain.
	private XDBCException next = null;

	/**
	 * Default XDBCRuntimeException constructor.
	 */
	public XDBCRuntimeException() {
		super();
	}

	/**
	 * This constructor creates a XDBCRuntimeException from a message.
	 *
	 * @param message a meaningful exception message.
	 */
	public XDBCRuntimeException(String message) {
		super(message);
	}

	/**
	 * This constructor creates a XDBCRuntimeException from a Throwable and message.
	 *
	 * @param message a meaningful exception message.
	 * @param cause an exception representing the cause of the XDBCRuntimeException.
	 */
	public XDBCRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * This constructor creates a XDBCRuntimeException from a XDBCException.
	 */
	public XDBCRuntimeException(XDBCException ex) {
		// The message is copied from ex, and ex becomes the cause, so getCause returns the wrapped
		// checked exception.
		super(ex.getMessage(), ex);
	}

	/**
	 * Retrieves the exception chained to this XDBCRuntimeException object by
	 * setNextException(). 
	 */
	public XDBCException getNextException() {
		return next;
	}

	/**
	 * Sets the exception chained to this one.
	 */
	public void setNextException(XDBCException ex) {
		// This chain is an XDBCException link kept apart from the Throwable cause.
		next = ex;
	}

	/**
	 * Get a formatted message for the XDBCRuntimeException object.
	 */
	public String toString() {
		// This works like XDBCException.toString. Chained entries are appended one per line, and
		// each recurses through its own chain.
		if (next != null) {
			String s = super.toString();
			s += ("\n"+next.toString());
			return s;
		}
		else {
			return super.toString();
		}
	}

}
