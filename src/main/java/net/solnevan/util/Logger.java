package net.solnevan.util;

/**
 * Currently "prints" a string.
 */
public class Logger {
	/**
	 * Writes to standard output with a newline. No level, time or file is added.
	 */
	public static void log(String msg) {
		System.out.println(msg);
	}
}
