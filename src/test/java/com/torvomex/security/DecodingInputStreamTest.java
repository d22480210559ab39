package com.torvomex.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Deflater;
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
		// close() finishes the deflate stream and writes the CRC and size trailer, without which
		// the data is not complete GZip.
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * Inflates GZip data byte by byte.
	 * @param source Stream of GZip data.
	 * @return Inflated data.
	 * @throws IOException The data is not valid GZip.
	 */
	private static byte[] inflate(InputStream source) throws IOException {
		InputStream input = new DecodingInputStream(source);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int read = input.read(); read != -1; read = input.read()) out.write(read);
		return out.toByteArray();
	}

	/**
	 * Text, random bytes (stored blocks) and empty data come back byte for byte, also from a source that gives one byte a read,
	 * and bytes already inflated stay readable after available().
	 * @throws IOException I/O error has occurred.
	 */
	@Test
	public void inflatesWhatGzipWrote() throws IOException {
		StringBuilder builder = new StringBuilder();
		// Short repeating lines compress into back-references, unlike the random bytes below.
		for (int i = 0; i < 5000; i++) builder.append("line ").append(i % 37).append('\n');
		byte[] text = builder.toString().getBytes("UTF-8");
		byte[] random = new byte[70000];
		new Random(7).nextBytes(random);
		for (byte[] data : new byte[][] {text, random, new byte[0]}) assertArrayEquals(data, inflate(new ByteArrayInputStream(gzip(data))));
		Vector<InputStream> bytes = new Vector<InputStream>();
		// Each byte is its own stream, so every read from the source yields at most one byte.
		for (byte b : gzip(text)) bytes.add(new ByteArrayInputStream(new byte[] {b}));
		assertArrayEquals(text, inflate(new SequenceInputStream(bytes.elements())));
		InputStream input = new DecodingInputStream(new ByteArrayInputStream(gzip(new byte[] {1, 2})));
		// The first read gives 1; available() must not drop the second inflated byte.
		input.read();
		input.available();
		assertEquals(2, input.read());
	}

	/**
	 * A stream of 2 GiB, whose size in the trailer reads as a negative int, is accepted whole.
	 * @throws IOException I/O error has occurred.
	 */
	@Test
	public void acceptsSizeOf2GiB() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// BEST_SPEED keeps compressing 2 GiB short; def is the protected Deflater of
		// DeflaterOutputStream.
		GZIPOutputStream gzip = new GZIPOutputStream(out) {{ def.setLevel(Deflater.BEST_SPEED); }};
		byte[] chunk = new byte[1 << 20];
		new Random(7).nextBytes(chunk);
		// Each byte copies the one 1024 before it, so the chunk repeats every 1 KiB and compresses
		// well.
		for (int i = 1024; i < chunk.length; i++) chunk[i] = chunk[i - 1024];
		// 2048 chunks of 1 MiB make 2^31 bytes, whose trailer size 0x80000000 is negative as a
		// signed int.
		for (int i = 0; i < 2048; i++) gzip.write(chunk);
		gzip.close();
		assertEquals(1L << 31, new DecodingInputStream(new ByteArrayInputStream(out.toByteArray())).skip(Long.MAX_VALUE));
	}

	/**
	 * A reserved block type, whose bytes would pass as an empty stored block, a broken CRC, a header cut inside the name
	 * and a stream cut after its header throw an IOException from read(), byte by byte and in bulk.
	 * @throws IOException I/O error has occurred.
	 */
	@Test(timeout = 10000)
	public void rejectsBrokenStreams() throws IOException {
		// Byte 7 sets BFINAL and the reserved block type 3; the LEN 0 and NLEN 0xFFFF after it
		// match an empty stored block.
		byte[] badBlock = {31, (byte)139, 8, 0, 0, 0, 0, 0, 0, (byte)255, 7, 0, 0, (byte)255, (byte)255, 0, 0, 0, 0, 0, 0, 0, 0};
		byte[] badCrc = gzip(new byte[5000]);
		// The CRC32 is the first four of the eight trailer bytes.
		badCrc[badCrc.length - 8] ^= 1;
		// FLG 8 announces a zero-terminated name, which ends here before its zero.
		byte[] cutName = {31, (byte)139, 8, 8, 0, 0, 0, 0, 0, (byte)255, 'c', 'o'};
		byte[] cutAfterHeader = Arrays.copyOf(badCrc, 10);
		// The timeout fails a decoder that loops on broken data instead of throwing.
		for (int bulk = 0; bulk < 2; bulk++) {
			for (byte[] data : new byte[][] {badBlock, badCrc, cutName, cutAfterHeader}) {
				InputStream input = new DecodingInputStream(new ByteArrayInputStream(data));
				try {
					while ((bulk == 0 ? input.read() : input.read(new byte[100])) != -1) {}
					fail("no IOException");
				} catch (IOException expected) {
				}
			}
		}
	}
}
