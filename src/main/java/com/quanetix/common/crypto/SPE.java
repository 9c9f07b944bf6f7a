package com.quanetix.common.crypto;

/**
 * Size-preserving encryption with a 32-byte session key: deterministic, it encrypts the low bits
 * bits of in, read as a little-endian bit string (bit 0 is the low bit of in[0]), and leaves the
 * other bits of in untouched. A whole input of 16 bytes or more goes through AES-XTS; anything
 * else (1 to 127 bits, or part of a byte) through a balanced Feistel network over the bits.
 */
public final class SPE {
	public static byte[] encrypt(byte[] key, byte[] in, int bits) {
		return crypt(key, in, bits, true);
	}

	public static byte[] decrypt(byte[] key, byte[] in, int bits) {
		return crypt(key, in, bits, false);
	}

	private static byte[] crypt(byte[] key, byte[] in, int bits, boolean enc) {
		if (bits < 0 || bits > in.length * 8) throw new IllegalArgumentException("Invalid bit count");
		// XTS is used only when every bit of a 16-byte-or-longer input is encrypted; 16 bytes with
		// bits = 127 go through the Feistel network.
		if (in.length >= 16 && bits == in.length * 8) return enc ? AES.XTS.encrypt(key, in) : AES.XTS.decrypt(key, in);

		int[] x = new int[bits];
		// Bit i is bit (i & 7) of byte i >> 3, e.g. i = 10 is bit 2 of in[1].
		for (int i = 0; i < bits; i++) x[i] = (in[i >> 3] >> (i & 7)) & 1;
		x = FPE.feistel(key, 2, x, enc);
		byte[] out = in.clone();
		// Clears, then sets, each encrypted bit. Bits from index bits upward keep their values
		// from the clone of in.
		for (int i = 0; i < bits; i++) out[i >> 3] = (byte) ((out[i >> 3] & ~(1 << (i & 7))) | (x[i] << (i & 7)));
		return out;
	}
}
