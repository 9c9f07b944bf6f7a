/*
 * Exercises the partition's "PKCS11" KeyStore through one provider and one KeyStore, which
 * @BeforeAll builds and logs in with the partition password and which all tests share. Each test
 * writes entries and then calls store(null, null), so the checks that follow read back from the
 * server rather than from cached entries. Every test writes under its own aliases, so the tests do
 * not depend on each other's order against the shared partition.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.common.crypto.PKCS10;
import com.quanetix.common.crypto.X509;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** KeyStore "PKCS11" of the partition in KMIP mode (K1, K2). */
class KmipKeyStoreTest {
  static UBCryptoProvider provider;
  static KeyStore ks;

  @BeforeAll
  static void load() throws Exception {
    // configFile() starts the server only on its first call in this JVM, so this provider reaches
    // the same partition as the other KMIP test classes.
    provider = new UBCryptoProvider(KmipTestSupport.configFile());
    ks = KeyStore.getInstance("PKCS11", provider);
    ks.load(null, KmipTestSupport.PASSWORD.toCharArray());
  }

  @Test
  void wrongPasswordIsRefused() throws Exception {
    // A separate KeyStore takes the wrong password so the shared one is left alone; its final load
    // with the right password shows that a refused login does not spoil the instance.
    KeyStore other = KeyStore.getInstance("PKCS11", provider);
    assertThrows(ProviderException.class, () -> other.load(null, "wrong".toCharArray()));
    other.load(null, KmipTestSupport.PASSWORD.toCharArray());
  }

  @Test
  void softwareEntriesAreStoredAndReadBack() throws Exception {
    KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
    rsaGen.initialize(2048);
    KeyPair ca = rsaGen.generateKeyPair();
    KeyPair user = rsaGen.generateKeyPair();
    // Builds a chain from a self-signed CA and a user certificate that the CA issues from a signed
    // request, which first goes through its DER export.
    X509Certificate caCert = X509.getSelfSignCertificate(ca.getPrivate(), ca.getPublic(), new X500Principal("CN=store-ca"), 30);
    PKCS10 csr = new PKCS10(user.getPublic());
    csr.setSubjectName("CN", "store-user");
    csr.sign(user.getPrivate(), "SHA256");
    X509Certificate userCert = X509.signCertificate(ca.getPrivate(), caCert, new PKCS10(csr.exportDer()), 30);
    KeyPair other = rsaGen.generateKeyPair();
    // Both certificates are signed by the RSA key of other; the second carries an Ed25519 subject
    // key, so a certificate with a non-RSA key is also stored and compared.
    X509Certificate trusted = X509.getSelfSignCertificate(other.getPrivate(), other.getPublic(), new X500Principal("CN=trusted"), 30);
    X509Certificate edCert = X509.getSelfSignCertificate(other.getPrivate(),
        KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic(), new X500Principal("CN=trusted-ed"), 30);

    ks.setEntry("store-rsa", new KeyStore.PrivateKeyEntry(user.getPrivate(), new Certificate[] { userCert, caCert }), null);
    ks.setEntry("store-aes", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), null);
    ks.setCertificateEntry("store-cert", trusted);
    ks.setCertificateEntry("store-ed-cert", edCert);
    ks.store(null, null); // drops the cached entries: what follows is read from the server

