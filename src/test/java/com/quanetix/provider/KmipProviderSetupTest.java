/*
 * Reads the trust-store CA, the PFX key store and its password, and the server list from the KMIP
 * test config file. It initializes both provider classes with the servers and trust store, then
 * sets communication options through static calls. It then builds UBCryptoProvider and
 * DYCryptoProvider through each of their constructors. For each provider it logs in to the
 * partition, generates an AES key there and encrypts with AES-GCM.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.provider.DYCryptoProvider;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.Set;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import org.junit.jupiter.api.Test;

/**
 * Provider set-up in KMIP mode (P1). The servers and the trust store come first through
 * initialize(): without them the PFX constructors have no server to reach.
 */
class KmipProviderSetupTest {

  @Test
  void everyConstructorReachesThePartition() throws Exception {
    String configFile = KmipTestSupport.configFile();
    Properties config = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get(configFile))) {
      config.load(in);
    }
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    // An empty in-memory PKCS12 store that then holds only the CA certificate read from UKC_CA.
    trusted.load(null, null);
    try (InputStream in = Files.newInputStream(Paths.get(config.getProperty("UKC_CA")))) {
      trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    String pass = config.getProperty("UKC_PFX_PASS");
    KeyStore pfx = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Paths.get(config.getProperty("UKC_PFX")))) {
      pfx.load(in, pass.toCharArray());
    }

    UBCryptoProvider.initialize(new String[] { config.getProperty("UKC_SERVERS") }, trusted);
    // DYCryptoProvider gets the same servers and trust store through its own initialize call.
    DYCryptoProvider.initialize(new String[] { config.getProperty("UKC_SERVERS") }, trusted);
    UBCryptoProvider.setCommTimeout(10, 3_000_000);
    UBCryptoProvider.setEnableKeepAlive(false);
    UBCryptoProvider.setTransRetries(2);
    UBCryptoProvider.setRetrySuspend(20);

    // Eight providers, built four ways for each class: from the PFX and password, from the PFX
    // with a group set (or null), from the config path alone, and from the PFX followed by
    // configure(path).
    Provider[] providers = {
      new UBCryptoProvider(pfx, pass),
      new UBCryptoProvider(pfx, pass, Set.of("group")),
      new UBCryptoProvider(configFile),
      new UBCryptoProvider(pfx, pass).configure(configFile),
      new DYCryptoProvider(pfx, pass),
      new DYCryptoProvider(pfx, pass, null),
      new DYCryptoProvider(configFile),
      new DYCryptoProvider(pfx, pass).configure(configFile),
    };
    for (Provider provider : providers) {
      KeyStore ks = KeyStore.getInstance("PKCS11", provider);
      ks.load(null, KmipTestSupport.PASSWORD.toCharArray());
      KeyGenerator keyGen = KeyGenerator.getInstance("AES", provider);
      keyGen.init(128);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
      cipher.init(Cipher.ENCRYPT_MODE, keyGen.generateKey());
      // GCM appends its tag, so 3 plaintext bytes must encrypt to more than 3; the failure message
      // names the provider class.
      assertTrue(cipher.doFinal(new byte[3]).length > 3, provider.getClass().getSimpleName());
    }
  }
}
