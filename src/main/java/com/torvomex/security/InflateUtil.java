package com.torvomex.security;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to help GZip data be inflated.
 * Methods in this class standardize and streamline the GZip inflate (decompress) process.
 * Most of the operations in this class are a part of the Huffman prefix build process.
 */
final class InflateUtil {
	/**
	 * Pairs of extra bit count and base length for each length code.
	 */
	static final int[] LENGTH_BASE;
	static {
		// Index 2k holds the extra bit count and 2k+1 the base length for symbol 257 + k. Extra
		// bits rise by one every four codes from code 8, and code 28 has 0 extra bits and length
		// 258.
		LENGTH_BASE = new int[29 << 1];
		LENGTH_BASE[(0 << 1) + 0] = 0;
		LENGTH_BASE[(0 << 1) + 1] = 3;
		LENGTH_BASE[(1 << 1) + 0] = 0;
		LENGTH_BASE[(1 << 1) + 1] = 4;
		for (int i = 8; i < 28; i += 2) LENGTH_BASE[(i << 1) + 0] = (i - 4) >> 2;
		for (int i = 9; i < 28; i += 2) LENGTH_BASE[(i << 1) + 0] = (i - 4) >> 2;
		LENGTH_BASE[(2 << 1) + 1] = 5;
		LENGTH_BASE[(3 << 1) + 1] = 6;
		LENGTH_BASE[(4 << 1) + 1] = 7;
		LENGTH_BASE[(5 << 1) + 1] = 8;
		LENGTH_BASE[(6 << 1) + 1] = 9;
		LENGTH_BASE[(7 << 1) + 1] = 10;
		LENGTH_BASE[(8 << 1) + 1] = 11;
		LENGTH_BASE[(9 << 1) + 1] = 13;
		LENGTH_BASE[(10 << 1) + 1] = 15;
		LENGTH_BASE[(11 << 1) + 1] = 17;
		LENGTH_BASE[(12 << 1) + 1] = 19;
		LENGTH_BASE[(13 << 1) + 1] = 23;
		LENGTH_BASE[(14 << 1) + 1] = 27;
		LENGTH_BASE[(15 << 1) + 1] = 31;
		LENGTH_BASE[(16 << 1) + 1] = 35;
		LENGTH_BASE[(17 << 1) + 1] = 43;
		LENGTH_BASE[(18 << 1) + 1] = 51;
		LENGTH_BASE[(19 << 1) + 1] = 59;
		LENGTH_BASE[(20 << 1) + 1] = 67;
		LENGTH_BASE[(21 << 1) + 1] = 83;
		LENGTH_BASE[(22 << 1) + 1] = 99;
		LENGTH_BASE[(23 << 1) + 1] = 115;
		LENGTH_BASE[(24 << 1) + 1] = 131;
		LENGTH_BASE[(25 << 1) + 1] = 163;
		LENGTH_BASE[(26 << 1) + 1] = 195;
		LENGTH_BASE[(27 << 1) + 1] = 227;
		LENGTH_BASE[(28 << 1) + 1] = 258;
	}
	
