package com.evderex.advapi;

import com.quanetix.common.HEX;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Byte and string helpers of the SDE API.
 */
final class SDEUtils {
	/**
	 * The tweak string's UTF-8 bytes, as sent in the key derivation.
	 */
	static byte[] generateTweak(String tweak) throws UnsupportedEncodingException {
		return tweak.getBytes("UTF-8");
	}

	/**
	 * Token string of a PRF value: lower-case hex.
	 */
	static String bytesToStringTP(byte[] in) {
		return HEX.toString(in);
	}

	/**
	 * Lower-case hex: for byte strings of equal length, the strings compare as the bytes do
	 * (unsigned).
	 */
	static String bytesToStringOP(byte[] in) {
		return HEX.toString(in);
	}

	static byte[] stringToBytesOP(String in) {
		return HEX.from(in);
	}

	/**
	 * in followed by n bytes b; n of 0 or less adds nothing.
	 */
	static byte[] addTailing(byte[] in, byte b, int n) {
		// Math.max keeps a negative n from shrinking the copy: n of -2 on 3 bytes still gives 3
		// bytes.
		byte[] out = Arrays.copyOf(in, in.length + Math.max(n, 0));
		Arrays.fill(out, in.length, out.length, b);
		return out;
	}

	/**
	 * in without its trailing bytes equal to b.
	 */
	static byte[] removeTailing(byte[] in, byte b) {
		int len = in.length;
		while (len > 0 && in[len - 1] == b) len--;
		// An array made only of b bytes gives an empty array.
		return Arrays.copyOf(in, len);
	}

	/**
	 * n bytes b followed by in.
	 */
	static byte[] addLeading(byte[] in, byte b, int n) {
		// n must be 0 or more. A negative n throws, either here or in Arrays.fill.
		byte[] out = new byte[n + in.length];
		Arrays.fill(out, 0, n, b);
		System.arraycopy(in, 0, out, n, in.length);
		return out;
	}

	/**
	 * Reverses in in place.
	 */
	static void reverseBytes(byte[] in) {
		// With an odd length, i < j stops at the middle byte, which stays in place.
		for (int i = 0, j = in.length - 1; i < j; i++, j--) {
			byte t = in[i];
			in[i] = in[j];
			in[j] = t;
		}
	}
}
