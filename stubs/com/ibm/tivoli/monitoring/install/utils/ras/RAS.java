package com.ibm.tivoli.monitoring.install.utils.ras;

import java.util.Arrays;

/**
 * Stand-in for the installer's trace facility, written from the framework's calls: each call
 * writes one trace line to standard error with the level, the calling class and method, and
 * the values it was given.
 */
public class RAS {

	public static void entry(RASLevel level, Object... values) {
		trace("entry " + level, values);
	}

	public static void exit(RASLevel level, Object... values) {
		trace("exit " + level, values);
	}

	/**
	 * Writes the throwable with its stack trace.
	 */
	public static void exception(Throwable t) {
		trace("exception", new Object[0]);
		t.printStackTrace();
	}

	private static void trace(String what, Object[] values) {
		// 0 is getStackTrace, 1 this method, 2 the public method, 3 its caller.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
		System.err.println("RAS " + what + " " + caller.getClassName() + "." + caller.getMethodName() + " " + Arrays.toString(values));
	}
}
