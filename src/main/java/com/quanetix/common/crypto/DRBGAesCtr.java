/*
 * Produces pseudo-random bytes as the keystream of AES in counter mode. generate encrypts zeros in
 * place, and the cipher keeps its counter between calls, so consecutive calls continue one stream.
 * Seeding draws 16 bytes from the current stream, hashes them together with the input and rekeys
 * from the digest, so new input mixes with the previous state instead of replacing it.
 */
package com.quanetix.common.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DRBGAesCtr {
    /**
     * Holds the running counter position; each init replaces it.
     */
    private Cipher cipher;

    /**
     * Sets up a cipher at once, because seed needs to generate from the current one.
     */
    public DRBGAesCtr()                         { init(); }

    public void seed(byte[] in)                 { seed(in, 0, in.length); }
    public void seed(byte[] in, int offset, int length) {
        byte[] old = generate(16);
        // new = sha256(old, in)
        byte[] hash = (new SHA256()).update(old).update(in, offset, length).end();
        // The first 16 digest bytes become the AES key and the next 16 the counter's starting
        // value.
        init(Arrays.copyOfRange(hash, 0, 16), Arrays.copyOfRange(hash, 16, 32));
    }

    public byte[] generate(int length) {
        byte[] bytes = new byte[length];
        generate(bytes, 0, length);
        return bytes;
    }

    /**
     * Zeroing first makes the in-place encryption output the raw keystream.
     */
    public void generate(byte[] out, int offset, int length) {
        Arrays.fill(out, offset, offset + length, (byte) 0);
        try {
            cipher.update(out, offset, length, out, offset);
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
    }

    public void init(byte[] key, byte[] iv) {
        cipher = SystemProvider.Cipher.getInstance("AES/CTR/NOPADDING");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new ProviderException(e);
        }
    }

    public void init() {
        init(new byte[16], new byte[16]);
    }
}
