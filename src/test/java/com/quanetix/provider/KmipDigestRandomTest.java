/*
 * Tests the provider's MessageDigest and SecureRandom. Each digest, fed in two pieces, must equal
 * the JDK's digest of the same input and stay correct after a reset; Keccak results are checked
 * against BouncyCastle's KeccakDigest. For random bytes the test checks only that the generator
 * belongs to the provider and that two draws differ.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import org.bouncycastle.crypto.digests.KeccakDigest;
import org.junit.jupiter.api.Test;

/** MessageDigest (D1) and SecureRandom (R1) of the provider in KMIP mode. */
class KmipDigestRandomTest {
  static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

  @Test
  void digestsMatchReferenceValues() throws Exception {
    UBCryptoProvider provider = new UBCryptoProvider(KmipTestSupport.configFile());
    for (String alg : new String[] { "SHA-1", "SHA-256", "SHA-384", "SHA-512", "SHA3-224", "SHA3-256", "SHA3-384", "SHA3-512" }) {
      MessageDigest md = MessageDigest.getInstance(alg, provider);
      md.update(DATA, 0, 10);
      // Splitting the input after 10 bytes checks that update calls add up.
      md.update(DATA, 10, DATA.length - 10);
      byte[] expected = MessageDigest.getInstance(alg).digest(DATA);
      assertArrayEquals(expected, md.digest(), alg);
      // digest() resets the state, so a second full digest must give the same value.
      assertArrayEquals(expected, md.digest(DATA), alg + " again after digest()");
    }
    for (int bits : new int[] { 224, 256, 384, 512 }) {
      // BouncyCastle's KeccakDigest gives the reference; its output is bits/8 bytes, e.g. 32 for
      // 256.
      KeccakDigest reference = new KeccakDigest(bits);
      reference.update(DATA, 0, DATA.length);
      byte[] expected = new byte[bits / 8];
      reference.doFinal(expected, 0);
      MessageDigest md = MessageDigest.getInstance("Keccak-" + bits, provider);
      assertArrayEquals(expected, md.digest(DATA), "Keccak-" + bits);
    }
    // A fresh Keccak-256 digest with no input is compared against a fixed hex value.
    assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470",
        HexFormat.of().formatHex(MessageDigest.getInstance("Keccak-256", provider).digest()));
  }

  @Test
  void secureRandomComesFromThePartition() throws Exception {
    UBCryptoProvider provider = new UBCryptoProvider(KmipTestSupport.configFile());
    // The provider registers its SecureRandom under its own name.
    SecureRandom random = SecureRandom.getInstance(provider.getName(), provider);
    assertSame(provider, random.getProvider());
    byte[] a = new byte[32];
    byte[] b = new byte[32];
    random.nextBytes(a);
    // Seeding between the two draws must not make the second output equal the first.
    random.setSeed(new byte[] { 1, 2, 3 });
    random.nextBytes(b);
    assertFalse(Arrays.equals(a, b));
    assertFalse(Arrays.equals(a, new byte[32]));
  }
}
