/*
 * Converts between Java strings and UTF-8 byte arrays, and tests whether a string is null or
 * empty.
 */
package com.quanetix.common;

import java.nio.charset.StandardCharsets;

public final class STR {
	public static byte[] utf8(String in) {
		return in.getBytes(StandardCharsets.UTF_8);
	}

	public static String utf8(byte[] in) {
		return new String(in, StandardCharsets.UTF_8);
	}
	
	public static boolean nullOrEmpty(String in) {
		return in == null || in.isEmpty();
	}
}
