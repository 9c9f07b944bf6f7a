package com.quanetix.common.crypto;

import com.quanetix.common.Converter;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Format-preserving encryption with a 32-byte session key: deterministic, and the output has the
 * length and the layout of the input. Malformed input is refused with IllegalArgumentException.
 *
 * The format strings of CreditCard, USPhone and SSN have one character per input character: '#'
 * stands for a digit, which is encrypted, and any other character must appear as is and is kept.
 * With a null format, digits are encrypted wherever they are and the kind's separators are kept.
 */
public final class FPE {
	private static final int ROUNDS = 10;

	/**
	 * FF1-style alternating Feistel network over a string of digits in one radix: the first n/2
	 * digits against the rest. Each round adds to one half, digit by digit modulo the radix, digits
	 * drawn from HMAC-SHA256 over the radix, the length, the round number and the other half, so
	 * every round is a permutation and the cost is linear in the length. One digit (n = 1) gets a
	 * key-dependent shift.
	 */
	static int[] feistel(byte[] key, int radix, int[] x, boolean enc) {
		int n = x.length;
		// For odd n the second half is one longer; each round swaps the lengths, so the even count
		// of 10 rounds ends with the halves at their original lengths.
		int[] a = Arrays.copyOfRange(x, 0, n / 2);
		int[] b = Arrays.copyOfRange(x, n / 2, n);
		for (int j = 0; j < ROUNDS; j++) {
			if (enc) {
				int[] c = round(key, radix, n, j, b, a, 1);
				a = b;
				b = c;
			}
			else {
				// Decryption runs the rounds backwards with the roles of the halves swapped,
				// subtracting what encryption added.
				int[] c = round(key, radix, n, ROUNDS - 1 - j, a, b, -1);
				b = a;
				a = c;
			}
		}
		int[] out = Arrays.copyOf(a, n);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * Returns x plus (sign 1) or minus (sign -1) the round function of the other half.
	 */
	private static int[] round(byte[] key, int radix, int n, int i, int[] other, int[] x, int sign) {
		byte[] buf = new byte[other.length * 4];
		for (int k = 0; k < other.length; k++) Converter.setBE4(buf, k * 4, other[k]);
		// The other half goes in as 4 bytes per digit; the round number fits in one byte since
		// ROUNDS is 10.
		byte[] seed = new HMAC.SHA256(key).update(radix).update(n).update((byte) i).update(buf).end();

		// Each digit takes 8 bytes of the HMAC stream, so the bias of the reduction is negligible.
		HMAC prf = new HMAC.SHA256(seed);
		int[] c = new int[x.length];
		byte[] block = null;
		for (int k = 0; k < x.length; k++) {
			// One 32-byte HMAC-SHA256 output feeds four digits of 8 bytes each; a new block is
			// drawn at every fourth digit.
			if ((k & 3) == 0) block = prf.update(k).end();
			int y = (int) Long.remainderUnsigned(Converter.getBE8(block, (k & 3) * 8), radix);
			c[k] = Math.floorMod(x[k] + sign * y, radix);
		}
		return c;
	}

	/**
	 * Digits of in: those at the '#' positions of format, or with a null format all digits, the
	 * other characters being separators. Anything else is refused.
	 */
	private static int[] digits(String in, String format, String separators, String what) {
		if (format != null && format.length() != in.length()) throw new IllegalArgumentException("Invalid " + what);
		int[] d = new int[in.length()];
		int n = 0;
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			// With a null format every character outside separators must be a digit.
			boolean digit = format == null ? separators.indexOf(c) < 0 : format.charAt(i) == '#';
			if (digit && c >= '0' && c <= '9') d[n++] = c - '0';
			else if (digit || (format != null && c != format.charAt(i))) throw new IllegalArgumentException("Invalid " + what);
		}
		return Arrays.copyOf(d, n);
	}