	/**
	 * Pairs of extra bit count and base distance for each distance code.
	 */
	static final int[] DIST_BASE;
	static {
		// Index 2k holds the extra bits and 2k+1 the base for distance code k. Extra bits rise by
		// one every two codes from code 4, up to 13 for codes 28 and 29.
		DIST_BASE = new int[30 << 1];
		DIST_BASE[(0 << 1) + 0] = 0;
		DIST_BASE[(0 << 1) + 1] = 1;
		DIST_BASE[(1 << 1) + 0] = 0;
		DIST_BASE[(1 << 1) + 1] = 2;
		for (int i = 4; i < 30; i += 2) DIST_BASE[(i << 1) + 0] = (i - 2) >> 1;
		for (int i = 5; i < 30; i += 2) DIST_BASE[(i << 1) + 0] = (i - 2) >> 1;
		DIST_BASE[(2 << 1) + 1] = 3;
		DIST_BASE[(3 << 1) + 1] = 4;
		DIST_BASE[(4 << 1) + 1] = 5;
		DIST_BASE[(5 << 1) + 1] = 7;
		DIST_BASE[(6 << 1) + 1] = 9;
		DIST_BASE[(7 << 1) + 1] = 13;
		DIST_BASE[(8 << 1) + 1] = 17;
		DIST_BASE[(9 << 1) + 1] = 25;
		DIST_BASE[(10 << 1) + 1] = 33;
		DIST_BASE[(11 << 1) + 1] = 49;
		DIST_BASE[(12 << 1) + 1] = 65;
		DIST_BASE[(13 << 1) + 1] = 97;
		DIST_BASE[(14 << 1) + 1] = 129;
		DIST_BASE[(15 << 1) + 1] = 193;
		DIST_BASE[(16 << 1) + 1] = 257;
		DIST_BASE[(17 << 1) + 1] = 385;
		DIST_BASE[(18 << 1) + 1] = 513;
		DIST_BASE[(19 << 1) + 1] = 769;
		DIST_BASE[(20 << 1) + 1] = 1025;
		DIST_BASE[(21 << 1) + 1] = 1537;
		DIST_BASE[(22 << 1) + 1] = 2049;
		DIST_BASE[(23 << 1) + 1] = 3073;
		DIST_BASE[(24 << 1) + 1] = 4097;
		DIST_BASE[(25 << 1) + 1] = 6145;
		DIST_BASE[(26 << 1) + 1] = 8193;
		DIST_BASE[(27 << 1) + 1] = 12289;
		DIST_BASE[(28 << 1) + 1] = 16385;
		DIST_BASE[(29 << 1) + 1] = 24577;
	}

	/**
	 * Retrieves a symbol from a Huffman tree and returns its corresponding value.
	 * @param bitBuffer Buffer containing state of read bits
	 * @param tree Tree to be used to decode this symbol.
	 * @return Decoded value.
	 * @throws IOException Too few bits are buffered or the code is invalid.
	 */
	static int decodeSymbol(long[] bitBuffer, short[] tree) throws IOException {
		// Needs 15 bits, the longest DEFLATE code, so the walk never runs out of buffered bits.
		if (bitBuffer[1] < 15) throw new IOException();
		int node = 0;
		while (true) {
			// A leaf is -1 followed by its value. Bits are taken least significant first, and a
			// child of 0 means no code uses that path.
			if (tree[(node << 1)] == -1) return tree[(node << 1) + 1];
			node = tree[(node << 1) + (int)(bitBuffer[0] & 0x1)];
			bitBuffer[0] >>>= 1;
			--bitBuffer[1];
			if (node == 0) throw new IOException();
		}
	}

	/**
	 * Skips the GZip header properties.
	 * @param source Input stream to strip GZip header from.
	 * @throws IOException I/O error has occurred.
	 */
	static void skipGzipHeader(InputStream source) throws IOException {
		// Checks the gzip magic 31, 139 and method 8 (deflate), then skips the modification time,
		// extra flags and OS byte.
		if (source.read() != 31 || source.read() != 139 || source.read() != 8) throw new IOException();
		int flags = source.read();
		source.skip(6);
		if ((flags & 4) == 4) source.skip(source.read() | (source.read() << 8));
		// Name and comment are zero-terminated. The loop also stops at end of stream.
		if ((flags & 8) == 8) while (source.read() > 0) {}
		if ((flags & 16) == 16) while (source.read() > 0) {}
		if ((flags & 2) == 2) source.skip(2);
	}

	/**
	 * Fill array of codes with Huffman codes based off the lengths array and write to the respective code array index values.
	 * @param codes Array of output codes to fill.
	 * @param lengths Input code lengths to parse.
	 */
	static void assignCodes(int[] codes, byte[] lengths) {
		byte max = 0;
		for (int i = 0; i < lengths.length; i++) if (max <= lengths[i]) max = lengths[i];
		short[] counts = new short[max + 1];
		for (int i = 0; i < lengths.length; i++) ++counts[lengths[i]];
		int[] nextCode = new int[max + 1];
		int code = 0;
		// Unused symbols must not take code space.
		counts[0] = 0;
		// First code of each length is (previous first code + count at the previous length)
		// shifted left. Example: lengths {2,1,3,3} give codes 10, 0, 110, 111.
		for (int i = 1; i < nextCode.length; i++) {
			code = (code + counts[i-1]) << 1;
			nextCode[i] = code;
		}
		// Codes follow symbol order within a length. Symbols of length 0 keep their old entry.
		for (int i = 0; i < codes.length; i++) {
			byte len = lengths[i];
			if (len == 0) continue;
			codes[i] = nextCode[len];
			nextCode[len]++;
		}
	}
	
