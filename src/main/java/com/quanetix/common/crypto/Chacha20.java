/*
 * Implements the ChaCha20 stream cipher. init loads a 16-word state from constants, a 32-byte key
 * and an 8-, 12- or 16-byte iv; nextBlock runs 20 rounds to fill a 64-byte keystream buffer and
 * advances the counter; update XORs input with that keystream. The position in the buffer is kept
 * between update calls, so feeding data in pieces of any size gives the same output as one call.
 * Encryption and decryption are the same operation, and main checks the keystream against fixed
 * vectors.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;
import com.quanetix.common.HEX;

import java.security.ProviderException;
import java.util.Arrays;

public class Chacha20 {

    public static int KEY_SIZE = 32;
    public static int BLOCK_SIZE = 64;

    /**
     * Package-visible so Chacha20Poly1305 can set the block counter in state[12] after init.
     */
    int[] state = new int[16];

    /**
     * Working copy of state that the rounds change, kept as a field so no array is allocated per
     * block.
     */
    private int[] x      = new int[16];
    private byte[] buffer = new byte[BLOCK_SIZE];
    /**
     * Number of bytes of buffer already used; 0 means no partly used block is pending.
     */
    private int offset;

    public void init(final byte[] key, final byte[] iv) {

        if (key.length != KEY_SIZE) {
            throw new ProviderException("Invalid key size");
        }
        if (iv.length != 8 && iv.length != 12 && iv.length != 16) {
            throw new ProviderException("Invalid IV size");
        }

        // the last 4 state words hold a zeroed counter followed by the iv words;
        // the shorter the iv, the more words the counter gets
        int nonceWords = iv.length / 4;
        // With a 12-byte iv there are 3 nonce words and 1 counter word, so the counter is
        // state[12] and the nonce fills state[13..15]; with 8 bytes the counter takes state[12]
        // and state[13].
        int counterWords = 4 - nonceWords;

        // Drops any keystream left over from a previous run.
        offset = 0;

        // Fixed constant words of the ChaCha state layout.
        state[0] = 0x61707865;
        state[1] = 0x3320646e;
        state[2] = 0x79622d32;
        state[3] = 0x6b206574;
        for (int i = 0; i < 8; i++) {
            state[4 + i] = Converter.getLE4(key, i << 2);
        }

        for (int i = 0; i < counterWords; i++) {
            state[12 + i] = 0;
        }
        for (int i = 0; i < nonceWords; i++) {
            state[12 + counterWords + i] = Converter.getLE4(iv, i << 2);
        }
    }

    private static int ROTL(final int a, final int b) {
        // Rotates left by b bits; the callers pass 7, 8, 12 or 16.
        return (a << b) | (a >>> (32 - b));
    }

    private void QR(final int a, final int b, final int c, final int d) {
        x[a] += x[b]; x[d] = ROTL(x[d] ^ x[a], 16);
        x[c] += x[d]; x[b] = ROTL(x[b] ^ x[c], 12);
        x[a] += x[b]; x[d] = ROTL(x[d] ^ x[a], 8);
        x[c] += x[d]; x[b] = ROTL(x[b] ^ x[c], 7);
    }

    private void nextBlock() {
        System.arraycopy(state, 0, x, 0, 16);

        // Each pass does one column round and one diagonal round, so 10 passes make 20 rounds.
        for (int i = 0; i < 20; i += 2) {
            QR( 0,  4,  8, 12);
            QR( 1,  5,  9, 13);
            QR( 2,  6, 10, 14);
            QR( 3,  7, 11, 15);
            QR( 0,  5, 10, 15);
            QR( 1,  6, 11, 12);
            QR( 2,  7,  8, 13);
            QR( 3,  4,  9, 14);
        }

        for (int i = 0; i < 16; i++) {
            // Adding the original state to the mixed words gives the keystream block, with int
            // overflow wrapping modulo 2^32.
            Converter.setLE4(buffer, i * 4, x[i] + state[i]);
        }

        // Increment counter
        if (++state[12] == 0) {
            // Carries into state[13] when state[12] wraps to zero.
            state[13]++;
        }
    }

    /**
     * Bytes are processed in order and no bounds are checked, so in and out must each hold inSize
     * bytes from their offsets.
     */
    public void update(final byte[] in, int inOffset, int inSize, final byte[] out, int outOffset) {

        // Previous call left block partially processed?

        if (offset != 0) {
            // Uses up the rest of the pending block first. For example, with offset 60 and inSize
            // 10, 4 bytes come from the old block and offset reaches 64 and resets; the other 6
            // bytes then start a new block below.
            int n = BLOCK_SIZE - offset;
            if (inSize < n) {
                n = inSize;
            }
            for (int i = 0; i < n; i++) {
                out[outOffset++] = (byte)(in[inOffset + i] ^ buffer[offset++]);
            }
            inOffset += n;
            inSize -= n;
            if (offset == BLOCK_SIZE) {
                offset = 0;
            }
        }

        // Each whole 64-byte chunk uses a fresh block.
        while (inSize >= BLOCK_SIZE) {

            assert offset == 0;

            nextBlock();

            for (int i = 0; i < BLOCK_SIZE; i++) {
                out[outOffset++] = (byte)(in[inOffset + i] ^ buffer[i]);
            }

            inSize -= BLOCK_SIZE;
            inOffset += BLOCK_SIZE;
        }

        if (inSize > 0) {

            assert offset == 0;

            nextBlock();

            for (int i = 0; i < inSize; i++) {
                out[outOffset++] = (byte)(in[inOffset + i] ^ buffer[i]);
            }

            // Records how much of this block was used so the next call continues from there.
            offset = inSize;
        }
    }

   // -- conveniences ---------------------------------------------------

    static byte[] encrypt(final byte[] key, final byte[] iv, final byte[] in) {
        Chacha20 chacha20 = new Chacha20();
        chacha20.init(key, iv);

        byte[] out = new byte[in.length];
        chacha20.update(in, 0, in.length, out, 0);
        return out;
    }

    static byte[] decrypt(final byte[] key, final byte[] iv, final byte[] in) {
        // XOR with the same keystream undoes itself, so decrypting is encrypting.
        return encrypt(key, iv, in);
    }

    // -- tests --------------------------------------------------------------------------------------------------------

    private static void chacha20_test(final String key_hex, final String nonce_hex, final String test_hex) {

        byte[] key    = HEX.from(key_hex);
        byte[] iv     = HEX.from(nonce_hex);
        byte[] test   = HEX.from(test_hex);

        Chacha20 chacha = new Chacha20();
        chacha.init(key, iv);

        byte[] plain = new byte[test.length];
        byte[] enc = new byte[test.length];
        // Encrypting zeros yields the bare keystream, which is compared with the expected bytes.
        chacha.update(plain, 0, plain.length, enc, 0);

        assert Arrays.equals(enc, test);

        if (test.length > BLOCK_SIZE) {
            // make sure it behaves well over block sizes
            chacha.init(key, iv);
            // Re-runs the same data in uneven pieces (half, a quarter, one byte, then the rest;
            // for 256 bytes that is 128, 64, 1 and 63) so the partial-block path is exercised.
            int offset = 0;
            chacha.update(plain, offset, plain.length / 2, enc, offset);
            offset += (plain.length / 2);
            chacha.update(plain, offset, plain.length / 4, enc, offset);
            offset += (plain.length / 4);
            chacha.update(plain, offset, 1, enc, offset);
            offset++;
            chacha.update(plain, offset, plain.length - offset, enc, offset);
            assert Arrays.equals(enc, test);
        }
    }

    /**
     * The checks rely on assert, so they fail only when assertions are enabled.
     */
    public static void main(String[] args) {

        chacha20_test("0000000000000000000000000000000000000000000000000000000000000000",
                      "0000000000000000",
                      "76b8e0ada0f13d90405d6ae55386bd28bdd219b8a08ded1aa836efcc8b770dc7da41597c5157488d7724e03fb8d84a376a43b8f41518a11cc387b669b2ee6586");

        chacha20_test("0000000000000000000000000000000000000000000000000000000000000001",
                      "0000000000000000",
                      "4540f05a9f1fb296d7736e7b208e3c96eb4fe1834688d2604f450952ed432d41bbe2a0b6ea7566d2a5d1e7e20d42af2c53d792b1c43fea817e9ad275ae546963");

        chacha20_test("0000000000000000000000000000000000000000000000000000000000000000",
                      "0000000000000001",
                      "de9cba7bf3d69ef5e786dc63973f653a0b49e015adbff7134fcb7df137821031e85a050278a7084527214f73efc7fa5b5277062eb7a0433e445f41e3");

        chacha20_test("0000000000000000000000000000000000000000000000000000000000000000",
                      "0100000000000000",
                      "ef3fdfd6c61578fbf5cf35bd3dd33b8009631634d21e42ac33960bd138e50d32111e4caf237ee53ca8ad6426194a88545ddc497a0b466e7d6bbdb0041b2f586b");

        chacha20_test("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f",
                      "0001020304050607",
                      "f798a189f195e66982105ffb640bb7757f579da31602fc93ec01ac56f85ac3c134a4547b733b46413042c9440049176905d3be59ea1c53f15916155c2be8241a38008b9a26bc35941e2444177c8ade6689de95264986d95889fb60e84629c9bd9a5acb1cc118be563eb9b3a4a472f82e09a7e778492b562ef7130e88dfe031c79db9d4f7c7a899151b9a475032b63fc385245fe054e3dd5a97a5f576fe064025d3ce042c566ab2c507b138db853e3d6959660996546cc9c4a6eafdc777c040d70eaf46f76dad3979e5c5360c3317166a1c894c94a371876a94df7628fe4eaaf2ccb27d5aaae0ad7ad0f9d4b6ad3b54098746d4524d38407a6deb3ab78fab78c9");
    }
}
