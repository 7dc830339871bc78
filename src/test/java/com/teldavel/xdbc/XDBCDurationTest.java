/*
 * Checks that XDBCDuration parses lexical durations into a sign, six fields and a separate
 * fraction of a second. It also checks that equals and hashCode agree with the value built from
 * fields, and that toString prints the original text back.
 */
package com.teldavel.xdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** Tests of durations read from and printed to strings. */
public class XDBCDurationTest {

	// Reads the text, compares its fields with those given and prints it back.
	private static void assertDuration(String text, XDBCDuration fields) {
		XDBCDuration read = new XDBCDuration(text);
		assertTrue(text + " read as " + read, read.equals(fields));
		// The HashSet lookup passes only if hashCode agrees with equals.
		assertTrue(new HashSet<Object>(Collections.singleton(fields)).contains(read));
		assertEquals(text, fields.toString());
	}

	/** Date-only, time-only, negative, fractional and zero durations. */
	@Test
	public void readsAndPrintsDurations() {
		int pos = XDBCDuration.XDBC_DURATION_POSITIVE;
		assertDuration("P1Y2M3D", new XDBCDuration(pos, 1, 2, 3, 0, 0, 0, 0.0));
		assertDuration("PT4H5M", new XDBCDuration(pos, 0, 0, 0, 4, 5, 0, 0.0));
		assertDuration("-P1DT2H", new XDBCDuration(XDBCDuration.XDBC_DURATION_NEGATIVE, 0, 0, 1, 2, 0, 0, 0.0));
		// Seconds and their fraction are separate arguments: 6.05S is 6 and 0.05.
		assertDuration("PT6.05S", new XDBCDuration(pos, 0, 0, 0, 0, 0, 6, 0.05));
		assertDuration("PT0.5S", new XDBCDuration(pos, 0, 0, 0, 0, 0, 0, 0.5));
		assertDuration("PT6.000125S", new XDBCDuration(pos, 0, 0, 0, 0, 0, 6, 0.000125));
		assertDuration("PT0.000125S", new XDBCDuration(pos, 0, 0, 0, 0, 0, 0, 0.000125));
		// An all-zero duration prints as P0Y.
		assertDuration("P0Y", new XDBCDuration());
	}
}
