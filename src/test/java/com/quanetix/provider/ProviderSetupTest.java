/*
 * Checks that a config file without UKC_SERVERS makes the constructor throw. It also checks that a
 * file with a server address registers the Cipher, Signature and KeyStore services under the new
 * provider.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.Signature;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderSetupTest {
  @TempDir
  Path dir;

  @Test
  void configFileRegistersServicesAndNeedsAServer() throws Exception {
    Path noServer = Files.writeString(dir.resolve("none.ini"), "UKC_PARTITION_NAME=test\n");
    assertThrows(ProviderException.class, () -> new UBCryptoProvider(noServer.toString()));

    // No key is created or used here, so only the service registration is checked.
    Path config = Files.writeString(dir.resolve("client.ini"), "[client]\nUKC_SERVERS=localhost:1\nUKC_PARTITION_NAME=test\n");
    UBCryptoProvider provider = new UBCryptoProvider(config.toString());
    assertSame(provider, Cipher.getInstance("AES/GCM/NoPadding", provider).getProvider());
    assertSame(provider, Signature.getInstance("SHA256withECDSA", provider).getProvider());
    assertSame(provider, KeyStore.getInstance("PKCS11", provider).getProvider());
  }
}
