/*
 * Imports one 32-byte key value into the partition and checks that each provider MAC over it
 * equals BouncyCastle's software MAC of the same value, for HMAC with SHA-1, SHA-2 and SHA-3, and
 * for CMAC and GMAC. Each case reuses one Mac after doFinal and feeds the data in three ways: in
 * one call, in two parts, and with output into a buffer.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class KmipMacTest {
  /** M1: each MAC over a partition key equals the software MAC of the same key value, in one and in several parts. */
  @Test
  void macsMatchSoftware() throws Exception {
    UBCryptoProvider provider = new UBCryptoProvider(KmipTestSupport.configFile());
    // The KeyStore is not kept; loading it logs this provider in to the partition before any key
    // is imported.
    KeyStore.getInstance("PKCS11", provider).load(null, KmipTestSupport.PASSWORD.toCharArray());
    byte[] value = new byte[32];
    byte[] data = new byte[100];
    // Fixed inputs: the data runs 1, 4, 7, ... and the key value runs 5, 6, ... 36.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (3 * i + 1);
    for (int i = 0; i < value.length; i++) value[i] = (byte) (i + 5);
    String[][] cases = {
      // provider name, key algorithm, software name
      {"HmacSHA1", "HMAC", "HmacSHA1"}, {"HmacSHA256", "HMAC", "HmacSHA256"}, {"HmacSHA384", "HMAC", "HmacSHA384"},
      {"HmacSHA512", "HMAC", "HmacSHA512"}, {"HmacSHA3-256", "HMAC", "HmacSHA3-256"},
      {"HmacSHA3-384", "HMAC", "HmacSHA3-384"}, {"HmacSHA3-512", "HMAC", "HmacSHA3-512"},
      {"CMAC", "AES", "AESCMAC"}, {"GMAC", "AES", "AES-GMAC"},
    };
    for (String[] c : cases) {
      // GMAC's nonce is the first 12 data bytes; the other MACs take no parameters.
      AlgorithmParameterSpec iv = c[0].equals("GMAC") ? new IvParameterSpec(data, 0, 12) : null;
      Mac sw = Mac.getInstance(c[2], new BouncyCastleProvider());
      sw.init(new SecretKeySpec(value, c[1].equals("AES") ? "AES" : c[2]), iv);
      byte[] expected = sw.doFinal(data);
      if (iv != null) expected = Arrays.copyOf(expected, 12); // GMAC gives a 12-byte tag

      SecretKey key = SecretKeyFactory.getInstance(c[1], provider).generateSecret(new SecretKeySpec(value, c[1]));
      Mac mac = Mac.getInstance(c[0], provider);
      mac.init(key, iv);
      assertArrayEquals(expected, mac.doFinal(data), c[0]);
      // doFinal reset the Mac, so parts of 30 and then 70 bytes cover all 100 bytes and must give
      // the same tag.
      mac.update(data, 0, 30);
      mac.update(data, 30, 70);
      assertArrayEquals(expected, mac.doFinal(), c[0]);
      byte[] out = new byte[expected.length];
      mac.update(data);
      mac.doFinal(out, 0);
      assertArrayEquals(expected, out, c[0]);
      if (iv != null) assertThrows(InvalidKeyException.class, () -> mac.init(key), "GMAC needs its nonce");
    }
  }
}
