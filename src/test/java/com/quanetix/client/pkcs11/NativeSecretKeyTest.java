/*
 * Checks AES and HMAC keys on the token: AES-GCM encryption and decryption, AES key wrap, CMAC and
 * HMAC. Two tests import known raw bytes with SecretKeyFactory so the JDK or BouncyCastle can
 * compute the same values from those bytes; the others generate keys on the token. The first test
 * also checks that a failed decryption and a failed wrap leave the session key usable.
 */
package com.quanetix.client.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.provider.KeyGenSpec;
import com.quanetix.provider.KeyParameters;
import com.quanetix.provider.UBCryptoProvider;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Native mode: AES and HMAC keys on the token, AES-GCM, AESWrap, HMAC and CMAC (G5, C1, C2, M1). */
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
    KeyParameters session = new KeyParameters();
    session.setToken(false); // a session object, gone when the session that made it closes
    KeyGenerator g = KeyGenerator.getInstance("AES", provider);
    // 256 is the AES key length in bits; session marks the key as a session object rather than a
    // token object.
    g.init(new KeyGenSpec(256, session));
    SecretKey key = g.generateKey();
    Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", provider);
    enc.init(Cipher.ENCRYPT_MODE, key);
    enc.updateAAD(DATA);
    byte[] ct = enc.doFinal(DATA);

    Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", provider);
    // enc.getParameters() carries the IV chosen during encryption, and the same associated data
    // must be fed again before doFinal.
    dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
    dec.updateAAD(DATA);
    assertArrayEquals(DATA, dec.doFinal(ct));

    // GCM appends its tag to the ciphertext, so flipping the low bit of the last byte breaks
    // authentication.
    ct[ct.length - 1] ^= 1;
    // Initialising again resets the IV, and the associated data must be supplied anew for each
    // message.
    dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
    dec.updateAAD(DATA);
    assertThrows(ProviderException.class, () -> dec.doFinal(ct));

    Cipher wrap = Cipher.getInstance("AESWrap", provider);
    wrap.init(Cipher.WRAP_MODE, key);
    assertThrows(ProviderException.class, () -> wrap.wrap(new SecretKeySpec(new byte[5], "AES"))); // not 8-byte blocks

    ct[ct.length - 1] ^= 1; // the failed decryption and wrap left the session and its key in use
    dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
    dec.updateAAD(DATA);
    // With the bit restored, the same key decrypts again, showing the failures above left it in
    // place.
    assertArrayEquals(DATA, dec.doFinal(ct));
  }

  @Test
  void gcmWithA128BitTagCmacAndAesWrapMatchSoftware() throws Exception {
    // sw holds raw key bytes that software knows; generateSecret imports the same 32 bytes onto
    // the token.
    SecretKeySpec sw = new SecretKeySpec(new byte[32], "AES");
    SecretKey key = SecretKeyFactory.getInstance("AES", provider).generateSecret(sw);
    // A 128-bit tag and a 12-byte IV; both sides use the same spec so the token can decrypt what
    // the JDK encrypted.
    GCMParameterSpec spec = new GCMParameterSpec(128, new byte[12]);
    Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, sw, spec);
    Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", provider);
    gcm.init(Cipher.DECRYPT_MODE, key, spec);
    assertArrayEquals(DATA, gcm.doFinal(jdk.doFinal(DATA)));

    // BouncyCastle provides the software AES-CMAC result to compare against the token's CMAC.
    Mac cmac = Mac.getInstance("AESCMAC", new BouncyCastleProvider());
    cmac.init(sw);
    Mac mac = Mac.getInstance("CMAC", provider);
    mac.init(key);
    assertArrayEquals(cmac.doFinal(DATA), mac.doFinal(DATA));

    Cipher wrap = Cipher.getInstance("AESWrap", provider);
    wrap.init(Cipher.WRAP_MODE, key);
    jdk = Cipher.getInstance("AESWrap");
    jdk.init(Cipher.UNWRAP_MODE, sw);
    // DATA is 11 bytes, and copyOf pads it with zeros to 16, a multiple of the 8 bytes that AES
    // key wrap needs.
    SecretKey inner = new SecretKeySpec(Arrays.copyOf(DATA, 16), "AES");
    // The token wraps and the JDK unwraps with the same raw key; the unwrapped key must equal the
    // original.
    assertEquals(inner, jdk.unwrap(wrap.wrap(inner), "AES", Cipher.SECRET_KEY));
  }

  @Test
  void hmacOnGeneratedAndImportedKeys() throws Exception {
    KeyGenerator g = KeyGenerator.getInstance("HMAC", provider);
    g.init(256); // no default size: the token refuses a length of 0
    Mac mac = Mac.getInstance("HmacSHA256", provider);
    mac.init(g.generateKey());
    // HmacSHA256 output is 32 bytes whatever the key.
    assertEquals(32, mac.doFinal(DATA).length);

    byte[] raw = new byte[32];
    Arrays.fill(raw, (byte) 7);
    // Thirty-two bytes of 7 are imported onto the token, and the token's HmacSHA256 must equal the
    // JDK's over the same raw bytes.
    mac.init(SecretKeyFactory.getInstance("HMAC", provider).generateSecret(new SecretKeySpec(raw, "HMAC")));
    Mac sw = Mac.getInstance("HmacSHA256");
    sw.init(new SecretKeySpec(raw, "HmacSHA256"));
    assertArrayEquals(sw.doFinal(DATA), mac.doFinal(DATA));
  }
}
