package com.torvomex.security;

import java.io.IOException;
import java.io.InputStream;

/**
 * DecodingInputStream objects convert GZip data into simple binary data.
 * Decoding is done by changing bytes into packets of bytes that are referenced by the LZ77 algorithm.
 * These packets are encoded and decoded using Huffman or Prefix trees.
 */
final class DecodingInputStream extends InputStream {
	/**
	 * Order in which the code length code lengths are stored.
	 */
	private static final int[] CODE_LENGTH_ORDER;
	
	/**
	 * Identity array index order of code lengths.
	 */
	private static final int[] IDENTITY_ORDER;
	static {
		// Code length code lengths arrive in this order in a dynamic header. Only the first
		// totalCL + 4 entries are read, and the rest stay zero.
		CODE_LENGTH_ORDER = new int[] {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
		// Maps each code length symbol to itself when clTree is built.
		IDENTITY_ORDER = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
	}
	
	/**
	 * GZip input stream.
	 */
	private InputStream source;
	
	/**
	 * Inflating state.
	 */
	private byte state;
	
	/**
	 * Bit buffer to store and read bits in.
	 */
	private long[] bitBuffer;
	
	/**
	 * Decode tree for the literal and length table.
	 */
	private short[] litLenTree;
	
	/**
	 * Decode tree for the distance table.
	 */
	private short[] distTree;
	
	/**
	 * Last block in the binary data.
	 */
	private boolean lastBlock;
	
	/**
	 * Type of the current block.
	 */
	private int blockType;
	
	/**
	 * Decoded size so far and cyclic redundancy check value.
	 */
	private long totalOut;
	/**
	 * Running CRC-32 over all bytes emitted so far, compared with the gzip trailer at the end.
	 */
	private int crc;

	/**
	 * Remaining length of the current stored block.
	 */
	private int storedLength;
	
	/**
	 * Whether or not we have reached the end of the input file.
	 */
	private boolean endOfInput;
	
	/**
	 * LZ77 sliding window.
	 */
	private byte[] window;
	
	/**
	 * Output buffer and block start values.
	 */
	private byte[] outBuf;
	/**
	 * Start of the bytes in outBuf not yet added to crc and totalOut.
	 */
	private int blockStart;
	/**
	 * Next write index in window, kept in 0..32767 by masking with 0x7fff.
	 */
	private int windowPos;
	/**
	 * End of decoded data in outBuf. Bytes from readPos up to here are unread.
	 */
	private int writePos;
	
	/**
	 * Read position of the decoded stream.
	 */
	private int readPos;
	
	/**
	 * Input buffer.
	 */
	private byte[] inBuf;
	
	/**
	 * Whether or not the stored CRC value is valid.
	 */
	private boolean checksumValid;

	/**
	 * Creates a decoding input stream from another input stream.
	 * Initializes all local variables, and strips the GZip header.
	 * @param source Another input stream containing GZip data.
	 * @throws IOException I/O error has occurred.
	 */
	public DecodingInputStream(InputStream source) throws IOException {
		this.source = source;
		// State 0 expects a block header, 1 is inside a block, 2 has finished the last block and
		// must check the trailer, and 3 is done.
		state = 0;
		bitBuffer = new long[2];
		// Room for 576 nodes of two shorts each, enough for the 286-symbol literal/length code.
		litLenTree = new short[576 << 1];
		// 64 nodes, enough for the 30 distance codes.
		distTree = new short[128];
		// 32 KiB, the largest back-reference distance DEFLATE allows.
		window = new byte[32768];
		outBuf = new byte[1324];
		// Holds at most seven bytes per fillBits read.
		inBuf = new byte[8];
		// After this the source is positioned at the first DEFLATE block.
		InflateUtil.skipGzipHeader(source);
	}

	/**
	 * Reads the specified number of bits from the bit buffer.
	 * Bits are read from least significant to most significant.
	 * @param length Number of bits to read.
	 * @return Read bits.
	 * @throws IOException I/O error has occurred.
	 */
	private int readBits(long length) throws IOException {
		// Bits come from the low end of bitBuffer[0], and bitBuffer[1] counts the valid ones.
		// Example: holding 0b10110 with count 5, readBits(2) returns 0b10 and leaves 0b101 with
		// count 3.
		int result = 0;
		if (length != 0) {
			if (bitBuffer[1] < length) fillBits();
			result = (int)(bitBuffer[0] & ((1 << (int)length) - 1));
			bitBuffer[0] >>>= (int)length;
			bitBuffer[1] -= length;
		}
		return result;
	}

	/**
	 * Copies wraparound data from a circular array to an array.
	 * @param start Position in the window.
	 * @param length Length to copy.
	 * @param destination Destination array.
	 * @param destPos Position to start writing in.
	 */
	private void copyFromWindow(int start, int length, byte[] destination, int destPos) {
		// The copy wraps once. The part up to the window end goes first, and the rest comes from
		// index 0, so length must not exceed window.length.
		if (start + length < window.length) {
			System.arraycopy(window, start, destination, destPos, length);
		} else {
			System.arraycopy(window, start, destination, destPos, window.length - start);
			System.arraycopy(window, 0, destination, window.length - start + destPos, length - (window.length - start));
		}
	}

	/**
	 * Copies wraparound data from an array to a circular array.
	 * @param start Position in the window.
	 * @param length Length to copy.
	 * @param source Source array.
	 * @param sourcePos Position to start reading from.
	 */
	private void copyToWindow(int start, int length, byte[] source, int sourcePos) {
		// Same single wrap as copyFromWindow, in the other direction.
		if (length + start < window.length) {
			System.arraycopy(source, sourcePos, window, start, length);
		} else {
			System.arraycopy(source, sourcePos, window, start, window.length - start);
			System.arraycopy(source, window.length - start + sourcePos, window, 0, length - (window.length - start));
		}
	}
	
	/**
	 * Fills the output buffer.
	 * @throws IOException I/O error has occurred.
	 */
	private void fillOutput() throws IOException {
		// Unread bytes move to the front so decoding can append after them. blockStart then marks
		// where new, not yet checksummed output begins.
		System.arraycopy(outBuf, readPos, outBuf, 0, writePos - readPos);
		writePos -= readPos;
		readPos = 0;
		blockStart = writePos;
		if (storedLength == 0) {
			// Keeps 15 bits buffered, the minimum decodeSymbol requires.
			if (bitBuffer[1] < 32 - 17) fillBits();
		}
		// More than 300 free bytes are kept so that one length/distance copy of at most 258 bytes
		// cannot overrun outBuf.
		while (outBuf.length - writePos > 260 + 40 && (bitBuffer[1] > 0 || storedLength > 0)) {
			if (state == 3) break;
			if (state == 0) readBlockHeader();
			if (state == 1) {
				if (blockType == 0) {//Stored block
					if (storedLength > 0) {
						// A stored chunk is copied straight from the source, limited to the free
						// space in outBuf. The rest follows on later calls.
						int length = (outBuf.length - writePos > storedLength) ? storedLength : (outBuf.length - writePos);
						int read = source.read(outBuf, writePos, length);
						// End of input in the middle of a stored block is an error.
						if (read < 0) throw new IOException();
						copyToWindow(windowPos, read, outBuf, writePos);
						writePos += read;
						windowPos = (windowPos + read) & 0x7fff;
						storedLength -= read;
					} else {
						// The stored block is fully copied. Go to the next header, or after the
						// last block to the trailer check.
						state = (lastBlock) ? (byte)2 : 0;
						if (bitBuffer[1] < 32 - 17) fillBits();
					}
				} else {//Huffman block
					if (bitBuffer[1] < 32 - 17) fillBits();
					int symbol = InflateUtil.decodeSymbol(bitBuffer, litLenTree);
					if (symbol < 256) {//Symbol is a character
						window[windowPos] = (byte)symbol;
						windowPos = (windowPos + 1) & 0x7fff;
						outBuf[writePos] = (byte)symbol;
						++writePos;
					} else if (symbol == 256) {//Symbol is an end of block code
						state = (lastBlock) ? (byte)2 : 0;
					} else if (symbol > 285) {//Check if symbol is bigger than 285, it shouldn't be
						throw new IOException();
					} else {
						// Symbols 257 to 285 index LENGTH_BASE pairs of extra bit count, then
						// base. Example: symbol 266 has 1 extra bit and base 13, giving length 13
						// or 14.
						int lengthPrefix = readBits(InflateUtil.LENGTH_BASE[(symbol - 257) << 1]);
						int length = lengthPrefix + InflateUtil.LENGTH_BASE[((symbol - 257) << 1) + 1];
						if (bitBuffer[1] < 32 - 17) fillBits();
						int distancePrefix = InflateUtil.decodeSymbol(bitBuffer, distTree);
						// Rejects distance codes outside DIST_BASE before it is indexed.
						if (distancePrefix < 0 || (distancePrefix << 1) + 1 >= InflateUtil.DIST_BASE.length) throw new IOException();
						// Example: distance code 4 has 1 extra bit and base 5, giving distance 5
						// or 6.
						int distance = readBits(InflateUtil.DIST_BASE[distancePrefix << 1]) + InflateUtil.DIST_BASE[(distancePrefix << 1) + 1];
						int startPos = windowPos - distance;
						startPos += (startPos < 0) ? window.length : 0;
						// Chunks of at most distance bytes let a match overlap its own output,
						// since the result repeats with period distance. Example: distance 2 and
						// length 5 write the two source bytes twice, then the first one once.
						int repeats = length / distance;
						int rest = length - (distance * repeats);
						for (int i = 0; i < repeats; i++) {
							copyFromWindow(startPos, distance, outBuf, writePos);
							copyToWindow(windowPos, distance, outBuf, writePos);
							writePos += distance;
							windowPos = (windowPos + distance) & 0x7fff;
						}
						copyFromWindow(startPos, rest, outBuf, writePos);
						copyToWindow(windowPos, rest, outBuf, writePos);
						writePos += rest;
						windowPos = (windowPos + rest) & 0x7fff;
					}
					if (bitBuffer[1] < 32 - 17) fillBits();
				}
			}
			// After the last block, checksum the remaining output and skip to a byte boundary.
			// Then read the little-endian CRC-32 and the size modulo 2^32 from the trailer.
			if (state == 2) {
				state = 3;
				totalOut = (totalOut + writePos - blockStart) & 0xffffffffL;
				crc = Crc32Util.crc32Update(outBuf, crc, blockStart, writePos - blockStart);
				readBits(bitBuffer[1] & 0x7);
				int checksum = readBits(8) | readBits(8) << 8 | readBits(8) << 16 | readBits(8) << 24;
				int total = readBits(8) | readBits(8) << 8 | readBits(8) << 16 | readBits(8) << 24;
				// Any mismatch with the trailer raises an IOException.
				checksumValid = (total & 0xffffffffL) == totalOut;
				checksumValid = crc == checksum & checksumValid;
				if (!checksumValid) throw new IOException();
			}
		}
		// This call's bytes are folded into crc and totalOut here, unless the trailer check
		// already did it.
		if (state != 3) {
			totalOut = (totalOut + writePos - blockStart) & 0xffffffffL;
			crc = Crc32Util.crc32Update(outBuf, crc, blockStart, writePos - blockStart);
		}
	}

	/**
	 * Refills the bit buffer with up to seven bytes from the source.
	 * @throws IOException I/O error has occurred.
	 */
	private void fillBits() throws IOException {
		// Reads only enough whole bytes to reach 56 bits, so the 64-bit buffer never overflows. It
		// stops once the source returns -1.
		while (endOfInput == false && bitBuffer[1] < 56) {
			int read = source.read(inBuf, 0, 7 - (int)(bitBuffer[1] / 8));
			if (read == -1) endOfInput = true;
			for (int i = 0; i < read; i++) {
				// Clears the target byte before the new one is OR-ed in at the current bit count.
				bitBuffer[0] &= ~(255L << (int)bitBuffer[1]);
				if (inBuf[i] < 0) bitBuffer[0] |= ((long)(inBuf[i] + 256)) << (int)bitBuffer[1];
				else bitBuffer[0] |= ((long)inBuf[i]) << (int)bitBuffer[1];
				bitBuffer[1] += 8;
			}
		}
	}

	/**
	 * Reads a block header.
	 * @throws IOException I/O error has occurred.
	 */
	private void readBlockHeader() throws IOException {
		// clLengths is fresh per header, so code length symbols not sent stay at length 0.
		byte[] litLengths = new byte[286];
		byte[] distLengths = new byte[30];
		byte[] clLengths = new byte[19];
		int[] distCodes = new int[30];
		int[] distValues = new int[30];
		int[] litCodes = new int[286];
		int[] litValues = new int[286];
		int[] clCodes = new int[19];
		short[] clTree = new short[76];
		lastBlock = (readBits(1) == 1);
		blockType = readBits(2);
		// Block type 3 is reserved.
		if (blockType == 3) throw new IOException();
		if (blockType == 1) {//Fixed blocks
			int i;
			InflateUtil.buildFixedTables(litCodes, litLengths, distCodes, distLengths);
			for (i = 0; i < 286; i++) litValues[i] = i;
			for (i = 0; i < 30; i++) distValues[i] = i;
			InflateUtil.buildDecodeTree(litCodes, litLengths, litValues, litLenTree);
			InflateUtil.buildDecodeTree(distCodes, distLengths, distValues, distTree);
		} else if (blockType == 2) {//Dynamic blocks
			int totalLL = readBits(5);
			int totalDist = readBits(5);
			int totalCL = readBits(4);
			// Up to 257+31 literal/length and 1+31 distance lengths can be declared. Counts past
			// 286 or 30 are rejected.
			if (totalLL + 257 > litLengths.length || totalDist + 1 > distLengths.length) throw new IOException();
			for (int i = 0; i < totalCL + 4; i++) clLengths[CODE_LENGTH_ORDER[i]] = (byte)readBits(3);
			InflateUtil.assignCodes(clCodes, clLengths);
			InflateUtil.reverseBits(clCodes, clLengths);
			InflateUtil.buildDecodeTree(clCodes, clLengths, IDENTITY_ORDER, clTree);
			int i = 0;
			int j;
			byte lastLength = 0;
			for (int k = 0; k < litLengths.length; k++) litLengths[k] = 0;
			for (int k = 0; k < distLengths.length; k++) distLengths[k] = 0;
			// Literal/length and distance lengths form one run, so a repeat may cross from one
			// table into the other.
			while (i < totalLL + 257 + totalDist + 1) {
				if (bitBuffer[1] < 32 - 17) fillBits();
				int repeat = InflateUtil.decodeSymbol(bitBuffer, clTree);
				// Symbols 0-15 are lengths. 16 repeats the previous length 3-6 times, 17 writes
				// 3-10 zeros, and 18 writes 11-138 zeros.
				if (repeat < 16) {
					lastLength = (byte)repeat;
					repeat = 1;
				} else if (repeat == 16) {
					repeat = 3 + readBits(2);
				} else if (repeat == 17) {
					lastLength = 0;
					repeat = 3 + readBits(3);
				} else if (repeat == 18) {
					lastLength = 0;
					repeat = 11 + readBits(7);
				}
				// A repeat that runs past the declared count is rejected.
				if (i + repeat > totalLL + 257 + totalDist + 1) throw new IOException();
				for (j = 0; j < repeat; j++) {
					if (i < totalLL + 257) litLengths[i] = lastLength;
					else distLengths[i - (totalLL + 257)] = lastLength;
					i++;
				}
			}
			InflateUtil.assignCodes(litCodes, litLengths);
			for (i = 0; i < litValues.length; i++) litValues[i] = i;
			InflateUtil.reverseBits(litCodes, litLengths);
			InflateUtil.buildDecodeTree(litCodes, litLengths, litValues, litLenTree);
			for (i = 0; i < distValues.length; i++) distValues[i] = i;
			InflateUtil.assignCodes(distCodes, distLengths);
			InflateUtil.reverseBits(distCodes, distLengths);
			InflateUtil.buildDecodeTree(distCodes, distLengths, distValues, distTree);
		} else {//Stored block
			// Stored blocks start on a byte boundary. Drop the partial byte, then read LEN and its
			// one's complement, which must sum to 0xffff.
			readBits(bitBuffer[1] & 0x7);
			storedLength = readBits(8) | (readBits(8) << 8);
			if (bitBuffer[1] < 32 - 17) fillBits();
			int plainLength = readBits(8) | (readBits(8) << 8);
			if (storedLength + plainLength != 0xffff) throw new IOException();
			int i = 0;
			// Bytes already in the bit buffer are used first. fillOutput reads the rest from the
			// source.
			while (bitBuffer[1] != 0 && i < storedLength) {
				byte token = (byte)readBits(8);
				window[windowPos] = token;
				windowPos = (windowPos + 1) & 0x7fff;
				outBuf[writePos] = token;
				++writePos;
				i++;
			}
			storedLength -= i;
		}
		// fillOutput decodes the block body.
		state = 1;
	}
	
	/**
	 * Retrieves the total amount of bytes that have been written to the output buffer and are ready to be read.
	 * @return Total available bytes.
	 * @throws IOException I/O error has occurred.
	 */
	@Override
	public final int available() throws IOException {
		// Decodes more only while fewer than outBuf.length - 300 bytes are pending.
		if (writePos - readPos < outBuf.length - 300) fillOutput();
		return writePos - readPos;
	}

	/**
	 * Closes the GZip input stream.
	 * Values are reset so this object can't be used again.
	 * @throws IOException I/O error has occurred.
	 */
	@Override
	public final void close() throws IOException {
		source.close();
		bitBuffer = null;
		litLenTree = null;
		distTree = null;
		window = null;
		outBuf = null;
		inBuf = null;
	}
	
	/**
	 * Reads a byte of data from GZip data.
	 * @throws IOException I/O error has occurred.
	 */
	@Override
	public final int read() throws IOException {
		if (writePos - readPos == 0) fillOutput();
		// Input ended before the trailer was verified.
		if (endOfInput && state != 3) throw new IOException();
		if (writePos - readPos == 0) return -1;
		// Returns the byte as 0..255.
		return ((outBuf[readPos++] + 256) & 0xff);
	}

	/**
	 * Reads a stream of bytes into a byte buffer.
	 * @param buffer Byte buffer to store bytes in.
	 * @throws IOException I/O error has occurred.
	 * @return Read count.
	 */
	@Override
	public final int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	/**
	 * Reads a stream of bytes into a byte buffer from a specified offset.
	 * @param buffer Byte buffer to store bytes in.
	 * @param offset Offset to begin at.
	 * @param length Length to read.
	 * @throws IOException I/O error has occurred.
	 * @return Read count.
	 */
	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException {
		if (buffer == null) throw new NullPointerException();
		if (offset < 0 || offset > buffer.length || length < 0 || offset + length > buffer.length || offset + length < 0) throw new IndexOutOfBoundsException();
		// Returns -1 only if no byte could be read. Otherwise it returns the count read before the
		// end of data.
		if (length == 0) return 0;
		int read = read();
		if (read == -1) return -1;
		buffer[offset] = (byte)read;
		int i = 1;
		while (i < length) {
			read = read();
			if (read == -1) break;
			if (buffer != null) buffer[offset + i] = (byte)read;
			i++;
		}
		return i;
	}
	
	/**
	 * Skips the specified amount of bytes in the stream.
	 * @param n Byte skip length.
	 * @return Skipped byte count.
	 * @throws IOException I/O error has occurred.
	 */
	@Override
	public final long skip(long n) throws IOException {
		// Skips by reading, so skipped bytes still go through the checksum.
		long skipped = n;
		while (skipped > 0 && read() >= 0) skipped--;
		return n - skipped;
	}
}
