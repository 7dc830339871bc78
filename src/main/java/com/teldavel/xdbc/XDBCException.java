package com.teldavel.xdbc;

/**
 * Class to implement interface for XDBCException.
 * 
 */
public class XDBCException extends Exception {
	// Next exception in the chain.
	private XDBCException next = null;

	/**
	 * The default XDBCException constructor.
	 */
	public XDBCException() {
		super();
	}

	/**
	 * This constructor creates an XDBCException from a message.
	 *
	 * @param message a meaningful exception message.
	 */
	public XDBCException(String message) {
		super(message);
	}

	/**
	 * This constructor creates an XDBCException from a Throwable and message.
	 *
	 * @param message a meaningful exception message.
	 * @param cause an exception representing the cause of the XDBCException.
	 */
	public XDBCException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Retrieves the exception chained to this XDBCException object by
	 * setNextException(). 
	 */
	public XDBCException getNextException() {
		return next;
	}

	/**
	 * Sets the exception chained to this one.
	 */
	public void setNextException(XDBCException ex) {
		// This chain is separate from the cause given to the constructor. getCause does not return
		// this exception.
		next = ex;
	}

	/**
	 * Get a formatted message for the XDBCException object.
	 */
	public String toString() {
		// Each chained exception adds its own line. Because next.toString also recurses, a chain
		// of three prints three entries.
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
