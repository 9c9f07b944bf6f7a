/*
 * Checks ECIES end to end: encrypting to a freshly generated public key and decrypting with its
 * private key returns the plaintext on P-256 and on secp256k1. Flipping one bit of the output
 * makes decryption throw AEADBadTagException rather than return altered plaintext.
 */
package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;

class ECIESTest {
  private static final byte[] PLAIN = "ECIES plaintext".getBytes(StandardCharsets.UTF_8);

  @Test
  void roundTripOnP256AndSecp256k1() throws Exception {
    // secp256k1 takes the BouncyCastle path of SystemProvider (SunEC refuses it on JDK 17).
    for (EC.Curve curve : new EC.Curve[] { EC.P256, EC.P256k }) {
      KeyPair kp = EC.generateKeyPair(curve);
      // Casts are needed because the helper returns a plain KeyPair while encrypt and decrypt take
      // the EC key interfaces.
      byte[] enc = ECIES.encrypt((ECPublicKey) kp.getPublic(), PLAIN);
      assertArrayEquals(PLAIN, ECIES.decrypt((ECPrivateKey) kp.getPrivate(), enc));
    }
  }

  @Test
  void tamperedCiphertextIsRefused() {
    KeyPair kp = EC.generateKeyPair(EC.P256);
    byte[] enc = ECIES.encrypt((ECPublicKey) kp.getPublic(), PLAIN);
    // One bit, 20 bytes before the end, is flipped in place; the check fails for this change
    // instead of decrypting it.
    enc[enc.length - 20] ^= 1;
    assertThrows(AEADBadTagException.class, () -> ECIES.decrypt((ECPrivateKey) kp.getPrivate(), enc));
  }
}
