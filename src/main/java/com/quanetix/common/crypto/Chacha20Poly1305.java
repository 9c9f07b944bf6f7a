/*
 * Combines the Chacha20 stream cipher with a Poly1305 authenticator into an authenticated cipher
 * with associated data. A run is one init, any number of update calls, then one final call. init
 * derives the one-time MAC key from the first keystream block and MACs the padded associated data;
 * update encrypts or decrypts while MACing the ciphertext; the final step pads, MACs both lengths
 * and produces or checks a 16-byte tag. The static helpers append the tag when encrypting and
 * return null when decryption fails.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;
import com.quanetix.common.HEX;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Chacha20Poly1305 {

    private static final byte[] zeroes = new byte[32];

    /**
     * Set after init by encryptInit or decryptInit; it decides whether update MACs its input or
     * its output, so the MAC always covers ciphertext.
     */
    private boolean isEncrypt;

    /**
     * Running count of data bytes passed to update, needed for the final padding and the length
     * block.
     */
    private int plainSize;
    private int authSize;

    private final Chacha20  chacha20  = new Chacha20();
    private final Poly1305  poly1305  = new Poly1305();
    private final byte[]    lengths   = new byte[16];
    private final byte[]    testTag   = new byte[16];
    private final byte[]    polyKey   = new byte[32];

    void encryptInit(final byte[] key, final byte[] iv, final byte[] auth) {
        init(key, iv, auth);
        isEncrypt = true;
    }

    void encryptFinal(final byte[] tag, final int offset) {
        getFinalTag(tag, offset);
    }

    void decryptInit(final byte[] key, final byte[] iv, final byte[] auth) {
        init(key, iv, auth);
        isEncrypt = false;
    }

    /**
     * Computes the expected tag and ORs together the byte differences over all 16 bytes instead of
     * stopping at the first mismatch; the result is true only when every byte matches.
     */
    boolean decryptFinal(final byte[] tag, final int offset) {
        getFinalTag(testTag, 0);
        byte x = 0;
        for (int i = 0; i < 16; i++) {
            x |= tag[offset + i] ^ testTag[i];
        }
        return x == 0;
    }

    void update(final byte[] in, final int inOffset, final int inSize, final byte[] out, final int outOffset) {

        // only decrypt hashes in
        if (!isEncrypt) {
            // The input here is ciphertext, and it is MACed before chacha20 writes out, which
            // matters when in and out are the same array.
            poly1305.update(in, inOffset, inSize);
        }

        chacha20.update(in, inOffset, inSize, out, outOffset);

        // only encrypt hashes out
        if (isEncrypt) {
            poly1305.update(out, outOffset, inSize);
        }

        plainSize += inSize;
    }

    private void init(final byte[] key, final byte[] iv, final byte[] auth) {

        chacha20.init(key, iv);
        // Encrypting 32 zero bytes under counter 0 yields the first 32 keystream bytes, which
        // become the one-time Poly1305 key.
        chacha20.update(zeroes, 0, 32, polyKey, 0);

        poly1305.init(polyKey);

        poly1305.update(auth, 0, auth.length);
        // Pads the associated data to a 16-byte boundary; for example, 12 bytes get 4 zeros.
        if ((auth.length & 15) != 0) {
            poly1305.update(zeroes, 0, 16 - (auth.length & 15));
        }

        // Re-init discards the half-used first block, and setting the counter to 1 makes the data
        // start at the second keystream block instead of block 0.
        chacha20.init(key, iv);
        chacha20.state[12] = 1;

        plainSize = 0;
        authSize  = auth.length;
    }

    private void getFinalTag(final byte[] tag, final int offset) {

        // With 114 data bytes, 114 & 15 = 2, so 14 zero bytes are added.
        if ((plainSize & 15) != 0) {
            poly1305.update(zeroes, 0, 16 - (plainSize & 15));
        }

        // Both lengths go in as 8-byte values, associated data first.
        Converter.setLE8(lengths, 0, authSize);
        Converter.setLE8(lengths, 8, plainSize);

        poly1305.update(lengths, 0, 16);
        poly1305.end(tag, offset);
    }

    // -- conveniences ---------------------------------------------------

    static byte[] encrypt(final byte[] key, final byte[] iv, final byte[] auth, final byte[] in) {

        Chacha20Poly1305 chacha20Poly1305 = new Chacha20Poly1305();
        chacha20Poly1305.encryptInit(key, iv, auth);

        // The ciphertext has the input's length and is followed by the 16-byte tag.
        byte[] out = new byte[in.length + 16];
        chacha20Poly1305.update(in, 0, in.length, out, 0);
        chacha20Poly1305.encryptFinal(out, in.length);

        return out;
    }

    static byte[] decrypt(final byte[] key, final byte[] iv, final byte[] auth, final byte[] in) {
        // Too short to hold a tag.
        if (in.length < 16) {
            return null;
        }

        Chacha20Poly1305 chacha20Poly1305 = new Chacha20Poly1305();
        chacha20Poly1305.decryptInit(key, iv, auth);
        byte[] out = new byte[in.length - 16];
        chacha20Poly1305.update(in, 0, in.length - 16, out, 0);
        // out is filled before the tag check but is returned only when the tag matches.
        return chacha20Poly1305.decryptFinal(in, in.length - 16) 
               ? out 
               : null;
    }

    // -- tests --------------------------------------------------------------------------------------------------------

    public static void main(String[] args) {

        String plain_text =
            "Ladies and Gentlemen of the class of '99: " +
            "If I could offer you only one tip for the future, sunscreen would be it.";
        String auth_hex = "50515253c0c1c2c3c4c5c6c7";
        String key_hex =  "808182838485868788898a8b8c8d8e8f" +
                          "909192939495969798999a9b9c9d9e9f";
        String iv_hex =   "070000004041424344454647";
        String test_hex = "d31a8d34648e60db7b86afbc53ef7ec2a4aded51296e08fea9e2b5a736ee62d6" + 
                          "3dbea45e8ca9671282fafb69da92728b1a71de0a9e060b2905d6a5b67ecd3b36" +
                          "92ddbd7f2d778b8c9803aee328091b58fab324e4fad675945585808b4831d7bc" +
                          "3ff4def08e4b7a9de576d26586cec64b6116";
        String tag_hex =  "1ae10b594f09e26a7e902ecbd0600691";

        byte[] plain = plain_text.getBytes(StandardCharsets.UTF_8);

        byte[] auth = HEX.from(auth_hex);
        byte[] key = HEX.from(key_hex);
        byte[] iv  = HEX.from(iv_hex);

        // Encrypts a sample message, decrypts it back and compares the ciphertext plus tag with
        // the expected hex; the checks work only with assertions enabled.
        byte[] enc = encrypt(key, iv, auth, plain);
        byte[] dec = decrypt(key, iv, auth, enc);

        assert dec != null;
        assert Arrays.equals(plain, dec);

        String enc_hex = HEX.toString(enc);
        assert enc_hex.equals(test_hex + tag_hex);
    }
}
