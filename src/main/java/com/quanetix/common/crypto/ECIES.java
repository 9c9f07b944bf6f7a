/*
 * Encrypts bytes to an EC public key with a fresh ephemeral key pair and AES-GCM, and decrypts
 * either with the recipient's private key or with an ECDH secret computed beforehand. Both sides
 * hash the raw ECDH secret with SHA-256 to get the AES key. Ciphertext starts with a one-byte
 * curve code, which decryption uses through EC.getCurveByDyCode to find the curve and from it the
 * header length. getEncOffset checks the curve and the minimum length before any slicing.
 */
package com.quanetix.common.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

public class ECIES {
  public static final int ECIES_GCM_IV_SIZE = 12;
  /**
   * Both sizes are in bytes; the output buffer reserves 12 for the IV and 12 for the trailing tag.
   */
  public static final int ECIES_GCM_TAG_SIZE = 12;

  // Format: [Dy curve code] [Eph-pub] [IV] [Enc]

  // 1. Encrypt with ephemeral key & prepend its public key.
  public static byte[] encrypt(ECPublicKey pubKey, byte[] in) {
    try {
      final EC.Curve curve = EC.getCurve(pubKey.getParams());

      if (curve == null) {
        throw new IllegalArgumentException("Curve not supported");
      }

      // Generate ephemeral key for encryption
      KeyPairGenerator g = SystemProvider.KeyPairGenerator.getInstance("EC");
      g.initialize(curve.genSpec);

      KeyPair kp = g.generateKeyPair();
      ECPublicKey ephemeralPub = (ECPublicKey) kp.getPublic();
      ECPrivateKey ephemeralPrv = (ECPrivateKey) kp.getPrivate();
      // The recipient gets the same secret from its private key and the ephemeral public key
      // stored in the output. SHA-256 turns it into a 32-byte AES key.
      byte[] key = SHA256.hash(EC.ecdh(ephemeralPrv, pubKey));

      int compressedPointSize = 1 + curve.size;
      // For a 32-byte curve the output is 1 + 33 + 12 + n + 12 = n + 58 bytes. The copy below
      // relies on enc being the plaintext length plus the tag.
      byte[] out = new byte[1 + compressedPointSize + ECIES_GCM_IV_SIZE + in.length + ECIES_GCM_TAG_SIZE];
      // dyCode for registered curves runs from 0 to 3, so it fits in one byte and reads back
      // unchanged.
      out[0] = (byte) curve.dyCode;

      // Ephemeral public key
      byte[] oct = curve.toCompressedOct(ephemeralPub.getW());
      System.arraycopy(oct, 0, out, 1, compressedPointSize);

      // Generate IV
      byte[] iv = CryptoRandom.generate(ECIES_GCM_IV_SIZE);
      System.arraycopy(iv, 0, out, 1 + compressedPointSize, ECIES_GCM_IV_SIZE);

      // Encrypt the payload
      byte[] enc = AES.GCM.encrypt(key, iv, ECIES_GCM_TAG_SIZE, in);
      System.arraycopy(enc, 0, out, 1 + compressedPointSize + ECIES_GCM_IV_SIZE, enc.length);

      return out;
    } catch (Exception e) {
      // Checked and unchecked failures alike leave as IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Returns where the ciphertext starts, for example 1 + 33 + 12 = 46 for a 32-byte curve. Input
   * shorter than that plus the 12-byte tag is rejected.
   */
  private static int getEncOffset(EC.Curve curve, byte[] in) {
    if (curve == null) {
      throw new IllegalArgumentException("Curve not supported");
    }

    int compressedPointSize = 1 + curve.size;
    int encOffset = 1 + compressedPointSize + ECIES_GCM_IV_SIZE;
    int encSize = in.length - encOffset;

    // The encrypted part must hold at least the tag
    if (encSize < ECIES_GCM_TAG_SIZE) {
      throw new IllegalArgumentException("Invalid input length");
    }
    return encOffset;
  }

  public static ECPublicKey getPublicKey(byte[] in) {
    if (in.length < 1) {
      throw new IllegalArgumentException("Invalid input length");
    }

    // Get curve
    EC.Curve curve = EC.getCurveByDyCode(in[0]);
    // Called only for its checks, so that the point slice below is known to lie inside in.
    ECIES.getEncOffset(curve, in);
    ECPoint point = curve.fromOct(in, 1, curve.size + 1);
    ECPublicKeySpec keySpec = new ECPublicKeySpec(point, curve.spec);
    
    try {
      return (ECPublicKey) SystemProvider.KeyFactory.getInstance("EC").generatePublic(keySpec);
    } catch (InvalidKeySpecException e) {
      throw new IllegalArgumentException(e);
    }
  }

  // 2. Decrypt from ECDH public key using private key.
  public static byte[] decrypt(ECPrivateKey prvKey, byte[] in) throws AEADBadTagException {
    if (in.length < 1) {
      throw new IllegalArgumentException("Invalid input length");
    }

    // Get curve
    EC.Curve curve = EC.getCurveByDyCode(in[0]);
    int encOffset = ECIES.getEncOffset(curve, in);
    // The IV sits in the 12 bytes just before the ciphertext.
    byte[] iv = Arrays.copyOfRange(in, encOffset - ECIES_GCM_IV_SIZE, encOffset);
    // Recomputes the encryption secret from the recipient's private key and the ephemeral public
    // key embedded in the input.
    byte[] key = SHA256.hash(EC.ecdh(prvKey, getPublicKey(in)));

    // The slice passed on includes the trailing tag. A failed tag check reaches the caller as
    // AEADBadTagException, which this method declares.
    return AES.GCM.decrypt(key, iv, ECIES_GCM_TAG_SIZE, Arrays.copyOfRange(in, encOffset, in.length));
  }

  // 3. Decrypt using a precomputed ECDH shared secret.
  public static byte[] decrypt(byte[] sharedSecret, byte[] in) throws AEADBadTagException {
    if (in.length < 1) {
      throw new IllegalArgumentException("Invalid input length");
    }

    // Get curve
    EC.Curve curve = EC.getCurveByDyCode(in[0]);
    // The embedded ephemeral point is not parsed; the curve only fixes the offsets, and
    // sharedSecret must be the raw ECDH output that EC.ecdh would return, since it is hashed the
    // same way.
    int encOffset = ECIES.getEncOffset(curve, in);
    byte[] iv = Arrays.copyOfRange(in, encOffset - ECIES_GCM_IV_SIZE, encOffset);
    byte[] key = SHA256.hash(sharedSecret);

    return AES.GCM.decrypt(key, iv, ECIES_GCM_TAG_SIZE, Arrays.copyOfRange(in, encOffset, in.length));
  }
}
