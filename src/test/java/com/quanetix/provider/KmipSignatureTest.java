/*
 * Generates keys in the partition through the provider that @BeforeAll builds, and checks its
 * signatures. It covers RSA PKCS#1 v1.5 and PSS, ECDSA on three curves, EdDSA and Schnorr, and it
 * checks that keys of the wrong kind are refused. check signs with the provider, verifies with
 * both the provider and BouncyCastle, and expects a changed message to fail. Schnorr output is
 * verified by bip340, which redoes BIP-340 verification on BouncyCastle's curve arithmetic.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.client.Client;
import com.quanetix.client.HashType;
import com.quanetix.client.SignatureMode;
import com.quanetix.client.SignatureOper;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KmipSignatureTest {
  static final Provider BC = new BouncyCastleProvider();
  static final byte[] MSG = "The quick brown fox jumps over the lazy dog".getBytes();
  static UBCryptoProvider provider;

  @BeforeAll
  static void start() throws Exception {
    provider = new UBCryptoProvider(KmipTestSupport.configFile());
  }

  /**
   * An Integer param is a key size and a String is a named curve; null keeps the generator's
   * defaults, as for the Ed keys.
   */
  static KeyPair generate(String alg, Object param) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
    if (param instanceof Integer) {
      g.initialize((Integer) param);
    } else if (param != null) {
      g.initialize(new ECGenParameterSpec((String) param));
    }
    return g.generateKeyPair();
  }

  static byte[] sign(Signature s, KeyPair pair, byte[] msg) throws Exception {
    s.initSign(pair.getPrivate());
    s.update(msg);
    return s.sign();
  }

  static boolean verify(Signature s, PublicKey pub, byte[] msg, byte[] sig) throws Exception {
    s.initVerify(pub);
    s.update(msg);
    return s.verify(sig);
  }

  /** Signs in the partition; verifies with the provider and BouncyCastle; a tampered message fails. */
  static void check(String alg, KeyPair pair, byte[] msg, PSSParameterSpec pss) throws Exception {
    Signature s = Signature.getInstance(alg, provider);
    Signature v = Signature.getInstance(alg, BC);
    if (pss != null) {
      s.setParameter(pss);
      v.setParameter(pss);
    }
    byte[] sig = sign(s, pair, msg);
    assertTrue(verify(s, pair.getPublic(), msg, sig), alg);
    // After verify the Signature stays set up for verification, so the same signature is checked
    // again without a new initVerify.
    s.update(msg);
    assertTrue(s.verify(sig), alg);
    // Rebuilds the public key from its X.509 encoding with BouncyCastle, so BouncyCastle verifies
    // with its own key object.
    PublicKey pub = KeyFactory.getInstance(pair.getPublic().getAlgorithm(), BC)
        .generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
    assertTrue(verify(v, pub, msg, sig), alg);
    byte[] bad = msg.clone();
    // Flips the low bit of the first byte, so 'T' becomes 'U'.
    bad[0] ^= 1;
    assertFalse(verify(s, pair.getPublic(), bad, sig), alg);
  }

  static final String[] HASHES = {"NONE", "SHA1", "SHA256", "SHA384", "SHA512", "SHA3-256", "SHA3-384", "SHA3-512"};

  @Test
  void rsaSignatures() throws Exception {
    KeyPair pair = generate("RSA", 2048);
    for (String hash : HASHES) {
      // With NONE, the 43 message bytes are signed as they are.
      check(hash + "withRSA", pair, MSG, null);
    }
    Signature none = Signature.getInstance("NONEwithRSA", provider);
    // PKCS#1 v1.5 signing is deterministic and sign leaves the signer ready, so a second signature
    // made without a new initSign must equal the first.
    byte[] first = sign(none, pair, MSG);
    none.update(MSG);
    assertArrayEquals(first, none.sign(), "a second signature after one initSign");
    // The salt length equals the digest length: 32 bytes for SHA-256 and 64 for SHA-512.
    check("RSASSA-PSS", pair, MSG, new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    check("RSASSA-PSS", pair, MSG, new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
    // Uses SHA-384 for the content, SHA-256 for MGF1 and a 48-byte salt. Here the parameters are
    // set after initSign, and the signature is verified by the first installed provider that
    // offers RSASSA-PSS.
    PSSParameterSpec pss = new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA256, 48, 1);
    Signature s = Signature.getInstance("RSASSA-PSS", provider);
    s.initSign(pair.getPrivate());
    s.setParameter(pss);
    s.update(MSG);
    Signature v = Signature.getInstance("RSASSA-PSS");
    v.setParameter(pss);
    byte[] sig = s.sign();
    assertTrue(verify(v, pair.getPublic(), MSG, sig));
    // the client operation verifies PSS with its own hashes and salt length
    SignatureOper oper = Client.getInstance().newSignatureOperation();
    oper.mode = SignatureMode.RSA_PSS;
    oper.hashType = HashType.SHA384;
    oper.mgfHashType = HashType.SHA256;
    oper.pssSaltLen = 48;
    oper.verifyKey = pair.getPublic();
    oper.update(MSG, 0, MSG.length);
    assertTrue(oper.finalVerify(sig));
  }

  @Test
  void ecdsaSignatures() throws Exception {
    for (String curve : new String[] {"secp256r1", "secp384r1", "secp256k1"}) {
      KeyPair pair = generate("EC", curve);
      for (String hash : HASHES) {
        // NONEwithECDSA takes the first 32 bytes of the message as a digest-sized input; every
        // other hash takes the whole message.
        check(hash + "withECDSA", pair, hash.equals("NONE") ? Arrays.copyOf(MSG, 32) : MSG, null);
      }
    }
  }

  @Test
  void eddsaSignatures() throws Exception {
    KeyPair ed25519 = generate("Ed25519", null);
    KeyPair ed448 = generate("Ed448", null);
    // Both the generic EdDSA name and each curve's own name are checked, each with its matching
    // key.
    check("EdDSA", ed25519, MSG, null);
    check("EdDSA", ed448, MSG, null);
    check("Ed25519", ed25519, MSG, null);
    check("Ed448", ed448, MSG, null);
  }

  /** BIP-340 verification (x-only public key, tagged hashes) on BouncyCastle's curve arithmetic. */
  static boolean bip340(ECPublicKey pub, byte[] msg, byte[] sig) throws Exception {
    X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
    // The x-only key stands for the point with that x and an even y, which prefix 2 selects in
    // compressed encoding.
    byte[] px = BigIntegers.asUnsignedByteArray(32, pub.getW().getAffineX());
    ECPoint p = curve.getCurve().decodePoint(org.bouncycastle.util.Arrays.prepend(px, (byte) 2));
    byte[] rx = Arrays.copyOf(sig, 32);
    BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    // The tagged hash is SHA-256 over SHA-256(tag) twice, then R.x, P.x and the message; reduced
    // mod n, it gives e.
    byte[] tag = sha.digest("BIP0340/challenge".getBytes());
    sha.update(tag);
    sha.update(tag);
    sha.update(rx);
    sha.update(px);
    BigInteger e = new BigInteger(1, sha.digest(msg)).mod(curve.getN());
    // The signature is valid when R = sG - eP is a finite point with an even y whose x equals the
    // signature's first half.
    ECPoint r = curve.getG().multiply(s).subtract(p.multiply(e)).normalize();
    return !r.isInfinity() && !r.getAffineYCoord().toBigInteger().testBit(0)
        && Arrays.equals(rx, BigIntegers.asUnsignedByteArray(32, r.getAffineXCoord().toBigInteger()));
  }

  @Test
  void schnorrSignature() throws Exception {
    KeyPair pair = generate("EC", "secp256k1");
    // The Schnorr message is the 32-byte SHA-256 digest of MSG.
    byte[] msg = MessageDigest.getInstance("SHA-256").digest(MSG);
    byte[] sig = sign(Signature.getInstance("Schnorr", provider), pair, msg);
    // The signature is 64 bytes: R.x then s, 32 bytes each.
    assertEquals(64, sig.length);
    assertTrue(bip340((ECPublicKey) pair.getPublic(), msg, sig));
    msg[0] ^= 1;
    assertFalse(bip340((ECPublicKey) pair.getPublic(), msg, sig));
  }

  @Test
  void keyOfWrongTypeIsRefused() throws Exception {
    KeyPair rsa = generate("RSA", 2048);
    KeyPair ec = generate("EC", "secp256r1");
    // A key from the default software provider rather than the partition; the provider's signer
    // refuses it as well.
    KeyPair software = KeyPairGenerator.getInstance("EC").generateKeyPair();
    assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA256withECDSA", provider).initSign(rsa.getPrivate()));
    assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA256withRSA", provider).initSign(ec.getPrivate()));
    assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA256withECDSA", provider).initSign(software.getPrivate()));
    assertThrows(InvalidKeyException.class, () -> Signature.getInstance("Ed25519", provider).initSign(ec.getPrivate()));
    assertThrows(InvalidKeyException.class, () -> Signature.getInstance("Schnorr", provider).initSign(rsa.getPrivate()));
  }
}
