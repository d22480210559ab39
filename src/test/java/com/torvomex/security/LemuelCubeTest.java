package com.torvomex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the core check and the background check of LemuelCube.
 */
public class LemuelCubeTest {
	/**
	 * Folder for the cores.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a core file and points the core's address at it.
	 * @param data Contents of the file.
	 * @throws IOException I/O error has occurred.
	 */
	private void pointAt(byte[] data) throws IOException {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		// The property is global and updateCore reads it on each read, so the last pointAt decides
		// the file.
		System.setProperty("com.torvomex.security.core", file.toURI().toString());
	}

	/**
	 * A valid core passes; a file that is not GZip and a core with a broken CRC fail; a held core stands unless forced.
	 * @throws IOException I/O error has occurred.
	 */
	@Test
	public void checksCore() throws IOException {
		byte[] core = DecodingInputStreamTest.gzip("core data".getBytes("UTF-8"));
		pointAt(core);
		// Forcing reads the file even when an earlier test left a core held.
		assertTrue(LemuelCube.updateCore(true));
		pointAt("core data".getBytes("UTF-8"));
		// Plain text has no GZip header, so the read fails and the core read before stays.
		assertFalse(LemuelCube.updateCore(true));
		core[core.length - 8] ^= 1;
		pointAt(core);
		assertFalse(LemuelCube.updateCore(true));
		// Unforced, the valid core from the first read still stands after both failures.
		assertTrue(LemuelCube.updateCore(false));
	}

	/**
	 * Loading LemuelCube starts a daemon thread that runs UpdateTask.
	 * @throws Exception The class is missing or the wait is interrupted.
	 */
	@Test
	public void loadingStartsBackgroundCheck() throws Exception {
		// Initializes the class, running its static block, unless an earlier test already did.
		Class.forName("com.torvomex.security.LemuelCube");
		// Polls up to 50 times, 100 ms apart, since the thread may not be in run yet.
		for (int tries = 0; tries < 50; tries++) {
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				if (!entry.getKey().isDaemon() || !entry.getKey().isAlive()) continue;
				for (StackTraceElement frame : entry.getValue()) if (frame.getClassName().equals(UpdateTask.class.getName()) && frame.getMethodName().equals("run")) return;
			}
			Thread.sleep(100);
		}
		fail("no daemon thread runs UpdateTask.run");
	}
}
