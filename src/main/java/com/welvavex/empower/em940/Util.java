package com.welvavex.empower.em940;

public class Util {
	
	// Null checks that throw IllegalArgumentException instead of NullPointerException.
	public static <T> void requireNonNull(T obj, String fmt) {
		if (obj == null)
			throw new IllegalArgumentException(fmt);
	}
	
	/**
	 * Same check, but the exception carries no message.
	 */
	public static <T> void requireNonNull(T obj) {
		if (obj == null)
			throw new IllegalArgumentException();
	}
}