	/**
	 * Writes d back into the digit positions of in, as found by digits.
	 */
	private static String replaceDigits(String in, String format, int[] d) {
		char[] out = in.toCharArray();
		for (int i = 0, n = 0; i < out.length; i++) {
			if (format == null ? out[i] >= '0' && out[i] <= '9' : format.charAt(i) == '#') out[i] = (char) ('0' + d[n++]);
		}
		return new String(out);
	}

	/**
	 * Generic strings, code point by code point. The alphabet is every code point except the
	 * surrogates, restricted to the basic plane when BMPOnly; the output has as many code points
	 * (and so, when BMPOnly, as many chars) as the input. Lone surrogates, and characters outside the
	 * basic plane when BMPOnly, are refused.
	 */
	public static final class STR {
		public static String encrypt(byte[] key, String in, boolean BMPOnly) {
			return crypt(key, in, BMPOnly, true);
		}

		public static String decrypt(byte[] key, String in, boolean BMPOnly) {
			return crypt(key, in, BMPOnly, false);
		}

		private static String crypt(byte[] key, String in, boolean BMPOnly, boolean enc) {
			// Surrogates D800-DFFF are cut out of the alphabet: the basic plane gives 0x10000 -
			// 0x800 = 63488 values, full Unicode 1112064.
			int radix = (BMPOnly ? 0x10000 : 0x110000) - 0x800;
			int[] x = in.codePoints().toArray();
			for (int i = 0; i < x.length; i++) {
				if ((x[i] >= 0xD800 && x[i] < 0xE000) || x[i] >= radix + 0x800) throw new IllegalArgumentException("Invalid string");
				// Shifted down over the surrogate gap so the digits are contiguous: U+E000 becomes
				// 0xD800.
				if (x[i] >= 0xE000) x[i] -= 0x800;
			}
			StringBuilder out = new StringBuilder(in.length());
			for (int c : feistel(key, radix, x, enc)) out.appendCodePoint(c < 0xD800 ? c : c + 0x800);
			return out.toString();
		}
	}

	/**
	 * E-mail addresses local@domain: a dot-atom local part, a domain of at least two labels of
	 * letters, digits and inner hyphens, and a top-level domain of letters. The letters and digits
	 * before the top-level domain are encrypted over [0-9A-Za-z]; every other character and the
	 * top-level domain stay in place, so the result is a valid address of the same length. An
	 * address longer than maxLen is refused.
	 */
	public static final class EMail {
		private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		private static final Pattern FORMAT = Pattern.compile(
				"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

		public static String encrypt(byte[] key, String in, int maxLen) {
			// The limit applies to encryption only; decryption takes any length.
			if (in.length() > maxLen) throw new IllegalArgumentException("E-mail address longer than " + maxLen);
			return crypt(key, in, true);
		}

		public static String decrypt(byte[] key, String in) {
			return crypt(key, in, false);
		}

		private static String crypt(byte[] key, String in, boolean enc) {
			if (!FORMAT.matcher(in).matches()) throw new IllegalArgumentException("Invalid e-mail address");
			// The top-level domain after the last dot is left out, so it stays letters only.
			int end = in.lastIndexOf('.');
			char[] out = in.toCharArray();
			int[] x = new int[end];
			int n = 0;
			for (int i = 0; i < end; i++) {
				if (ALNUM.indexOf(out[i]) >= 0) x[n++] = ALNUM.indexOf(out[i]);
			}
			// Only letters and digits enter the network, so '@', dots, hyphens and other symbols
			// keep their places and the labels stay valid.
			x = feistel(key, ALNUM.length(), Arrays.copyOf(x, n), enc);
			for (int i = 0, k = 0; i < end; i++) {
				if (ALNUM.indexOf(out[i]) >= 0) out[i] = ALNUM.charAt(x[k++]);
			}
			return new String(out);
		}
	}

