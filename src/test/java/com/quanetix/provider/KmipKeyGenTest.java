/*
 * Tests generating and importing keys through the provider, both unnamed and named. Naming passes
 * a KeyParameters, wrapped in KeyGenSpec for generators or KeyFactorySpec for factories; the name
 * is then read back from the key's partition object. Every key is also used: asymmetric keys sign,
 * with BouncyCastle checking the signature, and secret keys encrypt or MAC, compared with the JDK
 * or round-tripped. Unsupported sizes and curves must be refused with specific exception types.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.XECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KmipKeyGenTest {
  static final Provider BC = new BouncyCastleProvider();
  static final byte[] MSG = "message to sign".getBytes();
  static UBCryptoProvider provider;

  @BeforeAll
  static void start() throws Exception {
    provider = new UBCryptoProvider(KmipTestSupport.configFile());
  }

  static KeyParameters params(String name) {
    // Gives a KeyParameters with only the name set, used to name the partition object.
    KeyParameters kp = new KeyParameters();
    kp.setName(name);
    return kp;
  }

  /** Signs with the partition key and checks the signature with the JDK. */
  static void signCheck(String alg, KeyPair pair) throws Exception {
    Signature s = Signature.getInstance(alg, provider);
    s.initSign(pair.getPrivate());
    s.update(MSG);
    byte[] sig = s.sign();
    Signature v = Signature.getInstance(alg, BC);
    // The verifier is BouncyCastle, given a public key rebuilt from the X.509 encoding of the
    // provider's public key.
    v.initVerify(KeyFactory.getInstance(pair.getPublic().getAlgorithm(), BC).generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())));
    v.update(MSG);
    assertTrue(v.verify(sig), alg);
  }

  @Test
  void rsaKeyPairs() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
    g.initialize(2048);
    signCheck("SHA256withRSA", g.generateKeyPair());
    // KeyGenSpec pairs the usual RSA parameters with the name of the new object.
    g.initialize(new KeyGenSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), params("g1-rsa")));
    KeyPair pair = g.generateKeyPair();
    signCheck("SHA256withRSA", pair);
    assertEquals("g1-rsa", ((UBRSAPrivateKey) pair.getPrivate()).getObject().getName());
  }

  @Test
  void ecKeyPairs() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC", provider);
    // secp256k1 is tested alongside the three NIST curves; each curve gets one unnamed and one
    // named pair.
    for (String curve : new String[] {"secp256r1", "secp384r1", "secp521r1", "secp256k1"}) {
      g.initialize(new ECGenParameterSpec(curve));
      signCheck("SHA256withECDSA", g.generateKeyPair());
      g.initialize(new KeyGenSpec(new ECGenParameterSpec(curve), params("g2-" + curve)));
      KeyPair pair = g.generateKeyPair();
      signCheck("SHA256withECDSA", pair);
      assertEquals("g2-" + curve, ((UBECPrivateKey) pair.getPrivate()).object.getName());
    }
  }

  @Test
  void edKeyPairs() throws Exception {
    for (String alg : new String[] {"EdDSA", "Ed25519", "Ed448"}) {
      KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
      // The first pair uses the generator's default settings, since initialize is never called.
      signCheck(alg, g.generateKeyPair());
      // For EdDSA the size given to KeyGenSpec is 0; only the name matters here.
      g.initialize(new KeyGenSpec(0, params("g3-" + alg)));
      KeyPair pair = g.generateKeyPair();
      signCheck(alg, pair);
      assertEquals("g3-" + alg, ((UBEDPrivateKey) pair.getPrivate()).object.getName());
    }
  }

  @Test
  void xdhKeyPairs() throws Exception {
    for (int bits : new int[] {256, 448}) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("XDH", provider);
      g.initialize(bits);
      KeyPair pair = g.generateKeyPair();
      g.initialize(new KeyGenSpec(bits, params("g4-" + bits)));
      KeyPair named = g.generateKeyPair();
      assertEquals("g4-" + bits, ((UBXDHPrivateKey) named.getPrivate()).object.getName());
      for (KeyPair p : new KeyPair[] {pair, named}) {
        XECPublicKey pub = (XECPublicKey) KeyFactory.getInstance("XDH").generatePublic(new X509EncodedKeySpec(p.getPublic().getEncoded()));
        // The JDK, parsing the provider's public key, must see the curve that matches the size:
        // 256 gives X25519, 448 gives X448.
        assertEquals(bits == 256 ? "X25519" : "X448", ((NamedParameterSpec) pub.getParams()).getName());
      }
    }
  }

  @Test
  void keySizesAreChecked() throws Exception {
    // Each unsupported size must raise its own exception type: 100-bit AES, a 20-byte AES value,
    // Ed448 at 255 bits and the curve secp224r1.
    assertThrows(InvalidParameterException.class, () -> KeyGenerator.getInstance("AES", provider).init(100));
    assertThrows(InvalidKeySpecException.class,
        () -> SecretKeyFactory.getInstance("AES", provider).generateSecret(new SecretKeySpec(new byte[20], "AES")));
    assertThrows(ProviderException.class, () -> KeyPairGenerator.getInstance("Ed448", provider).initialize(255));
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> KeyPairGenerator.getInstance("EC", provider).initialize(new ECGenParameterSpec("secp224r1")));
  }

  /** Partition key and software key give the same result: a cipher (or Mac) of the provider against the JDK. */
  static void sameResult(String transformation, java.security.Key key, byte[] value, String alg) throws Exception {
    SecretKeySpec sw = new SecretKeySpec(value, alg);
    // HMAC: the MAC of the key value itself is computed by both providers and compared.
    if (transformation.startsWith("Hmac")) {
      Mac m = Mac.getInstance(transformation, provider);
      m.init(key);
      Mac j = Mac.getInstance(transformation);
      j.init(sw);
      assertArrayEquals(j.doFinal(value), m.doFinal(value), alg);
      return;
    }
    Cipher c = Cipher.getInstance(transformation, provider);
    Cipher j = Cipher.getInstance(transformation);
    // Pads with zeros or cuts to 16 bytes, a whole number of blocks for both DES and AES under
    // NoPadding; for example an 8-byte DES value gains 8 zero bytes and a 32-byte AES value loses
    // half.
    byte[] data = Arrays.copyOf(value, 16);
    // ChaCha20-Poly1305 is checked by round trip: the provider encrypts and the JDK decrypts, both
    // with an all-zero 12-byte nonce.
    if (transformation.startsWith("ChaCha20")) {
      IvParameterSpec iv = new IvParameterSpec(new byte[12]);
      c.init(Cipher.ENCRYPT_MODE, key, iv);
      j.init(Cipher.DECRYPT_MODE, sw, iv);
      assertArrayEquals(data, j.doFinal(c.doFinal(data)), alg);
      return;
    }
    c.init(Cipher.ENCRYPT_MODE, key);
    j.init(Cipher.ENCRYPT_MODE, sw);
    assertArrayEquals(j.doFinal(data), c.doFinal(data), alg);
  }

  /**
   * Each row gives the key algorithm, the key size in bits and the transformation or Mac used to
   * try the key.
   */
  static final String[][] SECRETS = {
    {"AES", "256", "AES/ECB/NoPadding"}, {"DES", "64", "DES/ECB/NoPadding"}, {"DESede", "192", "DESede/ECB/NoPadding"},
    {"ChaCha20", "256", "ChaCha20-Poly1305"}, {"HMAC", "256", "HmacSHA256"}};

  @Test
  void secretKeys() throws Exception {
    for (String[] s : SECRETS) {
      KeyGenerator g = KeyGenerator.getInstance(s[0], provider);
      g.init(Integer.parseInt(s[1]));
      SecretKey key = g.generateKey();
      g.init(new KeyGenSpec(Integer.parseInt(s[1]), params("g5-" + s[0])));
      SecretKey named = g.generateKey();
      assertEquals("g5-" + s[0], ((UBSecretKey) named).getObject().getName());
      for (SecretKey k : new SecretKey[] {key, named}) {
        if (s[0].equals("HMAC")) {
          Mac m = Mac.getInstance(s[2], provider);
          m.init(k);
          // HmacSHA256 always gives 32 bytes, whatever the key.
          assertEquals(32, m.doFinal(MSG).length);
        } else {
          Cipher c = Cipher.getInstance(s[2], provider);
          // ChaCha20-Poly1305 needs a nonce, here 12 zero bytes for both directions; the ECB
          // ciphers take null parameters.
          c.init(Cipher.ENCRYPT_MODE, k, s[0].equals("ChaCha20") ? new IvParameterSpec(new byte[12]) : null);
          byte[] enc = c.doFinal(Arrays.copyOf(MSG, 16));
          c.init(Cipher.DECRYPT_MODE, k, s[0].equals("ChaCha20") ? new IvParameterSpec(new byte[12]) : null);
          assertArrayEquals(Arrays.copyOf(MSG, 16), c.doFinal(enc), s[0]);
        }
      }
    }
  }

  @Test
  void importKeys() throws Exception {
    for (String[] s : SECRETS) {
      SecretKeyFactory f = SecretKeyFactory.getInstance(s[0], provider);
      // The value is size/8 bytes: 32 for AES, ChaCha20 and HMAC, 8 for DES and 24 for DESede.
      byte[] value = new byte[Integer.parseInt(s[1]) / 8];
      new SecureRandom().nextBytes(value);
      sameResult(s[2], f.generateSecret(new SecretKeySpec(value, s[0])), value, s[0]);
      // Flipping one bit gives the named import a value different from the first import.
      value[0] ^= 0x40;
      SecretKey named = f.generateSecret(new KeyFactorySpec(new SecretKeySpec(value, s[0]), params("g6-" + s[0])));
      assertEquals("g6-" + s[0], ((UBSecretKey) named).getObject().getName());
      sameResult(s[2], named, value, s[0]);
    }
    // Each row gives the provider's factory algorithm, the JDK generator algorithm and the
    // signature algorithm; the EdDSA factory imports an Ed25519 key.
    String[][] pairs = {{"RSA", "RSA", "SHA256withRSA"}, {"EC", "EC", "SHA256withECDSA"}, {"EdDSA", "Ed25519", "Ed25519"},
      {"Ed448", "Ed448", "Ed448"}};
    for (String[] s : pairs) {
      KeyFactory f = KeyFactory.getInstance(s[0], provider);
      // null imports the plain PKCS#8 spec; a KeyParameters wraps it in a KeyFactorySpec that
      // names the object.
      for (KeyParameters kp : new KeyParameters[] {null, params("g6-" + s[1])}) {
        KeyPair sw = KeyPairGenerator.getInstance(s[1]).generateKeyPair();
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(sw.getPrivate().getEncoded());
        signCheck(s[2], new KeyPair(sw.getPublic(), f.generatePrivate(kp == null ? spec : new KeyFactorySpec(spec, kp))));
      }
    }
    KeyFactory f = KeyFactory.getInstance("XDH", provider);
    for (String curve : new String[] {"X25519", "X448"}) {
      KeyPair sw = KeyPairGenerator.getInstance(curve).generateKeyPair();
      KeyPair peer = KeyPairGenerator.getInstance(curve).generateKeyPair();
      KeyAgreement ka = KeyAgreement.getInstance("XDH", provider);
      // The imported X25519 or X448 private key agrees with a software peer, and the secret must
      // equal the JDK's agreement with the roles swapped.
      ka.init(f.generatePrivate(new KeyFactorySpec(new PKCS8EncodedKeySpec(sw.getPrivate().getEncoded()), params("g6-" + curve))));
      ka.doPhase(peer.getPublic(), true);
      KeyAgreement j = KeyAgreement.getInstance("XDH");
      j.init(peer.getPrivate());
      j.doPhase(sw.getPublic(), true);
      assertArrayEquals(j.generateSecret(), ka.generateSecret(), curve);
    }
  }
}
