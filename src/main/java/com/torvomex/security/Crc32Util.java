package com.torvomex.security;

/**
 * Cyclic redundancy check 32-bit value generator.
 * This implementation uses the standard CRC-32-IEEE 802.3 where the divisor is 0x104c11db7.
 */
final class Crc32Util {
	/**
	 * Precomputed table used to speed process.
	 */
	private static final int[] CRC_TABLE = new int[256];
	static {
		// Entry n holds byte n run through eight shift steps, so the update loop needs one lookup
		// per byte.
		for (int n = 0; n < 256; n++) {
			int crc = n;
			for (int k = 8; --k >= 0; ) {
				if ((crc & 1) != 0) crc = (crc >>> 1) ^ 0xedb88320;
				else crc >>>= 1;
			}
			CRC_TABLE[n] = crc;
		}
	}

	/**
	 * Updates a CRC-32 checksum with a range of bytes.
	 * @param buf Data.
	 * @param crc Previous checksum.
	 * @param off Start offset in the data.
	 * @param len Length of the data range.
	 * @return Checksum.
	 */
	static int crc32Update(byte[] buf, int crc, int off, int len) {
		// A range past the array end is cut at buf.length.
		int end = Math.min(off + len, buf.length);
		int value = ~crc;
		while (off < end) value = (value >>> 8) ^ CRC_TABLE[(buf[off++] ^ value) & 0xff];
		return ~value;
	}
}
