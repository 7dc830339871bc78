package com.teldavel.xdbc;

/**
 * An <code>XDBCXQueryRuntimeException</code> object provides information about a
 * database access error or other errors during XQuery processing and
 * XQuery Data Manipulation. Each
 * <code>XDBCXQueryRuntimeException</code> provides several kinds of information:
 * <ul><li>A standard string describing the error.</li>
 *     <li>An error code, a format string and its data tokens.</li>
 *     <li>Whether the request can be retried.</li>
 *     <li>The XQuery stack at the point of the error.</li>
 *     <li>A cause, which is another throwable that caused this
 *         <code>XDBCXQueryRuntimeException</code> to get thrown.</li>
 * </ul>
 * 
 * @see XDBCException
 * @see XDBCXQueryException
 */
public class XDBCXQueryRuntimeException extends XDBCRuntimeException {

/**
 * Constructs a new <code>XDBCXQueryRuntimeException</code>.
 * 
 */
    public XDBCXQueryRuntimeException (String code, String message, String formatString,
		boolean retryable, String[] data, XDBCXQueryException.Frame[] stack)
    {
	// The expression is not passed here, so getExpression returns null.
	super (message);
	this.code = code;
	this.formatString = formatString;
	this.retryable = retryable;
	this.data = data;
	this.stack = stack;
    }

    /**
     * Constructs a new <code>XDBCXQueryRuntimeException</code>.
     * 
     */
    public XDBCXQueryRuntimeException (String code, String message, String formatString,
		boolean retryable, String expr, String[] data, XDBCXQueryException.Frame[] stack)
    {
	super (message);
	this.code = code;
	this.formatString = formatString;
	this.retryable = retryable;
	this.expr = expr;
	this.data = data;
	this.stack = stack;
    }

    /**
     * Wraps a checked XDBCXQueryException, passing it on with its message as the cause and copying
     * all of its fields, so callers see the same code, data and stack.
     */
    public XDBCXQueryRuntimeException (XDBCXQueryException e)
    { 
	super (e.getMessage (), e);
	code = e.getCode ();
	formatString = e.getFormatString ();
	retryable = e.getRetryable ();
	expr = e.getExpression ();
	data = e.getData ();
	// The data and stack arrays are shared with the wrapped exception, not copied.
	stack = e.getStack ();
    }

    /**
     * Returns the error code for the exception.
     *
     * @return the error code
     */
    public String getCode()
    {
	return code;
    }

    /**
     * Returns the format string for the exception.
     *
     * @return the format string
     */
    public String getFormatString()
    {
	return formatString;
    }

    /**
     * Returns whether this request can be retried.
     *
     * @return true if the request should be retried
     */
    public boolean getRetryable()
    {
	return retryable;
    }

    /**
     * Returns the expression that caused the exception.
     *
     * @return the expression that caused the exception
     */
    public String getExpression()
    {
	return expr;
    }

    /**
     * Returns a token array with the exception's format string tokens.
     *
     * @return a token array with the exception's format string
     */
    public String[] getData()
    {
	return data;
    }

    /**
     * Returns the stack for the exception.
     *
     * @return a frame array, one frame for each stack frame
     */
    public XDBCXQueryException.Frame[] getStack()
    {
	return stack;
    }

    /**
     * Returns the <code>String</code> describing this
     * <code>XDBCXQueryRuntimeException</code> object.
     * This method is used by the <code>println</code>
     * methods in class <code>Throwable</code>.
     *
     * @return the <code>String</code> describing this
     * <code>XDBCXQueryRuntimeException</code> object.
     * @see Throwable#getLocalizedMessage
     */
    public String toString ()
    {
	// Builds the same layout as XDBCXQueryException.toString; the two should change together.
	StringBuffer sb = new StringBuffer (getClass ().getName ());
	sb.append (": ");

	// A non-empty format string is printed instead of the code and data tokens.
	if (formatString != null && !formatString.equals (""))
	    sb.append (formatString);
	else {
	    sb.append (code);

	    if (data != null)
		for (int i = 0; i < data.length; i++) {
		    sb.append (" ");
		    sb.append (data [i]);
		}
	}

	// append the stack
	if (stack != null)
	    for (int i = 0; i < stack.length; i++) {
		// Every frame and variable must be non-null, or this loop throws NullPointerException.
		XDBCXQueryException.Frame frame = stack [i];
		boolean needSpace = false;

		if (true) {
		    String s = frame.getURI ();
		    if (s != null && s.length () > 0) {
			needSpace = true;
			sb.append ("\nin ");
			sb.append (s);
		    }
		}

		if (true) {
		    int n = frame.getLine ();
		    // Line 0 is left out; otherwise it follows the URI after ", " on the same line.
		    if (n != 0) {
			if (needSpace)
			    sb.append (", ");
			else {
			    sb.append ('\n');
			    needSpace = true;
			}

			sb.append ("on line ");
			sb.append (n);
		    }
		}

		if (true) {
		    String s = frame.getOperation ();
		    if (s != null && s.length () > 0) {
			if (needSpace)
			    sb.append (',');
			else {
			    needSpace = true;
			}
			// The operation always starts a new line, after a comma if anything came before it.
			sb.append ("\nin ");
			sb.append (s);
		    }
		}

		if (true) {
		    XDBCXQueryException.Variable[] vars = frame.getVariables ();
		    // Context item and position print only when the frame's variable array is non-null.
		    if (vars != null) {
			for (int jj = 0; jj < vars.length; jj++) {
			    XDBCXQueryException.Variable var = vars [jj];
			    String s1 = var.getName ();
			    String s2 = var.getValue ();
			    // Only bindings with a non-empty name and value are printed, as "$name = value".
			    if (s1 != null && s1.length () > 0 &&
				s2 != null && s2.length () > 0) {
				sb.append ("\n  $");
				sb.append (s1);
				sb.append (" = ");
				sb.append (s2);
			    }
			}

			if (true) {
			    String s = frame.getContextItem ();
			    if (s != null && s.length () > 0) {
				sb.append ("\n  context-item() = ");
				sb.append (s);
			    }
			}

			if (true) {
			    int n = frame.getContextPosition ();
			    if (n != 0) {
				sb.append ("\n  context-position() = ");
				sb.append (n);
			    }
			}
		    }
		}
	    }

	// A chained exception is appended on a new line through its own toString.
	XDBCException e = getNextException ();

	if (e != null) {
	    sb.append ("\n");
	    sb.append (e.toString ());
	}

	return sb.toString ();

    }

    private String code = null;
    private String formatString = null;
    private boolean retryable = false;
    private String expr = null;
    private String[] data = null;
    private XDBCXQueryException.Frame[] stack = null;
}