	/**
	 * Construct the fixed Huffman tables for the inflate process.
	 * @param litCodes Literal codes.
	 * @param litLengths Literal code lengths.
	 * @param distCodes Distance codes.
	 * @param distLengths Distance code lengths.
	 */
	static void buildFixedTables(int[] litCodes, byte[] litLengths, int[] distCodes, byte[] distLengths) {
		for (int sym = 0; sym <= 143; sym++) {
			litCodes[sym] = 0x30 + sym;
			litLengths[sym] = 8;
		}
		for (int sym = 144; sym <= 255; sym++) {
			litCodes[sym] = 0x190 + sym - 144;
			litLengths[sym] = 9;
		}
		for (int sym = 256; sym <= 279; sym++) {
			litCodes[sym] = sym - 256;
			litLengths[sym] = 7;
		}
		for (int sym = 280; sym < 286; sym++) {
			litCodes[sym] = 0xc0 + sym - 280;
			litLengths[sym] = 8;
		}
		// Reversed because the decoder reads bits least significant first.
		InflateUtil.reverseBits(litCodes, litLengths);
		// Every distance code is 5 bits long and equal to its index.
		for (int sym = 0; sym < distCodes.length; sym++) {
			distCodes[sym] = sym;
			distLengths[sym] = 5;
		}
		InflateUtil.reverseBits(distCodes, distLengths);
	}
	
	/**
	 * Builds a Huffman-decode tree based on the provided Huffman codes, code lengths, and values.
	 * Each node takes two entries: the child indices for bit 0 and bit 1, or -1 followed by the value for a leaf.
	 * Node 0 is the root, and 0 marks a missing child.
	 * @param codes Array of code values to encode into a tree.
	 * @param lengths Array of lengths of each code.
	 * @param values Values of the codes.
	 * @param tree Node array that will be filled with the binary tree.
	 * @throws IOException A code leads to a negative node index.
	 */
	static void buildDecodeTree(int[] codes, byte[] lengths, int[] values, short[] tree) throws IOException {
		// Nodes are handed out in pairs, and both child slots are created when a node is first
		// passed through.
		for (int i = 0; i < tree.length; i++) tree[i] = 0;
		short posFree = 1;
		for (short pos = 0; pos < codes.length; pos++) {
			if (lengths[pos] == 0) continue;
			short current = 0;
			for (short i = 0; i < lengths[pos]; i++) {
				if (tree[(current << 1)] == 0) {
					// Stops before the new pair would pass the end of tree.
					if (((posFree + 2) << 1) > tree.length) throw new IOException();
					tree[(current << 1)] = posFree;
					posFree++;
					tree[(current << 1) + 1] = posFree;
					posFree++;
				} else if (tree[(current << 1)] == -1) {
					// A code passing through a leaf means one code is a prefix of another.
					throw new IOException();
				}
				// Codes were bit-reversed, so bit i is the i-th bit read.
				current = tree[(current << 1) + ((codes[pos] >>> i) & 1)];
			}
			if (current < 0) throw new IOException();
			tree[(current << 1)] = -1;
			tree[(current << 1) + 1] = (short)values[pos];
		}
	}

	/**
	 * Reverses the bits of each code within its length.
	 * @param codes Old codes to reverse.
	 * @param lengths Lengths corresponding to the codes.
	 */
	static void reverseBits(int[] codes, byte[] lengths) {
		for (int i = 0; i < codes.length; i++) {
			int code = codes[i];
			int reverse = 0;
			// Example: code 0b110 with length 3 becomes 0b011.
			for (int j = 0; j < lengths[i]; j++) reverse = (reverse | (code >>> j) & 1) << 1;
			codes[i] = reverse >>> 1;
		}
	}
}
