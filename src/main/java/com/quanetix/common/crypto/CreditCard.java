package com.quanetix.common.crypto;

import com.quanetix.common.HEX;

import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * CVV and natural PIN derivation from DES-based MACs over digits packed two per byte.
 */
public class CreditCard {
	public static class CVV {

		/**
		 * Calculate a 3 digit CVV
		 *
		 * @param key      as hex string
		 * @param authData decimal string
		 */
		public static String calculate(String key, String authData) {
			return fromMac(calculateMac(key, authData));
		}

		/**
		 * Calculate a 3 digit CVV
		 *
		 * @param key      16 byte key
		 * @param authData decimal string
		 */
		public static String calculate(byte[] key, String authData) {
			return fromMac(calculateMac(key, authData));
		}

		/**
		 * @param key      As hex string
		 * @param authData PAN + expiration + service code
		 */
		public static byte[] calculateMac(String key, String authData) {
			return calculateMac(HEX.from(key), authData);
		}

		/**
		 * @param authData PAN + expiration + service code
		 */
		public static byte[] prepareAuthData(String authData) {
			// Up to 32 digits fill the 16-byte block two per byte, and shorter input leaves zero
			// nibbles. For example, "401" gives 0x40, 0x10, then zeros.
			if (authData.length() > 32) {
				throw new IllegalArgumentException("authData length is " + authData.length() + ", must not longer than 32");
			}

			byte[] authValue = new byte[16];
			for (int i = 0; i < authData.length(); i++) {
				char c = authData.charAt(i);
				if (c < '0' || c > '9') {
					throw new IllegalArgumentException("authData should contain only decimal characters");
				}
				if ((i & 1) == 0) {
					// An even index writes the high nibble and an odd index ORs the low nibble
					// into the same byte.
					authValue[i / 2] = (byte) ((c - '0') << 4);
				} else {
					authValue[i / 2] |= (byte) (c - '0');
				}
			}
			return authValue;
		}

		private static byte[] des(byte[] key, byte[] plain, boolean encrypt) {
			Cipher cipher = SystemProvider.Cipher.getInstance("DES/ECB/NoPadding");
			try {
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
				// Every input here is one 8-byte DES block, so update returns the whole result and
				// nothing is left for doFinal.
				return cipher.update(plain);
			} catch (InvalidKeyException e) {
				throw new ProviderException(e);
			}
		}

		/**
		 * The key is two single-DES halves. Block one is encrypted with k1 and XORed into block
		 * two, then encrypted with k1 again, and the result goes through k1 encrypt, k2 decrypt,
		 * k1 encrypt.
		 */
		private static byte[] calculateMac(byte[] key, byte[] authValue) {
			if (key.length != 16) {
				throw new IllegalArgumentException("key length is " + key.length + ", must be 16");
			}

			byte[] k1 = Arrays.copyOfRange(key, 0, 8);
			byte[] k2 = Arrays.copyOfRange(key, 8, 16);

			byte[] mac = des(k1, Arrays.copyOfRange(authValue, 0, 8), true);
			for (int i = 0; i < 8; i++) {
				mac[i] ^= authValue[8 + i];
			}
			mac = des(k1, mac, true);
			mac = des(k2, mac, false);
			mac = des(k1, mac, true);
			return mac;
		}

		/**
		 * @param authData PAN + expiration + service code
		 */
		public static byte[] calculateMac(byte[] key, String authData) {
			return calculateMac(key, prepareAuthData(authData));
		}

		/**
		 * Takes the nibbles 0-9 in MAC order first. If fewer than three are found, a second pass
		 * maps A-F to 0-5. For example, a MAC starting 0xA3 0xB7 0x2_ gives "372". mac must hold
		 * at least 8 bytes.
		 */
		public static String fromMac(byte[] mac) {
			char[] out = new char[3];
			int outLen = 0;
			for (int i = 0; outLen < 3 && i < 16; i++) {
				// Even i takes the high nibble and odd i the low one. The & 0xF drops the sign
				// bits from the byte shift.
				byte b = (byte) (((i & 1) == 0 ? (mac[i / 2] >> 4) : mac[i / 2]) & 0xF);
				if (b <= 9) {
					out[outLen++] = (char) ('0' + b);
				}
			}
			for (int i = 0; outLen < 3 && i < 16; i++) {
				byte b = (byte) (((i & 1) == 0 ? (mac[i / 2] >> 4) : mac[i / 2]) & 0xF);
				if (b >= 10) {
					out[outLen++] = (char) ('0' + b - 10);
				}
			}
			return new String(out);
		}

		private static void test(String keyHex, String auth, String cvv) {
			String s = calculate(keyHex, auth);
			boolean ok = s.equals(cvv);
			if (!ok) {
				throw new AssertionError("CVV test mismatch");
			}
		}

		/**
		 * Known-answer vectors; the first mismatch throws AssertionError.
		 */
		public static void test() {
			test("9AF3B414C39599952BFC814D14AFBDF6", "60190112345678900001250000002003", "659");
			test("0123456789ABCDEF0123456789ABCDEF", "40000000000000021601201", "481");
			test("0123456789ABCDEF0123456789ABCDEF", "40000000000000021601999", "177");
			test("0123456789ABCDEF0123456789ABCDEF", "40000000000000021601000", "779");
		}
	}

	public static class PIN {
		static final int MODE_3624 = 0;
		static final int MODE_NL = 1;
		static final int MODE_GE = 2;

		/**
		 * @param PAN            Decimal string
		 * @param decimalization Decimal or Hex
		 * @param mode           3624 or NL/GE
		 * @param key            As hex string
		 * @return PIN of 4 characters
		 */
		public static String calculateNatural(int mode, String key, String PAN, String decimalization) {
			return calculateNatural(mode, HEX.from(key), PAN, decimalization, 4);
		}

