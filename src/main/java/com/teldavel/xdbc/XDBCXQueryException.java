package com.teldavel.xdbc;

/**
 * An <code>XDBCXQueryException</code> object provides information about a
 * database access error or other errors during XQuery processing and
 * XQuery Data Manipulation. Each
 * <code>XDBCXQueryException</code> provides several kinds of information:
 * <ul><li>A standard string describing the error.</li>
 *     <li>An error code, a format string and its data tokens.</li>
 *     <li>Whether the request can be retried.</li>
 *     <li>The XQuery stack at the point of the error.</li>
 * </ul>
 * 
 * @see XDBCException
 * @see XDBCRuntimeException
 */
public class XDBCXQueryException extends XDBCException {

    /**
     * Constructs a new <code>XDBCXQueryException</code>.
     * 
     */
    public XDBCXQueryException (String code, String message, String formatString,
		boolean retryable, String[] data, Frame[] stack)
    {
	// The expression is not passed here, so getExpression returns null for exceptions built with
	// this constructor.
	super (message);
	this.code = code;
	this.formatString = formatString;
	this.retryable = retryable;
	// The arrays are stored as given, not copied, and the getters return these same references.
	this.data = data;
	this.stack = stack;
    }

    /**
     * Constructs a new <code>XDBCXQueryException</code>.
     * 
     */
    public XDBCXQueryException (String code, String message, String formatString,
		boolean retryable, String expr, String[] data, Frame[] stack)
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
    public Frame[] getStack()
    {
	return stack;
    }

    public String toString ()
    {
	StringBuffer sb = new StringBuffer (getClass ().getName ());
	sb.append (": ");

	// A non-empty format string replaces the code and data tokens. Only when it is null or empty
	// are the code and each token printed, space-separated; code "X" with data {"a", "b"} gives "X
	// a b".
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
		// Every frame, and every variable inside it, must be non-null or this loop throws
		// NullPointerException.
		Frame frame = stack [i];
		// Records whether this frame has printed anything yet, so that a line number can follow
		// the URI on the same line.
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
		    // Line 0 means no line is known, and it is left out.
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
			// The operation always starts its own line; the comma only closes the earlier part.
			// URI "m.xqy", line 7 and operation "f()" print "\nin m.xqy, on line 7,\nin f()".
			sb.append ("\nin ");
			sb.append (s);
		    }
		}

		if (true) {
		    Variable[] vars = frame.getVariables ();
		    if (vars != null) {
			for (int jj = 0; jj < vars.length; jj++) {
			    Variable var = vars [jj];
			    String s1 = var.getName ();
			    String s2 = var.getValue ();
			    // Bindings with a null or empty name or value are skipped.
			    if (s1 != null && s1.length () > 0 &&
				s2 != null && s2.length () > 0) {
				sb.append ("\n  $");
				sb.append (s1);
				sb.append (" = ");
				sb.append (s2);
			    }
			}

			// Context item and position are nested inside the variables check, so they print only
			// when the frame's variable array is non-null.
			if (true) {
			    String s = frame.getContextItem ();
			    if (s != null && s.length () > 0) {
				sb.append ("\n  context-item() = ");
				sb.append (s);
			    }
			}

			if (true) {
			    int n = frame.getContextPosition ();
			    // Position 0 is treated as absent.
			    if (n != 0) {
				sb.append ("\n  context-position() = ");
				sb.append (n);
			    }
			}
		    }
		}
	    }

	// A chained exception is appended on a new line through its own toString, so a whole chain
	// prints in order.
	XDBCException e = getNextException ();

	if (e != null) {
	    sb.append ("\n");
	    sb.append (e.toString ());
	}

	return sb.toString ();
    }

    public void dump ()
    {
	// Only the code, format string and expression go to standard error; the data tokens and the
	// stack are not written.
	System.err.println ("XQueryException code is \"" + code + "\"");
	System.err.println ("XQueryException formatString is \""
			    + formatString
			    + "\"");
	System.err.println ("XQueryException expr is \"" + expr + "\"");
    }

    private String code = null;
    private String formatString = null;
    private boolean retryable = false;
    private String expr = null;
    private String[] data = null;
    private Frame[] stack = null;

/**
 * A helper class, a denormalized stack frame.
 */
public static class Frame {

    // This inner class merely provides a constructor and read-only
    // accessors
    
    public Frame (String uri, int line, String operation,
		  Variable[] variables, String contextItem,
		  int contextPosition)
    {
	// Line 0, context position 0 and null or empty strings mark absent values, which toString
	// omits.
	this.uri = uri;
	this.line = line;
	this.operation = operation;
	this.variables = variables;
	this.contextItem = contextItem;
	this.contextPosition = contextPosition;
    }

    /**
     * Returns the URI associated with this frame.
     *
     * @return the uri
     */
    public String getURI ()
    {
	return uri;
    }

    /**
     * Returns the line associated with this frame.
     *
     * @return the line number
     */
    public int getLine ()
    {
	return line;
    }

    /**
     * Returns the operation associated with this frame.
     *
     * @return the operation implemented for this frame
     */
    public String getOperation ()
    {
	return operation;
    }

    /**
     * Returns an array with the variables associated with this frame.
     *
     * @return the variables for this frame
     */
    public Variable[] getVariables ()
    {
	return variables;
    }

    /**
     * Returns the context item associated with this frame.
     *
     * @return the context item for this frame
     */
    public String getContextItem ()
    {
	return contextItem;
    }

    /**
     * Returns the context position in the sequence associated with this frame.
     *
     * @return the context position for this frame
     */
    public int getContextPosition ()
    {
	return contextPosition;
    }

    private String uri;
    private int line;
    private String operation;
    private Variable[] variables;
    private String contextItem;
    private int contextPosition;
}

/**
 * A helper class, a denormalized variable binding.
 */
public static class Variable {

    // This inner class merely provides a constructor and read-only
    // accessors

    public Variable (String name, String value)
    {
	this.name = name;
	this.value = value;
    }

    /**
     * Returns the name of this variable
     *
     * @return the name of this variable
     */
    public String getName ()
    {
	return name;
    }
	
    /**
     * Returns the value of this variable.
     *
     * @return the value of this variable.
     */
    public String getValue ()
    {
	return value;
    }

    private String name;
    private String value;
}

}
