package com.quanetix.client.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.provider.UBCryptoProvider;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Native mode: AES and HMAC keys on the token, AES-GCM, HMAC (G5, C1, M1). */
class NativeSecretKeyTest {
  static final byte[] DATA = "native mode".getBytes(StandardCharsets.UTF_8);
  static UBCryptoProvider provider;

  @BeforeAll
  static void token() throws Exception {
    provider = NativeToken.provider();
    NativeToken.login(provider);
  }

  @Test
  void aesGcmRoundTripsAndRefusesABadTag() throws Exception {
    KeyGenerator g = KeyGenerator.getInstance("AES", provider);
    g.init(256);
    SecretKey key = g.generateKey();
    Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", provider);
    enc.init(Cipher.ENCRYPT_MODE, key);
    enc.updateAAD(DATA);
    byte[] ct = enc.doFinal(DATA);

    Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", provider);
    dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
    dec.updateAAD(DATA);
    assertArrayEquals(DATA, dec.doFinal(ct));

    ct[ct.length - 1] ^= 1;
    dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
    dec.updateAAD(DATA);
    assertThrows(ProviderException.class, () -> dec.doFinal(ct));
  }

  @Test
  void hmacOnGeneratedAndImportedKeys() throws Exception {
    KeyGenerator g = KeyGenerator.getInstance("HMAC", provider);
    g.init(256); // no default size: the token refuses a length of 0
    Mac mac = Mac.getInstance("HmacSHA256", provider);
    mac.init(g.generateKey());
    assertEquals(32, mac.doFinal(DATA).length);

    byte[] raw = new byte[32];
    Arrays.fill(raw, (byte) 7);
    mac.init(SecretKeyFactory.getInstance("HMAC", provider).generateSecret(new SecretKeySpec(raw, "HMAC")));
    Mac sw = Mac.getInstance("HmacSHA256");
    sw.init(new SecretKeySpec(raw, "HmacSHA256"));
    assertArrayEquals(sw.doFinal(DATA), mac.doFinal(DATA));
  }
}