    List<String> aliases = Collections.list(ks.aliases());
    // Other tests add their own entries to the shared partition, so the list must contain these
    // four rather than equal them, and no entry may come back with an empty alias.
    assertTrue(aliases.containsAll(List.of("store-rsa", "store-aes", "store-cert", "store-ed-cert")) && !aliases.contains(""), aliases.toString());
    assertEquals(aliases.size(), ks.size());
    // Alias lookup ignores case, so the upper-case name finds store-rsa.
    assertTrue(ks.containsAlias("STORE-RSA"));
    // Both the private key and the secret key count as key entries; the PrivateKeyEntry is not a
    // certificate entry even though it carries certificates.
    assertTrue(ks.isKeyEntry("store-rsa") && ks.isKeyEntry("store-aes") && !ks.isKeyEntry("store-cert"));
    assertTrue(ks.isCertificateEntry("store-cert") && !ks.isCertificateEntry("store-rsa"));
    assertEquals("RSA", ks.getKey("store-rsa", null).getAlgorithm());
    assertInstanceOf(SecretKey.class, ks.getKey("store-aes", null));
    assertArrayEquals(new Certificate[] { userCert, caCert }, ks.getCertificateChain("store-rsa"));
    assertEquals(trusted, ks.getCertificate("store-cert"));
    assertEquals(edCert, ks.getCertificate("store-ed-cert"));
    // For a key entry, getCertificate gives the first element of its chain, which is the user
    // certificate.
    assertEquals(userCert, ks.getCertificate("store-rsa"));
    // Drops the cache again, so the alias search below runs over entries read from the server.
    ks.store(null, null);
    assertEquals("store-rsa", ks.getCertificateAlias(userCert));
    // The creation date must lie within 600 000 ms (ten minutes) of this machine's clock.
    assertTrue(Math.abs(ks.getCreationDate("store-aes").getTime() - System.currentTimeMillis()) < 600_000);
  }

  @Test
  void providerKeysAreNamedAndRenamed() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", provider);
    gen.initialize(256);
    KeyPair pair = gen.generateKeyPair();
    KeyPair ca = KeyPairGenerator.getInstance("EC").generateKeyPair();
    X509Certificate cert = X509.getSelfSignCertificate(ca.getPrivate(), pair.getPublic(), new X500Principal("CN=named-ec"), 30);
    // another partition key under the alias is replaced, also by a key that has no entry of its own yet
    KeyPair first = gen.generateKeyPair();
    ks.setKeyEntry("named-ec", first.getPrivate(), null,
        new Certificate[] { X509.getSelfSignCertificate(ca.getPrivate(), first.getPublic(), new X500Principal("CN=first"), 30) });
    // Replaces the key of first under named-ec with the key of pair. Handing that partition key to
    // a new alias on the next line moves it, so named-ec is gone after store.
    ks.setKeyEntry("named-ec", pair.getPrivate(), null, new Certificate[] { cert });
    ks.setKeyEntry("renamed-ec", ks.getKey("named-ec", null), null, ks.getCertificateChain("named-ec"));

    KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
    keyGen.init(128);
    ks.setKeyEntry("named-aes", keyGen.generateKey(), null, null);
    ks.setKeyEntry("renamed-aes", ks.getKey("named-aes", null), null, null);

    KeyParameters params = new KeyParameters();
    params.setAllowSign(true);
    // This is a static call and is not tied to this provider instance; it is made before the entry
    // that has no certificate.
    UBCryptoProvider.allowPrivateKeyWithoutCertificate(true);
    ks.setEntry("param-ec", new UBCryptoProvider.KeyEntry(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(), params), null);
    ks.store(null, null);

    assertFalse(ks.containsAlias("named-aes") || ks.containsAlias("named-ec"));
    assertInstanceOf(UBSecretKey.class, ks.getKey("renamed-aes", null));
    assertInstanceOf(UBECPrivateKey.class, ks.getKey("param-ec", null));
    assertEquals(cert, ks.getCertificate("renamed-ec"));
    Signature signer = Signature.getInstance("SHA256withECDSA", provider);
    signer.initSign((PrivateKey) ks.getKey("renamed-ec", null));
    signer.update(new byte[3]);
    // A software verifier that uses pair's public key proves that renamed-ec holds pair's private
    // key, not first's.
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(pair.getPublic());
    verifier.update(new byte[3]);
    assertTrue(verifier.verify(signer.sign()));
  }

  @Test
  void deletedKeyIsNoLongerFound() throws Exception {
    ks.setEntry("deleted-aes", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")), null);
    Key key = ks.getKey("deleted-aes", null);
    assertNotNull(key);
    ks.deleteEntry("deleted-aes");
    ks.store(null, null);
    // Checked after store, so the deletion is seen on the server; getKey on a missing alias gives
    // null rather than throwing.
    assertFalse(ks.containsAlias("deleted-aes"));
    assertNull(ks.getKey("deleted-aes", null));
    assertFalse(Collections.list(ks.aliases()).contains("deleted-aes"));
  }
}
