package com.quanetix.common.crypto;

import org.bouncycastle.crypto.digests.KeccakDigest;
import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * SHA-3 and the original Keccak (padding 0x01 instead of 0x06), over BouncyCastle's Keccak core
 * (the JDK has no Keccak). Mode 224, 256, 384 or 512 gives SHA3-n; 1224, 1256, 1384 or 1512 gives
 * Keccak-n. Ready for input once constructed; end() returns the digest and starts over.
 */
public final class SHA3 {
  private final KeccakDigest digest;

  public SHA3(int mode) {
    // Mode above 1000 selects plain Keccak of mode - 1000 bits, e.g. 1256 gives Keccak-256.
    // Otherwise SHA3Digest takes the mode as its bit length.
    digest = mode > 1000 ? new KeccakDigest(mode - 1000) : new SHA3Digest(mode);
  }

  public SHA3 begin() {
    digest.reset();
    return this;
  }

  public SHA3 update(byte in) {
    digest.update(in);
    return this;
  }

  public SHA3 update(byte[] in) {
    digest.update(in, 0, in.length);
    return this;
  }

  public SHA3 update(byte[] in, int offset, int length) {
    digest.update(in, offset, length);
    return this;
  }

  public byte[] end() {
    byte[] out = new byte[digest.getDigestSize()];
    // doFinal also resets the digest, so the next update starts a new hash.
    digest.doFinal(out, 0);
    return out;
  }

  /**
   * @return the rate in bytes, 200 - 2 * n / 8 (72 for SHA3-512)
   */
  public int getBlockLength() {
    // Example: SHA3-256 gives 200 - 2 * 256 / 8 = 136 bytes.
    return digest.getByteLength();
  }
}