	/**
	 * Card numbers of 12 to 19 digits with a valid Luhn check digit; with a null format, spaces and
	 * hyphens may separate them. All digits but the check digit are encrypted and the check digit is
	 * computed anew, so the result passes the Luhn check too.
	 */
	public static final class CreditCard {
		public static String encrypt(byte[] key, String in, String format) {
			return crypt(key, in, format, true);
		}

		public static String decrypt(byte[] key, String in, String format) {
			return crypt(key, in, format, false);
		}

		private static String crypt(byte[] key, String in, String format, boolean enc) {
			int[] d = digits(in, format, " -", "credit card number");
			int n = d.length;
			if (n < 12 || n > 19 || luhn(d) != 0) throw new IllegalArgumentException("Invalid credit card number");
			// The check digit is dropped before encryption; copyOf appends a 0 in its position
			// before luhn runs.
			d = Arrays.copyOf(feistel(key, 10, Arrays.copyOf(d, n - 1), enc), n);
			// With a check digit of 0 the sum is s, so (10 - s) % 10 makes the total a multiple of
			// 10; s = 0 gives 0.
			d[n - 1] = (10 - luhn(d)) % 10;
			return replaceDigits(in, format, d);
		}

		/**
		 * Luhn sum modulo 10, the last digit being the check digit.
		 */
		private static int luhn(int[] d) {
			int s = 0;
			for (int i = d.length - 1, k = 0; i >= 0; i--, k++) {
				// Every second digit from the right is doubled, and a two-digit result loses 9: 8
				// becomes 16, then 7.
				int v = d[i] << (k & 1);
				s += v > 9 ? v - 9 : v;
			}
			return s % 10;
		}
	}

	/**
	 * US (NANP) numbers of 10 digits, area code and exchange each starting with 2 to 9; with a null
	 * format, spaces, hyphens, dots and parentheses may separate them. Encryption walks the cycle
	 * until the result is valid again.
	 */
	public static final class USPhone {
		public static String encrypt(byte[] key, String in, String format) {
			return crypt(key, in, format, true);
		}

		public static String decrypt(byte[] key, String in, String format) {
			return crypt(key, in, format, false);
		}

		private static boolean valid(int[] d) {
			return d.length == 10 && d[0] >= 2 && d[3] >= 2;
		}

		private static String crypt(byte[] key, String in, String format, boolean enc) {
			int[] d = digits(in, format, " -.()", "US phone number");
			if (!valid(d)) throw new IllegalArgumentException("Invalid US phone number");
			// feistel is a permutation of all 10-digit strings, so repeating it from a valid
			// number reaches a valid one again, and decryption walks the same cycle back.
			do {
				d = feistel(key, 10, d, enc);
			} while (!valid(d));
			return replaceDigits(in, format, d);
		}
	}

	/**
	 * Social security numbers of 9 digits: area 001-899 but not 666, group 01-99, serial 0001-9999;
	 * with a null format, spaces and hyphens may separate them. Encryption walks the cycle until the
	 * result is valid again.
	 */
	public static final class SSN {
		public static String encrypt(byte[] key, String in, String format) {
			return crypt(key, in, format, true);
		}

		public static String decrypt(byte[] key, String in, String format) {
			return crypt(key, in, format, false);
		}

		private static boolean valid(int[] d) {
			if (d.length != 9) return false;
			int area = d[0] * 100 + d[1] * 10 + d[2];
			// (d[3] | d[4]) is zero only when both digits are zero, i.e. group 00.
			return area != 0 && area != 666 && area < 900 && (d[3] | d[4]) != 0 && (d[5] | d[6] | d[7] | d[8]) != 0;
		}

		private static String crypt(byte[] key, String in, String format, boolean enc) {
			int[] d = digits(in, format, " -", "SSN");
			if (!valid(d)) throw new IllegalArgumentException("Invalid SSN");
			do {
				d = feistel(key, 10, d, enc);
			} while (!valid(d));
			return replaceDigits(in, format, d);
		}
	}
}
