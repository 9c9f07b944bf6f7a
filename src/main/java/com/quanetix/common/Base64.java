package com.quanetix.common;

/**
 * Base64 decoding, handed on to java.util.Base64.
 */
public final class Base64 {
	/**
	 * Standard alphabet; line breaks (as in PEM or MIME text) are ignored.
	 */
	public static byte[] decode(String in) {
		return java.util.Base64.getMimeDecoder().decode(in);
	}

	/**
	 * URL-safe alphabet, padding optional (JWT parts).
	 */
	public static byte[] decodeUrl(String in) {
		// Unlike decode, line breaks or other non-alphabet characters make this throw
		// IllegalArgumentException.
		return java.util.Base64.getUrlDecoder().decode(in);
	}
}
