package com.torvomex.security;

import java.util.Random;

/**
 * EncryptedNumber objects store a number so that it is not kept in memory as a plain value.
 * The getValue and setValue methods take care of changing the original number into an encrypted one.
 * The encryption process converts a "number" into a "shares" array of longs that sum to the original number.
 * The size of the "shares" array and its contents are randomly generated.
 */
public class EncryptedNumber {
	/**
	 * Random number generator.
	 */
	private static Random random = new Random();
	
	/**
	 * Shares that sum to the stored value.
	 */
	private long[] shares;

	/**
	 * Creates an EncryptedNumber object with the provided value.
	 * @param value Number to store.
	 */
	public EncryptedNumber(long value) {
		setValue(value);
	}
	
	/**
	 * Generates a [min, max] range random number.
	 * @param min Range minimum.
	 * @param max Range maximum.
	 * @return Range random number.
	 */
	private static int randomInRange(int min, int max) {
		// The result lies in [min, max]: max minus a remainder in 0..max-min. The long cast keeps
		// max - min + 1 from overflowing.
		return (int)(max - Math.abs(random.nextInt()) % ((long)max - min + 1));
	}
	
	/**
	 * Checks if another object is equal to this one.
	 * @param other Another object to check.
	 * @return result of the check.
	 */
	@Override
	public boolean equals(Object other) {
		// Compares the sums, so the same value split into different shares is equal.
		return other instanceof EncryptedNumber && getValue() == ((EncryptedNumber)other).getValue();
	}
	
	/**
	 * Computes a hash code from the stored value, so that equal objects have equal hash codes.
	 * @return Hash code of the stored value.
	 */
	@Override
	public int hashCode() {
		return Long.hashCode(getValue());
	}
	
	/**
	 * Retrieves the stored value.
	 * @return Stored value.
	 */
	public long getValue() {
		long sum = 0;
		for (int i = 0; i < shares.length; i++) sum += shares[i];
		return sum;
	}
	
	/**
	 * Sets the stored value.
	 * @param value New stored value.
	 */
	public void setValue(long value) {
		// The share count is picked once, from 2 to 5, and kept on later updates. Since it is at
		// least 2, shares[1] exists.
		int length = (shares == null) ? randomInRange(2, 5) : shares.length;
		int maximum = Math.max((int)(value / length), 1);
		long[] shares = new long[length];
		for (int i = 0; i < shares.length; i++) {
			shares[i] = randomInRange(-3, maximum);
			value -= shares[i];
		}
		// Whatever the random shares lack is added here. Example: value 10 with shares 4 and -1
		// leaves 7, so shares[1] becomes 6 and the sum is 10.
		shares[1] += value;
		this.shares = shares;
	}
	
	/**
	 * Returns the stored value as a String.
	 * @return String representation of the stored number.
	 */
	@Override
	public String toString() {
		return String.valueOf(getValue());
	}
}
