/*
 * Computes a Poly1305 one-time authenticator over a byte stream. The 32-byte key is split into a
 * clamped multiplier r and a final addend s. Callers run init first, then update any number of
 * times, then end. update gathers bytes into 16-byte blocks, and processBlock folds each block
 * into the accumulator h as h = (h + block) * r mod 2^130 - 5, using 32-bit limbs held in longs.
 * end pads and processes any partial block, fully reduces h, adds s mod 2^128 and writes the
 * 16-byte tag.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;
import com.quanetix.common.HEX;

import java.nio.charset.StandardCharsets;
import java.security.ProviderException;

public class Poly1305 {
  public final static int BLOCK_SIZE  = 16;
  public final static int KEY_SIZE    = 32;
  public final static int DIGEST_SIZE = 16;

  /**
   * r holds the clamped multiplier and s the final addend, each as four little-endian 32-bit limbs
   * read from the key.
   */
  private int[]  r = new int[4];
  private int[]  s = new int[4];
  // accumulator limbs, 32 bits each (extra limbs hold the product before reduction)
  private long[] h = new long[8];

  /**
   * Holds bytes not yet processed, with one spare slot for the 0x01 byte that processBlock
   * appends. size counts those pending bytes, from 0 to 15 between calls.
   */
  private byte[] buffer = new byte[BLOCK_SIZE + 1];
  private int    size;

  public Poly1305() {
  }

  /**
   * Clears h and size, so calling init again with a new key starts a fresh message.
   */
  public void init(byte[] key) {
    if (key.length != KEY_SIZE) {
      throw new ProviderException("Invalid key size");
    }

    r[0] = Converter.getLE4(key, 0);
    r[1] = Converter.getLE4(key, 4);
    r[2] = Converter.getLE4(key, 8);
    r[3] = Converter.getLE4(key, 12);

    s[0] = Converter.getLE4(key, 16);
    s[1] = Converter.getLE4(key, 20);
    s[2] = Converter.getLE4(key, 24);
    s[3] = Converter.getLE4(key, 28);

    // clamp r
    r[0] &= 0x0FFFFFFF;
    // Besides the standard clamp, masking the top four bits keeps every r limb below 2^28. Each
    // sum of up to four limb products in processBlock then stays under 2^62 and fits a signed
    // long.
    r[1] &= 0x0FFFFFFC;
    r[2] &= 0x0FFFFFFC;
    r[3] &= 0x0FFFFFFC;

    for (int i = 0; i < 8; ++i) {
      h[i] = 0;
    }

    size = 0;
  }

  /**
   * Only full blocks are processed here, and leftover bytes wait in buffer. Example: after
   * update(7) and update(1), 8 bytes are pending. update(30) then fills to 16 and processes a
   * block, processes another 16, and keeps 6.
   */
  public void update(byte[] in, int inOffset, int inSize) {
    while (inSize > 0) {
      int n = BLOCK_SIZE - size;
      if (inSize < n) {
        n = inSize;
      }

      System.arraycopy(in, inOffset, buffer, size, n);
      size += n;

      inOffset += n;
      inSize   -= n;

      if (size == Poly1305.BLOCK_SIZE) {
        processBlock();
        size = 0;
      }
    }
  }

  public void end(byte[] out, int outOffset) {
    // A message whose length is a multiple of 16 leaves size at 0, so no extra block is added. An
    // empty message leaves h at 0, and the tag equals s.
    if (size != 0) {
      processBlock();
    }

    // These limbs keep h in case h + 5 turns out to be below 2^130.
    int b0 = (int) h[0];
    int b1 = (int) h[1];
    int b2 = (int) h[2];
    int b3 = (int) h[3];

    // compute h + 5 and keep it only if it reaches 2^130, i.e. h >= 2^130 - 5
    h[0] += 5;
    h[1] += h[0] >>> 32;
    h[2] += h[1] >>> 32;
    h[3] += h[2] >>> 32;
    h[4] += h[3] >>> 32;

    // Bit 2 of h[4] is bit 130 of h + 5. If it is set, the mask is 0 and h + 5 is kept, which
    // equals h - (2^130 - 5) mod 2^128. If it is clear, the mask is all ones and the saved b0..b3
    // are restored.
    long mask  = 0xFFFFFFFFl & (((((int) h[4] & 4) >>> 2) - 1));
    long unmsk = 0xFFFFFFFFl & (~mask);

    h[0] =(h[0] & unmsk) | (b0 & mask);
    h[1] =(h[1] & unmsk) | (b1 & mask);
    h[2] =(h[2] & unmsk) | (b2 & mask);
    h[3] =(h[3] & unmsk) | (b3 & mask);

    // Only four limbs are written out, so the carry into h[4] is dropped, which makes this
    // addition mod 2^128.
    h[0] += s[0] & 0xFFFFFFFFl;
    h[1] += s[1] & 0xFFFFFFFFl;
    h[2] += s[2] & 0xFFFFFFFFl;
    h[3] += s[3] & 0xFFFFFFFFl;

    h[1] += h[0] >>> 32;
    h[2] += h[1] >>> 32;
    h[3] += h[2] >>> 32;
    h[4] += h[3] >>> 32;

    b0 = (int) h[0];
    b1 = (int) h[1];
    b2 = (int) h[2];
    b3 = (int) h[3];

    Converter.setLE4(out, outOffset +  0, b0);
    Converter.setLE4(out, outOffset +  4, b1);
    Converter.setLE4(out, outOffset +  8, b2);
    Converter.setLE4(out, outOffset + 12, b3);
  }

  public byte[] end() {
    byte[] out = new byte[DIGEST_SIZE];
    end(out, 0);
    return out;
  }

  /**
   * The 0x01 byte marks the block length. A full block puts it in buffer[16], so t4 = 1 adds
   * 2^128. A partial block puts it inside the first 16 bytes, and t4 becomes 0.
   */
  private void processBlock() {
    int n = size;

    // append the 0x01 byte and zero-pad to 17 bytes
    buffer[n++] = 1;

    while (n < BLOCK_SIZE + 1) {
      buffer[n++] = 0;
    }

    int t0 = Converter.getLE4(buffer,  0);
    int t1 = Converter.getLE4(buffer,  4);
    int t2 = Converter.getLE4(buffer,  8);
    int t3 = Converter.getLE4(buffer, 12);
    int t4 = buffer[16];

    h[0] += (t0 & 0xFFFFFFFFl);
    h[1] += (t1 & 0xFFFFFFFFl);
    h[2] += (t2 & 0xFFFFFFFFl);
    h[3] += (t3 & 0xFFFFFFFFl);
    h[4] += (t4 & 0xFFFFFFFFl);

    h[1] += h[0] >>> 32;
    h[2] += h[1] >>> 32;
    h[3] += h[2] >>> 32;
    h[4] += h[3] >>> 32;

    t0 = (int) h[0];
    t1 = (int) h[1];
    t2 = (int) h[2];
    t3 = (int) h[3];
    t4 = (int) h[4];

    int r0 = r[0];
    int r1 = r[1];
    int r2 = r[2];
    int r3 = r[3];

    // h = h * r
    h[0] = (t0 & 0xFFFFFFFFl) *  (r0 & 0xFFFFFFFFl);

    h[1] = (t0 & 0xFFFFFFFFl) *  (r1 & 0xFFFFFFFFl) +
           (t1 & 0xFFFFFFFFl) *  (r0 & 0xFFFFFFFFl);

    h[2] = (t0 & 0xFFFFFFFFl) *  (r2 & 0xFFFFFFFFl) +
           (t1 & 0xFFFFFFFFl) *  (r1 & 0xFFFFFFFFl) +
           (t2 & 0xFFFFFFFFl) *  (r0 & 0xFFFFFFFFl);

    h[3] = (t0 & 0xFFFFFFFFl) *  (r3 & 0xFFFFFFFFl) +
           (t1 & 0xFFFFFFFFl) *  (r2 & 0xFFFFFFFFl) +
           (t2 & 0xFFFFFFFFl) *  (r1 & 0xFFFFFFFFl) +
           (t3 & 0xFFFFFFFFl) *  (r0 & 0xFFFFFFFFl);

    h[4] = (t1 & 0xFFFFFFFFl) *  (r3 & 0xFFFFFFFFl) +
           (t2 & 0xFFFFFFFFl) *  (r2 & 0xFFFFFFFFl) +
           (t3 & 0xFFFFFFFFl) *  (r1 & 0xFFFFFFFFl) +
           (t4 & 0xFFFFFFFFl) *  (r0 & 0xFFFFFFFFl);

    h[5] = (t2 & 0xFFFFFFFFl) *  (r3 & 0xFFFFFFFFl) +
           (t3 & 0xFFFFFFFFl) *  (r2 & 0xFFFFFFFFl) +
           (t4 & 0xFFFFFFFFl) *  (r1 & 0xFFFFFFFFl);

    h[6] = (t3 & 0xFFFFFFFFl) *  (r3 & 0xFFFFFFFFl) +
           (t4 & 0xFFFFFFFFl) *  (r2 & 0xFFFFFFFFl);

    h[7] = (t4 & 0xFFFFFFFFl) *  (r3 & 0xFFFFFFFFl);


    // Carries are pushed upward but the limbs are not masked yet. Masking happens below, after the
    // high part has been copied out.
    h[1] += h[0] >>> 32;
    h[2] += h[1] >>> 32;
    h[3] += h[2] >>> 32;
    h[4] += h[3] >>> 32;
    h[5] += h[4] >>> 32;
    h[6] += h[5] >>> 32;
    h[7] += h[6] >>> 32;

    // partial reduction modulo 2^130 - 5: the part above 2^130 is folded back times 5
    t0 = ((int) h[4]) & 0xFFFFFFFC;
    t1 =  (int) h[5];
    t2 =  (int) h[6];
    t3 =  (int) h[7];

    h[0] &= 0xFFFFFFFFl;
    h[1] &= 0xFFFFFFFFl;
    h[2] &= 0xFFFFFFFFl;
    h[3] &= 0xFFFFFFFFl;
    h[4] &= 0x00000003l;

    // Because 2^130 ≡ 5, the excess c above bit 130 is added back as 4c + c. t0..t3 with its low
    // two bits cleared is 4c, and shifting it right by 2 gives c. Example: if c = 1, then t0 = 4
    // and h[0] gains 4 + 1 = 5.
    h[0] += t0 & 0xFFFFFFFFl;
    h[0] += (t0 >>> 2 | t1 << 30) & 0xFFFFFFFFl;

    h[1] += t1 & 0xFFFFFFFFl;
    h[1] += (t1 >>> 2 | t2 << 30) & 0xFFFFFFFFl;

    h[2] += t2 & 0xFFFFFFFFl;
    h[2] += (t2 >>> 2 | t3 << 30) & 0xFFFFFFFFl;

    h[3] += t3 & 0xFFFFFFFFl;
    h[3] += (t3 >>> 2) & 0xFFFFFFFFl;

    h[1] += h[0] >>> 32;
    h[2] += h[1] >>> 32;
    h[3] += h[2] >>> 32;
    h[4] += h[3] >>> 32;

    // The first fold can carry past bit 130 again, so that small excess is folded once more.
    t0 = ((int) h[4]) & 0xFFFFFFFC;

    h[0] &= 0xFFFFFFFFl;
    h[1] &= 0xFFFFFFFFl;
    h[2] &= 0xFFFFFFFFl;
    h[3] &= 0xFFFFFFFFl;
    h[4] &= 0x00000003l;

    h[0] += t0 & 0xFFFFFFFFl;
    h[0] += (t0 >> 2) & 0xFFFFFFFFl;

    h[1] += h[0] >>> 32;
    h[2] += h[1] >>> 32;
    h[3] += h[2] >>> 32;
    h[4] += h[3] >>> 32;

    // Now h[0..3] are 32-bit values and h[4] is at most 3, so h < 2^130. It may still be at least
    // 2^130 - 5, which end handles.
    h[0] &= 0xFFFFFFFFl;
    h[1] &= 0xFFFFFFFFl;
    h[2] &= 0xFFFFFFFFl;
    h[3] &= 0xFFFFFFFFl;
    h[4] &= 0x00000003l;
  }

  public static void main(String[] args) {
    String key_hex    = "1c9240a5eb55d38af333888604f6b5f0473917c1402b80099dca5cbc207075c0";
    String plain_text = "'Twas brillig, and the slithy toves\nDid gyre and gimble in the wabe:\nAll mimsy were the borogoves,\nAnd the mome raths outgrabe.";
    String test_hex   = "4541669a7eaaee61e708dc7cbcc5eb62";

    byte[] plain = plain_text.getBytes(StandardCharsets.UTF_8);
    byte[] key   = HEX.from(key_hex);

    Poly1305 poly1305 = new Poly1305();
    poly1305.init(key);
    // The uneven split lengths of 7, 1, 30 and the rest test how partial blocks are buffered
    // across calls.
    poly1305.update(plain, 0, 7);
    poly1305.update(plain, 7, 1);
    poly1305.update(plain, 8, 30);
    poly1305.update(plain, 38, plain.length - 38);
    byte[] tag = poly1305.end();

    String tag_hex = HEX.toString(tag);
    // The check runs only when the JVM is started with assertions enabled.
    assert test_hex.equals(tag_hex);
  }
}
