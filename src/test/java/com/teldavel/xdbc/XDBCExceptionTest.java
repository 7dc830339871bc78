/*
 * Checks the text that toString builds for query errors with their stack frames, and for chains
 * that mix exceptions and warnings.
 */
package com.teldavel.xdbc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tests of how XDBC exceptions print. */
public class XDBCExceptionTest {

	/** An error with no format string prints its code, data and frame. */
	@Test
	public void queryExceptionPrintsCodeDataAndFrame() {
		// y has an empty value, and the expected text has no line for it.
		XDBCXQueryException.Variable[] vars = {
			new XDBCXQueryException.Variable("x", "1"), new XDBCXQueryException.Variable("y", "")};
		XDBCXQueryException.Frame frame = new XDBCXQueryException.Frame("m.xqy", 7, "f()", vars, "<a/>", 2);
		XDBCXQueryException e = new XDBCXQueryException("ERR", "message", null, false,
			new String[] {"a", "b"}, new XDBCXQueryException.Frame[] {frame});
		// With no format string, the first line is the code followed by each data string after a
		// space, then one line per part of the frame.
		assertEquals("com.teldavel.xdbc.XDBCXQueryException: ERR a b\nin m.xqy, on line 7,\nin f()"
			+ "\n  $x = 1\n  context-item() = <a/>\n  context-position() = 2", e.toString());
	}

	/** A chain of exceptions and warnings prints one line each, in order. */
	@Test
	public void chainedExceptionsPrintInOrder() {
		XDBCException first = new XDBCException("first");
		XDBCWarning second = new XDBCWarning("second");
		// An exception may chain a warning, which chains further warnings; toString follows the
		// whole chain in order.
		first.setNextException(second);
		second.setNextWarning(new XDBCWarning("third"));
		assertEquals("com.teldavel.xdbc.XDBCException: first\ncom.teldavel.xdbc.XDBCWarning: second"
			+ "\ncom.teldavel.xdbc.XDBCWarning: third", first.toString());
	}
}
