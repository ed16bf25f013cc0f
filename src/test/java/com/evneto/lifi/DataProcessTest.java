/*
 * Checks that DataProcess.process maps a frequency to its tag string and that isTagDetected
 * accepts a tag or its neighbour.
 */
package com.evneto.lifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import I.I_2;
import org.junit.Test;

public class DataProcessTest {
	private final DataProcess data = new DataProcess();

	@Test
	public void processGivesTheTagPairedWithTheExactFrequency() {
		assertEquals(I_2.I(30), data.process(258));
		assertEquals(I_2.I(37), data.process(301));
		assertEquals(I_2.I(3525), data.process(22007));
		// 259 and 0 give the same string as 258.
		assertEquals(I_2.I(30), data.process(259));
		assertEquals(I_2.I(30), data.process(0));
	}

	@Test
	public void isTagDetectedAcceptsTheTagAndItsNeighbours() {
		// These tags come in the order 258, 301, 345: one step apart in either direction passes,
		// two steps fails, and "unknown" matches only itself.
		String first = data.process(258), second = data.process(301), third = data.process(345);
		assertTrue(data.isTagDetected(second, second));
		assertTrue(data.isTagDetected(second, first));
		assertTrue(data.isTagDetected(second, third));
		assertFalse(data.isTagDetected(first, third));
		assertTrue(data.isTagDetected(first, second));
		assertTrue(data.isTagDetected(data.process(22007), data.process(21921)));
		assertFalse(data.isTagDetected(data.process(22007), first));
		assertTrue(data.isTagDetected("unknown", "unknown"));
		assertFalse(data.isTagDetected("unknown", first));
		assertFalse(data.isTagDetected("unknown", second));
	}
}
