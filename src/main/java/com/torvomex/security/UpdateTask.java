package com.torvomex.security;

/**
 * Repeats the core check forever: ten hours after a successful check, ten minutes after a failed one.
 */
final class UpdateTask implements Runnable {
	/**
	 * Result of the last check.
	 */
	private boolean valid;
	
	/**
	 * Runs the check in an endless loop.
	 */
	@Override
	public final void run() {
		while (true) {
			valid = LemuelCube.updateCore(true);
			try {
				// 36000000 ms is ten hours and 600000 ms is ten minutes. An interrupt only cuts
				// one wait short.
				Thread.sleep(valid ? 36000000 : 600000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
}
