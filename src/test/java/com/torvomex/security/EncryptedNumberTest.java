package com.torvomex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Tests that EncryptedNumber keeps the value its shares sum to.
 */
public class EncryptedNumberTest {
	/**
	 * Values, negative ones and the Long extremes among them, come back through the constructor and setValue.
	 */
	@Test
	public void storesValues() {
		// One instance is reused so each setValue must replace the value from the loop before.
		EncryptedNumber number = new EncryptedNumber(0);
		// The Long extremes catch a value lost to overflow when shares are summed.
		for (long value : new long[] {0, 1, 42, -7, 123456789012L, Long.MAX_VALUE, Long.MIN_VALUE}) {
			assertEquals(value, new EncryptedNumber(value).getValue());
			number.setValue(value);
			assertEquals(value, number.getValue());
		}
	}

	/**
	 * Equality compares the stored values, not the shares.
	 */
	@Test
	public void equalsComparesValues() {
		// Equal values must give equal objects whatever shares each holds.
		assertEquals(new EncryptedNumber(1000), new EncryptedNumber(1000));
		assertNotEquals(new EncryptedNumber(1000), new EncryptedNumber(1001));
	}
}
