package com.quanetix.common;

/**
 * Hexadecimal digits and strings.
 */
public final class HEX {
	public static final char[] chars = "0123456789abcdef".toCharArray();
	public static final char[] upChars = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the value of one hex digit (either case), or -1 for a non-hex character
	 */
	public static int from(char c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		return -1;
	}

	/**
	 * Two digits per byte, either case; throws IllegalArgumentException on a non-hex character or an
	 * odd length.
	 */
	public static byte[] from(String in) {
		// Checked first, so a trailing half byte is never silently dropped.
		if ((in.length() & 1) != 0) throw new IllegalArgumentException("Odd hex length");
		byte[] out = new byte[in.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = from(in.charAt(i * 2));
			int lo = from(in.charAt(i * 2 + 1));
			if (hi < 0 || lo < 0) throw new IllegalArgumentException("Invalid hex character");
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Lower case, two digits per byte.
	 */
	public static String toString(byte[] in) {
		char[] out = new char[in.length * 2];
		for (int i = 0; i < in.length; i++) {
			// The mask removes the sign extension of >>: byte 0xAB is -85, -85 >> 4 is -6, and -6
			// & 0xf is 10, the digit 'a'.
			out[i * 2] = chars[(in[i] >> 4) & 0xf];
			out[i * 2 + 1] = chars[in[i] & 0xf];
		}
		return new String(out);
	}

	/**
	 * Eight lower-case digits without a "0x" prefix (the callers add it).
	 */
	public static String toString(int in) {
		return String.format("%08x", in);
	}

	/**
	 * Two lower-case digits without a "0x" prefix (the callers add it).
	 */
	public static String toString(byte in) {
		// The mask makes a negative byte print as its two unsigned digits, e.g. -1 as "ff".
		return String.format("%02x", in & 0xff);
	}
}
