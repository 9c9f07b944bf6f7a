/*
 * Generates RSA, EC and Edwards key pairs on a freshly initialised token through UBCryptoProvider,
 * signs with them, and checks the signatures with the JDK's default providers or with the token
 * itself, and also checks ECDH against a software peer. The static provider is built and logged in
 * once in token(), so every test shares that login. count() borrows a session from the default
 * PKCS11Partition and searches the token with the C_Find calls directly. The EdDSA test also
 * checks that failed verifies and an unsupported mechanism leave the session, and so its session
 * key, usable for a later sign.
 */
package com.quanetix.client.pkcs11;

import static com.evderex.cryptoki.CK.*;
import static org.junit.jupiter.api.Assertions.*;

import com.evderex.cryptoki.CK_ATTRIBUTE;
import com.evderex.cryptoki.Library;
import com.quanetix.provider.KeyGenSpec;
import com.quanetix.provider.KeyParameters;
import com.quanetix.provider.UBCryptoProvider;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import javax.crypto.KeyAgreement;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Native mode: RSA, EC and Edwards keys on the token, signatures checked in software or on the token, ECDH (G1-G3, S1-S3, A1). */
class NativeKeyPairTest {
  /**
   * Fixed message fed to every sign and verify; only its bytes being the same on both sides
   * matters.
   */
  static final byte[] DATA = "native mode".getBytes(StandardCharsets.UTF_8);
  static UBCryptoProvider provider;

  @BeforeAll
  static void token() throws Exception {
    // provider() deletes the token folder, rewrites the softhsm2 config and re-runs --init-token,
    // so the class starts with an empty token; login then loads the PKCS11 key store with the PIN.
    provider = NativeToken.provider();
    NativeToken.login(provider);
  }

  /**
   * Signs with the token's private key but verifies with a Signature from the default JDK
   * providers (no provider argument), so a pass shows the token's output has the standard format.
   */
  static void signAndVerify(String keyAlg, String sigAlg, int bits) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlg, provider);
    // bits goes straight to initialize: 2048 for RSA and 256 for EC in the tests below.
    g.initialize(bits);
    KeyPair kp = g.generateKeyPair();
    Signature s = Signature.getInstance(sigAlg, provider);
    s.initSign(kp.getPrivate());
    s.update(DATA);
    byte[] sig = s.sign();
    Signature v = Signature.getInstance(sigAlg);
    v.initVerify(kp.getPublic());
    v.update(DATA);
    assertTrue(v.verify(sig));
  }

  /** Objects of the token and of all open sessions that match the template. */
  static int count(CK_ATTRIBUTE... template) throws Exception {
    PKCS11Partition partition = PKCS11Partition.get(null);
    PKCS11Session session = partition.acquireSession();
    try {
      Library.C_FindObjectsInit(session.getHandle(), template);
      // At most 100 handles are fetched in one call, so count never reports more than 100; the
      // tests expect 1.
      int n = Library.C_FindObjects(session.getHandle(), 100).length;
      // A PKCS#11 session allows only one active search, so the search is finalised before the
      // session is released for reuse.
      Library.C_FindObjectsFinal(session.getHandle());
      return n;
    } finally {
      // The borrowed session goes back to the partition in finally, even when a C_Find call
      // throws.
      partition.releaseSession(session);
    }
  }

  @Test
  void rsaSignatureVerifiesInSoftware() throws Exception {
    signAndVerify("RSA", "SHA256withRSA", 2048);
  }

  @Test
  void ecdsaSignatureVerifiesInSoftware() throws Exception {
    signAndVerify("EC", "SHA256withECDSA", 256);
  }

  @Test
  void eddsaSignaturesVerifyOnTheToken() throws Exception {
    // The generic EdDSA name and both named curves are covered; one Signature object is reused by
    // initialising it again for each step.
    for (String alg : new String[] {"EdDSA", "Ed25519", "Ed448"}) {
      KeyPair kp = KeyPairGenerator.getInstance(alg, provider).generateKeyPair();
      Signature s = Signature.getInstance(alg, provider);
      s.initSign(kp.getPrivate());
      s.update(DATA);
      byte[] sig = s.sign();
      s.initVerify(kp.getPublic());
      s.update(DATA);
      assertTrue(s.verify(sig), alg);
      // Verifying with the signature itself as the message must fail, which rules out a verify
      // that accepts any input.
      s.initVerify(kp.getPublic());
      s.update(sig);
      assertFalse(s.verify(sig), alg);
    }

    KeyParameters session = new KeyParameters();
    session.setToken(false); // a session object, gone when the session that made it closes
    KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519", provider);
    g.initialize(new KeyGenSpec(0, session));
    KeyPair kp = g.generateKeyPair();
    // Exactly one private key that is not a token object must be visible to the search: the one
    // just generated with setToken(false).
    assertEquals(1, count(new CK_ATTRIBUTE(CKA_TOKEN, false), new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY)));
    // verifies that fail keep the session, and so the key
    Signature s = Signature.getInstance("Ed25519", provider);
    s.initVerify(kp.getPublic());
    s.update(DATA);
    // A 64-byte signature of zeros is rejected with false, not an exception.
    assertFalse(s.verify(new byte[64]));
    Signature schnorr = Signature.getInstance("Schnorr", provider);
    // BouncyCastle supplies the secp256k1 public key; the test only needs a well-formed key to
    // hand to the token's Schnorr verify.
    KeyPairGenerator k1 = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
    k1.initialize(new ECGenParameterSpec("secp256k1"));
    schnorr.initVerify(k1.generateKeyPair().getPublic());
    schnorr.update(DATA);
    assertThrows(ProviderException.class, () -> schnorr.verify(new byte[64])); // no Schnorr in the stand-in
    // After both failures the same session key still signs, and an Ed25519 signature is 64 bytes
    // long.
    s.initSign(kp.getPrivate());
    s.update(DATA);
    assertEquals(64, s.sign().length);
  }

  @Test
  void ecdhWithADeriveKeyMatchesSoftware() throws Exception {
    KeyParameters derive = new KeyParameters();
    derive.setAllowDerive(true); // without it the token's key may only sign
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC", provider);
    // The curve is named so that the software peer, whose 256-bit key the default JDK provider
    // puts on secp256r1, shares the token key's curve.
    g.initialize(new KeyGenSpec(new ECGenParameterSpec("secp256r1"), derive));
    KeyPair mine = g.generateKeyPair();
    KeyPairGenerator sw = KeyPairGenerator.getInstance("EC");
    sw.initialize(256);
    KeyPair peer = sw.generateKeyPair();

    KeyAgreement ka = KeyAgreement.getInstance("ECDH", provider);
    ka.init(mine.getPrivate());
    // Each side combines its own private key with the other's public key; true marks the last
    // phase, so generateSecret can follow, and equal secrets show the token computes plain ECDH.
    ka.doPhase(peer.getPublic(), true);
    KeyAgreement kb = KeyAgreement.getInstance("ECDH");
    kb.init(peer.getPrivate());
    kb.doPhase(mine.getPublic(), true);
    assertArrayEquals(kb.generateSecret(), ka.generateSecret());
  }
}
