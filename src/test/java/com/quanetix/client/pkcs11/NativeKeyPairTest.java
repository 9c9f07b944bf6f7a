package com.quanetix.client.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.provider.KeyGenSpec;
import com.quanetix.provider.KeyParameters;
import com.quanetix.provider.UBCryptoProvider;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import javax.crypto.KeyAgreement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Native mode: RSA, EC and Edwards keys on the token, signatures checked in software or on the token, ECDH (G1-G3, S1-S3, A1). */
class NativeKeyPairTest {
  static final byte[] DATA = "native mode".getBytes(StandardCharsets.UTF_8);
  static UBCryptoProvider provider;

  @BeforeAll
  static void token() throws Exception {
    provider = NativeToken.provider();
    NativeToken.login(provider);
  }

  static void signAndVerify(String keyAlg, String sigAlg, int bits) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlg, provider);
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
    for (String alg : new String[] {"EdDSA", "Ed25519", "Ed448"}) {
      KeyPair kp = KeyPairGenerator.getInstance(alg, provider).generateKeyPair();
      Signature s = Signature.getInstance(alg, provider);
      s.initSign(kp.getPrivate());
      s.update(DATA);
      byte[] sig = s.sign();
      s.initVerify(kp.getPublic());
      s.update(DATA);
      assertTrue(s.verify(sig), alg);
      s.initVerify(kp.getPublic());
      s.update(sig);
      assertFalse(s.verify(sig), alg);
    }
  }

  @Test
  void ecdhWithADeriveKeyMatchesSoftware() throws Exception {
    KeyParameters derive = new KeyParameters();
    derive.setAllowDerive(true); // without it the token's key may only sign
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC", provider);
    g.initialize(new KeyGenSpec(new ECGenParameterSpec("secp256r1"), derive));
    KeyPair mine = g.generateKeyPair();
    KeyPairGenerator sw = KeyPairGenerator.getInstance("EC");
    sw.initialize(256);
    KeyPair peer = sw.generateKeyPair();

    KeyAgreement ka = KeyAgreement.getInstance("ECDH", provider);
    ka.init(mine.getPrivate());
    ka.doPhase(peer.getPublic(), true);
    KeyAgreement kb = KeyAgreement.getInstance("ECDH");
    kb.init(peer.getPrivate());
    kb.doPhase(mine.getPublic(), true);
    assertArrayEquals(kb.generateSecret(), ka.generateSecret());
  }
}
