/*
 * Wraps the platform AES cipher in three ways: a reusable single-key block cipher in ECB mode with
 * no padding, one-shot GCM encryption and decryption that append or check an authentication tag,
 * and XTS with ciphertext stealing built from two ECB ciphers. The instance form sets up its key
 * lazily, so the first encrypt or decrypt call picks the cipher's direction. XTS uses an AES
 * instance to derive its starting tweak and a GF(2^128) multiply helper to advance the tweak
 * between blocks. Failures are rethrown as unchecked exceptions, except GCM tag failures, which
 * keep their checked type.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;

import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AES {

    private Cipher cipher;

    /**
     * Held only until the first encrypt or decrypt call, which initializes the cipher with it and
     * then sets it to null, so non-null means the cipher is not yet initialized.
     */
    byte[] key;

    public AES(final byte[] key) {
        this.key = key;
        cipher = SystemProvider.Cipher.getInstance("AES/ECB/NoPadding");
    }

    /**
     * Initializes the cipher once, in the mode of whichever call comes first; afterwards key is
     * null and the mode argument is ignored, so one instance serves a single direction. A bad key
     * length surfaces as IllegalArgumentException.
     */
    private void checkInit(final int mode) {
        try {
            if (key != null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
                key = null;
            }
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] encrypt(final byte[] in) {
        checkInit(Cipher.ENCRYPT_MODE);
        // With ECB and no padding, update returns output only for whole 16-byte blocks and keeps
        // any remainder inside the cipher for the next call.
        return cipher.update(in);
    }

    public AES encrypt(final byte[] in, final int inOffset, final int inLength, final byte[] out, final int outOffset) {
        try {
            checkInit(Cipher.ENCRYPT_MODE);
            // The byte count that update returns is dropped, so the caller must size out for the
            // whole blocks written from outOffset.
            cipher.update(in, inOffset, inLength, out, outOffset);
            return this;
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] decrypt(final byte[] in) {
        checkInit(Cipher.DECRYPT_MODE);
        return cipher.update(in);
    }

    public AES decrypt(final byte[] in, final int inOffset, final int inLength, final byte[] out, final int outOffset) {
        try {
            checkInit(Cipher.DECRYPT_MODE);
            cipher.update(in, inOffset, inLength, out, outOffset);
            return this;
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // -- conveniences ---------------------------------------------------

    static byte[] encrypt(final byte[] key, final byte[] in) {
        // Each call builds a fresh instance, so the key is set up again every time.
        return new AES(key).encrypt(in);
    }

    static byte[] decrypt(final byte[] key, final byte[] in) {
        return new AES(key).decrypt(in);
    }

    // -- cipher modes ------------------------------------------------------------------------------------------------------------------------------------

    public static final class GCM {

        public static byte[] encrypt(final byte[] key, final byte[] iv, final int tagLen, final byte[] in) {
            return encrypt(key, iv, null, tagLen, in);
        }

        /**
         * tagLen is in bytes, and the result is the ciphertext followed by the tag; for example,
         * 20 input bytes with tagLen 16 give a 36-byte array.
         */
        public static byte[] encrypt(final byte[] key, final byte[] iv, final byte[] aad, final int tagLen, final byte[] in) {
            try {
                byte[] out = new byte[in.length + tagLen];
                // GCMParameterSpec takes the tag length in bits, hence the multiply by 8.
                GCMParameterSpec params = new GCMParameterSpec(tagLen * 8, iv);
                Cipher cipher = SystemProvider.Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), params);
                // A null or empty aad adds no associated data, so the overload without aad matches
                // passing an empty one.
                if (aad != null && aad.length > 0) {
                    cipher.updateAAD(aad);
                }
                int tempSize = cipher.update(in, 0, in.length, out, 0);
                // doFinal writes whatever update held back and then the tag, starting just past
                // the bytes update produced.
                cipher.doFinal(out, tempSize);
                return out;
            }
            catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        public static byte[] decrypt(final byte[] key, final byte[] iv, final int tagLen, final byte[] in) throws AEADBadTagException {
            return decrypt(key, iv, null, tagLen, in);
        }

        /**
         * Expects in as ciphertext followed by a tagLen-byte tag, made with the same key, iv, aad
         * and tagLen, and returns in.length - tagLen plaintext bytes.
         */
        public static byte[] decrypt(final byte[] key, final byte[] iv, final byte[] aad, final int tagLen, final byte[] in) throws AEADBadTagException {
            try {
                byte[] out = new byte[in.length - tagLen];
                GCMParameterSpec params = new GCMParameterSpec(tagLen * 8, iv);
                Cipher cipher = SystemProvider.Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), params);
                if (aad != null && aad.length > 0) {
                    cipher.updateAAD(aad);
                }
                int tempSize = cipher.update(in, 0, in.length, out, 0);
                // The tag is checked here, and on a mismatch doFinal throws AEADBadTagException,
                // so out is not returned.
                cipher.doFinal(out, tempSize);
                return out;
            }
            catch (AEADBadTagException e) {
                throw e;
            }
            catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public static final class XTS {

        /**
         * Multiplies the 16-byte tweak by x in GF(2^128), in place. The two 8-byte halves are read
         * low half first, and the 128-bit value is shifted left by one, carrying the low half's
         * top bit into the high half. If the top bit fell out, 0x87 is XORed into the lowest byte
         * as the field reduction.
         */
        private static void gfMulX128LE(final byte[] tweak) {
            long whiteningLo = Converter.getLE8(tweak, 0);
            long whiteningHi = Converter.getLE8(tweak, 8);
            int finalCarry = 0 == (whiteningHi & 0x8000000000000000L)
                             ? 0 
                             : 0x87;
            whiteningHi = (whiteningHi << 1) | (whiteningLo >>> 63);
            whiteningLo = (whiteningLo << 1) ^ finalCarry;
            Converter.setLE8(tweak, 0, whiteningLo);
            Converter.setLE8(tweak, 8, whiteningHi);
        }

        /**
         * XORs exactly 16 bytes; dst may be the same array as a source, as the tail steps do with
         * temp.
         */
        private static void xor(final byte[] dst, final int dstOffset, final byte[] src1, final int srcOffset1, final byte[] src2, final int srcOffset2) {
            for (int i = 0; i < 16; i++) {
                dst[dstOffset + i] = (byte)(src1[srcOffset1 + i] ^ src2[srcOffset2 + i]);
            }
        }

        /**
         * key must hold 32 bytes: the first 16 key the data cipher and the last 16 key the tweak
         * cipher. The starting tweak comes from encrypting a zero block, so the data unit number
         * is fixed at zero. Each full block becomes E(P xor T) xor T, and T is then multiplied by
         * x for the next block.
         */
        static byte[] encrypt(final byte[] key, final byte[] plain) {

            byte[] encrypted = new byte[plain.length];

            try {

                byte[] k1 = Arrays.copyOfRange(key, 0, 16);
                byte[] k2 = Arrays.copyOfRange(key, 16, 32);

                byte[] iv = new byte[16];
                byte[] tweak = new AES(k2).encrypt(iv);

                Cipher cipher = SystemProvider.Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1, "AES"));

                byte[] temp = new byte[16];

                int n = plain.length / 16;
                for (int i = 0, offset = 0; i < n; i++, offset += 16) {
                    xor(temp, 0, tweak, 0, plain, offset);
                    // Encrypts temp in place; with exactly 16 input bytes, ECB outputs one block
                    // each time.
                    cipher.update(temp, 0, 16, temp);
                    xor(encrypted, offset, temp, 0, tweak, 0);
                    gfMulX128LE(tweak);
                }

                // ciphertext stealing if not multiple of 16
                int offset = n * 16;
                // For example, with 40 bytes, n = 2 and tail = 8. The first 8 bytes of the second
                // ciphertext block become the last 8 output bytes. The 8 plaintext bytes plus that
                // block's other 8 bytes are encrypted with the third tweak, and the result
                // overwrites output bytes 16 to 31. The step reads the previous full block, so it
                // relies on at least 16 input bytes.
                if (offset < plain.length) {
                    int tail = plain.length - offset;

                    for (int j = 0; j < tail; j++) {
                        encrypted[offset + j] = encrypted[offset + j - 16];
                    }

                    for (int j = 0; j < tail; j++) {
                        temp[j] = plain[offset + j];
                    }

                    for (int j = tail; j < 16; j++) {
                        temp[j] = encrypted[offset + j - 16];
                    }

                    xor(temp, 0, temp, 0, tweak, 0);
                    cipher.update(temp, 0, 16, temp);
                    xor(encrypted, offset - 16, temp, 0, tweak, 0);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }

            return encrypted;
        }

        /**
         * Reverses encrypt with the same 32-byte key split. When the input ends in a partial tail,
         * encrypt's stealing step wrote the last full block with the later tweak, so the loop
         * swaps the tweak order for that block.
         */
        static byte[] decrypt(final byte[] key, final byte[] encrypted) {
            byte[] plain = new byte[encrypted.length];

            try {
                byte[] k1 = Arrays.copyOfRange(key, 0, 16);
                byte[] k2 = Arrays.copyOfRange(key, 16, 32);

                byte[] iv = new byte[16];
                byte[] tweak = new AES(k2).encrypt(iv);
                byte[] savedTweak = new byte[16];

                Cipher cipher = SystemProvider.Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k1, "AES"));

                byte[] temp = new byte[16];

                int n = encrypted.length / 16;
                int tail = encrypted.length - (n * 16);

                for (int i = 0, offset = 0; i < n; i++, offset += 16) {
                    // On the last full block of an input with a tail, keep the current tweak for
                    // the tail step and decrypt this block with the next tweak; with 40 bytes, the
                    // block at 16 uses the third tweak.
                    if (tail > 0 && i == n - 1) {
                        System.arraycopy(tweak, 0, savedTweak, 0, 16);
                        gfMulX128LE(tweak);
                    }
                    xor(temp, 0, tweak, 0, encrypted, offset);
                    cipher.update(temp, 0, 16, temp);
                    xor(plain, offset, temp, 0, tweak, 0);
                    gfMulX128LE(tweak);
                }

                if (tail > 0) {
                    int offset = n * 16;

                    for (int j = 0; j < tail; j++) {
                        // The block just decrypted holds the tail plaintext in its first tail
                        // bytes and the stolen ciphertext bytes after them, so its first part is
                        // copied to the end.
                        plain[offset + j] = plain[offset + j - 16];
                    }

                    for (int j = 0; j < tail; j++) {
                        temp[j] = encrypted[offset + j];
                    }

                    // temp now rebuilds the full ciphertext block of the second-to-last position
                    // from the tail ciphertext plus the stolen bytes.
                    for (int j = tail; j < 16; j++) {
                        temp[j] = plain[offset + j - 16];
                    }

                    // savedTweak holds the tweak of the second-to-last position, as encrypt applied
                    // it.
                    xor(temp, 0, temp, 0, savedTweak, 0);
                    cipher.update(temp, 0, 16, temp);
                    xor(plain, offset - 16, temp, 0, savedTweak, 0);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }

            return plain;
        }
    }
}
