package com.torvomex.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds the core: GZip data read from the address in the system property "com.torvomex.security.core".
 * Loading this class starts the background check, an UpdateTask on a daemon thread.
 */
public final class LemuelCube {
	/**
	 * Inflated data of the last valid core.
	 */
	private static byte[] core;
	static {
		// The thread starts once, when the class is initialized, and as a daemon it does not keep
		// the JVM alive.
		Thread thread = new Thread(new UpdateTask());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads and inflates the core, unless one is held and the check is not forced.
	 * A core that fails to read or inflate leaves the core held before in place.
	 * @param force Whether or not to read the core even when one is held.
	 * @return Whether or not the core is valid.
	 */
	public static synchronized boolean updateCore(boolean force) {
		// A held core is replaced only when forced, so the first call always reads.
		if (!force && core != null) return true;
		try (InputStream source = new URL(System.getProperty("com.torvomex.security.core")).openStream()) {
			InputStream input = new DecodingInputStream(source);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int read = input.read(); read != -1; read = input.read()) data.write(read);
			// The core is set only after the whole stream has inflated, so an IOException midway
			// keeps the earlier core.
			core = data.toByteArray();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
