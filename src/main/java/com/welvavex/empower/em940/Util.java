package com.welvavex.empower.em940;

class Util {
	
	// Null checks that throw IllegalArgumentException instead of NullPointerException.
	static <T> void requireNonNull(T obj, String fmt) {
		if (obj == null)
			throw new IllegalArgumentException(fmt);
	}
	
	/**
	 * Same check, but the exception carries no message.
	 */
	static <T> void requireNonNull(T obj) {
		if (obj == null)
			throw new IllegalArgumentException();
	}
}
