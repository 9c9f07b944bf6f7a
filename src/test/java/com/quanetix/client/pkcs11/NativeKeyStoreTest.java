/*
 * Exercises the token's PKCS11 key store in a fixed order: the first test logs in with load, and
 * the second relies on that login to generate keys and store entries. Keys made on the token are
 * certified by three self-signing entry points, written as key entries, and read back after
 * store() so that the lookups reach the token.
 */
package com.quanetix.client.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.provider.DYCryptoProvider;
import com.quanetix.provider.UBCryptoProvider;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Native mode: key store login and entries, self-signed certificates (K1, K2, X1). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NativeKeyStoreTest {
  static UBCryptoProvider provider;
  static KeyStore ks;

  @BeforeAll
  static void token() throws Exception {
    provider = NativeToken.provider();
    // The store is created here but not loaded; loading is what logs in, and the first test does
    // it.
    ks = KeyStore.getInstance("PKCS11", provider);
  }

  @Test
  @Order(1)
  void loadRefusesAWrongPinThenLogsIn() throws Exception {
    // once logged in, a wrong PIN is no longer checked: this runs first
    assertThrows(ProviderException.class, () -> ks.load(null, "0000".toCharArray()));
    ks.load(null, NativeToken.PIN);
    // The token was just initialised, so there are no aliases yet.
    assertFalse(ks.aliases().hasMoreElements());
  }

  @Test
  @Order(2)
  void selfSignedKeyEntriesPairByKey() throws Exception {
    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", provider);
    ec.initialize(256);
    KeyPair a = ec.generateKeyPair(), b = ec.generateKeyPair();
    KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", provider);
    rsa.initialize(2048);
    KeyPair r = rsa.generateKeyPair();

    // The static selfSign, the instance SelfSign and a DYCryptoProvider's SelfSign are all tried;
    // each certificate must verify with the matching public key, showing the token's private key
    // signed it.
    X509Certificate ca = UBCryptoProvider.selfSign(a.getPrivate(), "SHA256", "CN=a", null, 30);
    X509Certificate cb = provider.SelfSign(b.getPrivate(), "SHA384", "CN=b", BigInteger.TEN, 30);
    X509Certificate cr = new DYCryptoProvider().SelfSign(r.getPrivate(), "SHA256", "CN=r, O=native", null, 30);
    ca.verify(a.getPublic());
    cb.verify(b.getPublic());
    cr.verify(r.getPublic());
    // The serial given as BigInteger.TEN is carried into the certificate unchanged.
    assertEquals(BigInteger.TEN, cb.getSerialNumber());

    ks.setKeyEntry("a", a.getPrivate(), null, new Certificate[] { ca });
    ks.setKeyEntry("b", b.getPrivate(), null, new Certificate[] { cb });
    ks.setKeyEntry("r", r.getPrivate(), null, new Certificate[] { cr });
    ks.store(null, null); // drops the cache: the entries below are read from the token

    assertEquals(cb, ks.getCertificate("b"));
    assertEquals(ca, ks.getCertificate("a"));
    // getCertificateAlias finds the entry by certificate value, so cr read from the token must
    // match the one set.
    assertEquals("r", ks.getCertificateAlias(cr));
    assertTrue(ks.isKeyEntry("r"));
    assertInstanceOf(PrivateKey.class, ks.getKey("b", null));
    // containsAll accepts other aliases besides the three set here.
    assertTrue(Collections.list(ks.aliases()).containsAll(java.util.List.of("a", "b", "r")));
  }
}