		/**
		 * @param PAN            Decimal string
		 * @param decimalization Decimal or Hex
		 * @param mode           3624 or NL/GE
		 * @param key            Triple DES key
		 * @return PIN of 4 characters
		 */
		public static String calculateNatural(int mode, byte[] key, String PAN, String decimalization) {
			return fromMac(mode, calculateMac(key, PAN), decimalization, 4);
		}

		/**
		 * @param PAN            Decimal string
		 * @param decimalization Decimal or Hex
		 * @param mode           3624 or NL/GE
		 * @param key            As hex string
		 * @param pinLen         PIN length
		 */
		public static String calculateNatural(int mode, String key, String PAN, String decimalization, int pinLen) {
			return calculateNatural(mode, HEX.from(key), PAN, decimalization, pinLen);
		}

		/**
		 * @param PAN            Decimal string
		 * @param decimalization Decimal or Hex
		 * @param mode           3624 or NL/GE
		 * @param key            Triple DES key
		 * @param pinLen         PIN length
		 */
		public static String calculateNatural(int mode, byte[] key, String PAN, String decimalization, int pinLen) {
			return fromMac(mode, calculateMac(key, PAN), decimalization, pinLen);
		}

		/**
		 * @param key Triple DES key
		 * @param PAN Decimal string
		 */
		public static byte[] calculateMac(byte[] key, String PAN) {
			return calculateMac(key, preparePAN(PAN));
		}

		/**
		 * @param PAN Up to 16 decimal digits
		 */
		public static byte[] preparePAN(String PAN) {

			// Up to 16 digits fill 8 bytes, one DES block, and a shorter PAN leaves zero nibbles
			// at the end.
			if (PAN.length() > 16) {
				throw new IllegalArgumentException("PAN length is " + PAN.length() + ", must not longer than 16");
			}

			byte[] out = new byte[8];
			for (int i = 0; i < PAN.length(); i++) {
				char c = PAN.charAt(i);
				if (c < '0' || c > '9') {
					throw new IllegalArgumentException("PAN should contain only decimal characters");
				}
				if ((i & 1) == 0) {
					out[i / 2] = (byte) ((c - '0') << 4);
				} else {
					out[i / 2] |= (byte) (c - '0');
				}
			}
			return out;
		}

		/**
		 * @param key Triple DES key
		 * @param PAN 8 bytes
		 */
		public static byte[] calculateMac(byte[] key, byte[] PAN) {
			Cipher cipher = SystemProvider.Cipher.getInstance("DESede/ECB/NoPadding");
			try {
				// A 16-byte double-length key is expanded to 24 bytes as K1|K2|K1 for DESede.
				if (key.length == 16) {
					byte[] fullKey = new byte[24];
					System.arraycopy(key, 0, fullKey, 0, 16);
					System.arraycopy(key, 0, fullKey, 16, 8);
					key = fullKey;
				}
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
				// preparePAN always yields exactly one 8-byte block.
				return cipher.update(PAN);
			} catch (InvalidKeyException e) {
				throw new ProviderException(e);
			}
		}

		/**
		 * @param mac            DES Triple Encrypted Natural PIN Digits
		 * @param decimalization Decimal or Hex
		 */
		public static String fromMac(int mode, byte[] mac, String decimalization, int pinLen) {
			// decimalization is indexed by nibble value, so it needs 16 characters. With an 8-byte
			// MAC, pinLen can be at most 16 for 3624 and at most 14 for NL/GE, which skip a byte.
			char[] out = new char[pinLen];
			int macOffset = 0;
			if ((mode == MODE_NL) || (mode == MODE_GE)) {
				// NL and GE skip the first byte of the MAC
				macOffset = 1;
			}
			for (int i = 0; i < pinLen; i++) {
				int x = mac[macOffset + i / 2];
				if (i % 2 == 0) {
					// For example, MAC byte 0xE5 with "0123456789012345" gives '4' from nibble 14,
					// then '5' from nibble 5.
					x >>= 4;
				}
				out[i] = decimalization.charAt(x & 0xf);
			}

			// For GE first digit cannot be 0
			if (mode == MODE_GE) {
				// For example, MAC E5A4FD... in GE mode skips E5. Nibble A maps to '0', which
				// becomes '1', so the PIN is "1453".
				if (out[0] == '0') {
					out[0] = '1';
				}
			}

			return new String(out);
		}

		private static void test(int mode, String keyHex, String PAN, String decimalization, String pin) {
			String s = calculateNatural(mode, keyHex, PAN, decimalization, pin.length());
			boolean ok = s.equals(pin);
			if (!ok) {
				throw new AssertionError("PIN test mismatch");
			}
		}

		private static void test(int mode, String macHex, String decimalization, String pin) {
			String s = fromMac(mode, HEX.from(macHex), decimalization, pin.length());
			boolean ok = s.equals(pin);
			if (!ok) {
				throw new AssertionError("PIN test mismatch");
			}
		}

		public static void test() {
			// The first three vectors check nibble selection from a fixed MAC. The last two run
			// the full PAN-to-PIN path.
			test(MODE_3624, "E5C1BD67B66AE7C6", "8351296477461538", "391365");
			test(MODE_NL, "8325A637B66EA7A8", "0123456789012345", "2506");
			test(MODE_GE, "E5A4FD67B66AE7C6", "0123456789012345", "1453");

			test(MODE_3624, "11111111111111111111111111111111", "7824464731112340", "0123456789012345", "2582");
			test(MODE_3624, "0525FE78567E53454525AE785674B045", "2546573457787501", "0123456789012345", "8314");
		}
	}
}
