package com.torvomex.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

/**
 * Tests the GZip inflation of DecodingInputStream.
 */
public class DecodingInputStreamTest {
	/**
	 * Compresses data with the JDK's GZip writer.
	 * @param data Data to compress.
	 * @return GZip data.
	 * @throws IOException I/O error has occurred.
	 */
	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * Inflates GZip data byte by byte.
	 * @param data GZip data.
	 * @return Inflated data.
	 * @throws IOException The data is not valid GZip.
	 */
	private static byte[] inflate(byte[] data) throws IOException {
		InputStream input = new DecodingInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int read = input.read(); read != -1; read = input.read()) out.write(read);
		return out.toByteArray();
	}

	/**
	 * Text, random bytes (stored blocks) and empty data come back byte for byte.
	 * @throws IOException I/O error has occurred.
	 */
	@Test
	public void inflatesWhatGzipWrote() throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 5000; i++) text.append("line ").append(i % 37).append('\n');
		byte[] random = new byte[70000];
		new Random(7).nextBytes(random);
		for (byte[] data : new byte[][] {text.toString().getBytes("UTF-8"), random, new byte[0]}) assertArrayEquals(data, inflate(gzip(data)));
	}

	/**
	 * A reserved block type, whose bytes would pass as an empty stored block, and a broken CRC throw an IOException from read().
	 * @throws IOException I/O error has occurred.
	 */
	@Test
	public void rejectsBadBlockHeaderAndCrc() throws IOException {
		byte[] badBlock = {31, (byte)139, 8, 0, 0, 0, 0, 0, 0, (byte)255, 7, 0, 0, (byte)255, (byte)255, 0, 0, 0, 0, 0, 0, 0, 0};
		byte[] badCrc = gzip("checked data".getBytes("UTF-8"));
		badCrc[badCrc.length - 8] ^= 1;
		for (byte[] data : new byte[][] {badBlock, badCrc}) {
			InputStream input = new DecodingInputStream(new ByteArrayInputStream(data));
			try {
				while (input.read() != -1) {}
				fail("no IOException");
			} catch (IOException expected) {
			}
		}
	}
}
