/*
 * Tests that symmetric and RSA ciphers from the provider, used with keys held in its partition,
 * give the same bytes as software ciphers from the default JDK provider or BouncyCastle. Each case
 * builds the software result first, then imports the same raw key through the provider's
 * SecretKeyFactory and checks encryption, decryption, key wrapping and unwrapping against it. All
 * tests share one provider, created and loaded once before any test. Unwrapped keys are checked by
 * using them, because their values cannot be compared directly: each must reproduce a block that
 * was encrypted in software.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.provider.CCMParameterSpec;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KmipCipherTest {
  static UBCryptoProvider provider;

  @BeforeAll
  static void start() throws Exception {
    provider = new UBCryptoProvider(KmipTestSupport.configFile());
    // The provider's "PKCS11" key store is loaded with the test password once, before any key is
    // imported or generated through the same provider.
    KeyStore.getInstance("PKCS11", provider).load(null, KmipTestSupport.PASSWORD.toCharArray());
  }

  static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    // Gives a fixed pattern in which byte i is seed + 7*i cut to 8 bits; for example bytes(3, 50)
    // is {50, 57, 64}, and n = 0 gives an empty array, which is how a case with IV size 0 means
    // "no IV".
    for (int i = 0; i < n; i++) b[i] = (byte) (seed + 7 * i);
    return b;
  }

  static SecretKey importKey(String alg, byte[] value) throws Exception {
    // Turns a raw value into a key of the provider through its SecretKeyFactory, so the cipher
    // under test works on a partition key rather than on a SecretKeySpec.
    return SecretKeyFactory.getInstance(alg, provider).generateSecret(new SecretKeySpec(value, alg));
  }

  /** C1: each transformation encrypts as the JDK (or BouncyCastle for CCM) does and decrypts its own and the JDK's output. */
  @Test
  void symmetricCiphersMatchSoftware() throws Exception {
    byte[] aad = "header".getBytes();
    Object[][] cases = {
      // transformation, key algorithm, key size, IV size, data size
      {"AES/ECB/NoPadding", "AES", 24, 0, 32},
      {"AES/CBC/NoPadding", "AES", 32, 16, 48}, {"AES/CBC/PKCS5Padding", "AES", 16, 16, 37},
      {"AES/OFB128/NoPadding", "AES", 16, 16, 29}, {"AES/CFB128/NoPadding", "AES", 16, 16, 29},
      {"AES/CTR/NoPadding", "AES", 32, 16, 29}, {"AES/GCM/NoPadding", "AES", 32, 12, 29},
      {"AES/CCM/NoPadding", "AES", 16, 12, 29},
      {"DES/CBC/PKCS5Padding", "DES", 8, 8, 21}, {"DES/ECB/NoPadding", "DES", 8, 0, 16},
      {"DESede/CBC/NoPadding", "DESede", 24, 8, 24}, {"DESede/OFB64/NoPadding", "DESede", 24, 8, 21},
      {"ChaCha20", "ChaCha20", 32, 12, 29}, {"ChaCha20-Poly1305", "ChaCha20", 32, 12, 29},
    };
    for (Object[] c : cases) {
      String t = (String) c[0];
      byte[] keyValue = bytes((Integer) c[2], 1);
      byte[] iv = bytes((Integer) c[3], 50);
      byte[] data = bytes((Integer) c[4], 100);
      // The three AEAD modes get the same additional data on both the software and the provider
      // side, so their tags match.
      boolean aead = t.contains("GCM") || t.contains("CCM") || t.contains("Poly");
      // The provider's parameters: null for ECB, a 128-bit tag for GCM, the provider's
      // CCMParameterSpec given the IV, 16 and the data length for CCM, and a plain IvParameterSpec
      // for everything else, both ChaCha20 variants included.
      AlgorithmParameterSpec ours = iv.length == 0 ? null
          : t.contains("GCM") ? new GCMParameterSpec(128, iv)
          : t.contains("CCM") ? new CCMParameterSpec(iv, 16, data.length) : new IvParameterSpec(iv);
      // "CM/" matches both GCM and CCM, so BouncyCastle's CCM also receives a GCMParameterSpec;
      // plain ChaCha20 needs a ChaCha20ParameterSpec, given here with counter 0, while
      // ChaCha20-Poly1305 falls through to IvParameterSpec.
      AlgorithmParameterSpec theirs = iv.length == 0 ? null
          : t.contains("CM/") ? new GCMParameterSpec(128, iv)
          : t.equals("ChaCha20") ? new ChaCha20ParameterSpec(iv, 0) : new IvParameterSpec(iv);
      // Only CCM is computed by BouncyCastle; every other reference comes from the default
      // providers.
      Cipher sw = t.contains("CCM") ? Cipher.getInstance(t, new BouncyCastleProvider()) : Cipher.getInstance(t);
      sw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyValue, (String) c[1]), theirs);
      if (aead) sw.updateAAD(aad);
      byte[] expected = sw.doFinal(data);

      SecretKey key = importKey((String) c[1], keyValue);
      Cipher cipher = Cipher.getInstance(t, provider);
      cipher.init(Cipher.ENCRYPT_MODE, key, ours);
      // getIV must return exactly the IV that was passed in, and null for ECB, where no parameters
      // were given.
      assertArrayEquals(iv.length == 0 ? null : iv, cipher.getIV(), t);
      if (aead) cipher.updateAAD(aad);
      assertArrayEquals(expected, cipher.doFinal(data), t);

      // The same cipher object is initialised again with the same key and parameters, and must
      // decrypt the software ciphertext back to the data.
      cipher.init(Cipher.DECRYPT_MODE, key, ours);
      if (aead) cipher.updateAAD(aad);
      assertArrayEquals(data, cipher.doFinal(expected), t);
    }

    // Keys from the provider's KeyGenerator, with the IV the cipher generates.
    for (String t : new String[] {"AES/CBC/PKCS5Padding", "DES/CBC/PKCS5Padding", "DESede/CBC/PKCS5Padding", "ChaCha20-Poly1305"}) {
      // The key generator's algorithm is the transformation's prefix before the first '/', or
      // ChaCha20 for ChaCha20-Poly1305.
      KeyGenerator g = KeyGenerator.getInstance(t.startsWith("ChaCha") ? "ChaCha20" : t.substring(0, t.indexOf('/')), provider);
      // Only AES is given a size (256 bits); the other generators use their default size.
      if (t.startsWith("AES")) g.init(256);
      SecretKey key = g.generateKey();
      Cipher cipher = Cipher.getInstance(t, provider);
      // No parameters are given, so the cipher must create its own IV or nonce, which is read back
      // below.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // For example, AES/CBC/PKCS5Padding turns 21 bytes into 32, and ChaCha20-Poly1305 adds a
      // 16-byte tag.
      byte[] out = new byte[cipher.getOutputSize(21)]; // room for the padding or the tag
      // doFinal returns the number of bytes it wrote, and the buffer from getOutputSize may be
      // larger than that, so it is cut to that count.
      byte[] encrypted = Arrays.copyOf(out, cipher.doFinal(bytes(21, 0), 0, 21, out));
      // getIV is evaluated before init runs, so it still returns the IV generated for the
      // encryption; the same IvParameterSpec also carries the ChaCha20-Poly1305 nonce.
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(cipher.getIV()));
      assertArrayEquals(bytes(21, 0), cipher.doFinal(encrypted), t);
    }
  }

  /** C2: wrap a partition key and a software key as the JDK does; unwrap into the partition and use the key. */
  @Test
  void wrapAndUnwrap() throws Exception {
    // softKey and partitionKey hold the same 16-byte value; block is that value's AES-ECB
    // encryption of bytes(16, 3), so any key unwrapped later must reproduce block to prove it
    // carries this value.
    byte[] value = bytes(16, 9);
    SecretKey softKey = new SecretKeySpec(value, "AES");
    SecretKey partitionKey = importKey("AES", value);
    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
    ecb.init(Cipher.ENCRYPT_MODE, softKey);
    byte[] block = ecb.doFinal(bytes(16, 3));
    Object[][] cases = {
      // provider transformation, JDK transformation, key algorithm, key size, parameters
      {"AESWrap", "AES/KW/NoPadding", "AES", 32, null},
      {"AES/ECB/NoPadding", "AES/ECB/NoPadding", "AES", 24, null},
      {"AES/CBC/NoPadding", "AES/CBC/NoPadding", "AES", 16, new IvParameterSpec(bytes(16, 5))},
      {"AES/GCM/NoPadding", "AES/GCM/NoPadding", "AES", 16, new GCMParameterSpec(128, bytes(12, 5))},
      {"DESede/CBC/NoPadding", "DESede/CBC/NoPadding", "DESede", 24, new IvParameterSpec(bytes(8, 5))},
      {"ChaCha20-Poly1305", "ChaCha20-Poly1305", "ChaCha20", 32, new IvParameterSpec(bytes(12, 5))},
    };
    for (Object[] c : cases) {
      String t = (String) c[0];
      byte[] wrapValue = bytes((Integer) c[3], 20);
      AlgorithmParameterSpec spec = (AlgorithmParameterSpec) c[4];
      Cipher sw = Cipher.getInstance((String) c[1]);
      sw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapValue, (String) c[2]), spec);
      // The reference wrapping is just the software cipher encrypting the raw key value; the
      // provider's AESWrap is matched against the JDK's AES/KW/NoPadding.
      byte[] expected = sw.doFinal(value);

      SecretKey wrapKey = importKey((String) c[2], wrapValue);
      Cipher cipher = Cipher.getInstance(t, provider);
      cipher.init(Cipher.WRAP_MODE, wrapKey, spec);
      // Wrapping must give the same bytes whether the key lives in the partition or is a software
      // SecretKeySpec.
      assertArrayEquals(expected, cipher.wrap(partitionKey), t);
      cipher.init(Cipher.WRAP_MODE, wrapKey, spec);
      assertArrayEquals(expected, cipher.wrap(softKey), t);

      cipher.init(Cipher.UNWRAP_MODE, wrapKey, spec);
      // Unwrapping yields a key of the provider, which is then used through the provider's AES-ECB
      // and must give block.
      SecretKey unwrapped = (SecretKey) cipher.unwrap(expected, "AES", Cipher.SECRET_KEY);
      Cipher use = Cipher.getInstance("AES/ECB/NoPadding", provider);
      use.init(Cipher.ENCRYPT_MODE, unwrapped);
      assertArrayEquals(block, use.doFinal(bytes(16, 3)), t);
    }

    // RSA: wrap with the public key, unwrap with the partition's private key; a software RSA key
    // wrapped with AES key wrap with padding comes back as a usable partition key.
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
    // OAEP output is randomised, so the RSA wrapping is not compared with a reference; it is
    // checked by unwrapping with the partition's private key and using the result.
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", provider);
    rsa.init(Cipher.WRAP_MODE, pair.getPublic());
    byte[] wrapped = rsa.wrap(softKey);
    rsa.init(Cipher.UNWRAP_MODE, pair.getPrivate());
    Cipher use = Cipher.getInstance("AES/ECB/NoPadding", provider);
    use.init(Cipher.ENCRYPT_MODE, (SecretKey) rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
    assertArrayEquals(block, use.doFinal(bytes(16, 3)));

    // A software RSA key pair: its PKCS#8-encoded private key is wrapped by the JDK's AES/KWP, and
    // the provider's AESWrap/ECB/PKCS5Padding must give the same bytes and unwrap them into a
    // UBRSAPrivateKey.
    pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Cipher sw = Cipher.getInstance("AES/KWP/NoPadding");
    sw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(32, 40), "AES"));
    byte[] expected = sw.doFinal(pair.getPrivate().getEncoded());
    Cipher kwp = Cipher.getInstance("AESWrap/ECB/PKCS5Padding", provider);
    SecretKey wrapKey = importKey("AES", bytes(32, 40));
    kwp.init(Cipher.WRAP_MODE, wrapKey);
    assertArrayEquals(expected, kwp.wrap(pair.getPrivate()));
    kwp.init(Cipher.UNWRAP_MODE, wrapKey);
    Key rsaKey = kwp.unwrap(expected, "RSA", Cipher.PRIVATE_KEY);
    assertTrue(rsaKey instanceof UBRSAPrivateKey);
    rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
    // The provider encrypts with the software public key; decrypting with the unwrapped private
    // key shows that it matches that public key.
    byte[] encrypted = rsa.doFinal(value);
    rsa.init(Cipher.DECRYPT_MODE, rsaKey);
    assertArrayEquals(value, rsa.doFinal(encrypted));
  }

  /** C3: the partition's RSA key decrypts what the JDK encrypted, and the provider's encryption, for each padding. */
  @Test
  void rsaCipher() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
    g.initialize(2048);
    KeyPair pair = g.generateKeyPair();
    // OAEPPadding gets explicit parameters with a non-empty label, and the same spec goes to both
    // sides; the named OAEP transformations use null parameters.
    OAEPParameterSpec label = new OAEPParameterSpec("SHA-256", "MGF1",
        MGF1ParameterSpec.SHA256, new PSource.PSpecified(bytes(5, 1)));
    Object[][] cases = {
      {"RSA/ECB/PKCS1Padding", null}, {"RSA/ECB/NoPadding", null},
      {"RSA/ECB/OAEPWithSHA-1AndMGF1Padding", null}, {"RSA/ECB/OAEPWithSHA-256AndMGF1Padding", null},
      {"RSA/ECB/OAEPWithSHA-384AndMGF1Padding", null}, {"RSA/ECB/OAEPWithSHA-512AndMGF1Padding", null},
      {"RSA/ECB/OAEPPadding", label},
    };
    for (Object[] c : cases) {
      String t = (String) c[0];
      AlgorithmParameterSpec spec = (AlgorithmParameterSpec) c[1];
      // Raw RSA takes a full 256-byte block for a 2048-bit key; the padded modes take 40 bytes.
      byte[] data = t.contains("NoPadding") ? bytes(256, 0) : bytes(40, 0);
      // A zero first byte keeps the 256-byte block, read as a number, below the 2048-bit modulus.
      data[0] = 0;
      Cipher sw = Cipher.getInstance(t);
      sw.init(Cipher.ENCRYPT_MODE, pair.getPublic(), spec);
      Cipher cipher = Cipher.getInstance(t, provider);
      cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), spec);
      assertArrayEquals(data, cipher.doFinal(sw.doFinal(data)), t);

      cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic(), spec);
      byte[] encrypted = cipher.doFinal(data);
      cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), spec);
      assertArrayEquals(data, cipher.doFinal(encrypted), t);
      // Decrypting a second time without a new init checks that doFinal leaves the cipher ready to
      // decrypt again with the same key and parameters.
      assertArrayEquals(data, cipher.doFinal(encrypted), t);
    }
  }

  /** A changed tag (GCM, ChaCha20-Poly1305), a wrong padding and a wrong key are refused on decryption (the server's error). */
  @Test
  void badDecryptionRefused() throws Exception {
    SecretKey aes = importKey("AES", bytes(16, 1));
    SecretKey other = importKey("AES", bytes(16, 2));
    SecretKey chacha = importKey("ChaCha20", bytes(32, 1));
    Object[][] cases = {
      {"AES/GCM/NoPadding", aes, new GCMParameterSpec(128, bytes(12, 5))},
      {"ChaCha20-Poly1305", chacha, new IvParameterSpec(bytes(12, 5))},
    };
    for (Object[] c : cases) {
      Cipher cipher = Cipher.getInstance((String) c[0], provider);
      AlgorithmParameterSpec spec = (AlgorithmParameterSpec) c[2];
      cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) c[1], spec);
      byte[] encrypted = cipher.doFinal(bytes(20, 0));
      // The tag sits at the end of the output in both AEAD modes, so flipping the lowest bit of
      // the last byte changes only the tag.
      encrypted[encrypted.length - 1] ^= 1;
      cipher.init(Cipher.DECRYPT_MODE, (SecretKey) c[1], spec);
      assertThrows(ProviderException.class, () -> cipher.doFinal(encrypted), (String) c[0]);
    }

    Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", provider);
    // Without parameters the cipher picks its own IV; getParameters then carries that IV and the
    // tag length over to the decryption under the other key.
    gcm.init(Cipher.ENCRYPT_MODE, aes);
    byte[] encrypted = gcm.doFinal(bytes(20, 0));
    gcm.init(Cipher.DECRYPT_MODE, other, gcm.getParameters());
    assertThrows(ProviderException.class, () -> gcm.doFinal(encrypted));

    // 32 bytes ending in 0 have no valid PKCS#5 padding.
    Cipher sw = Cipher.getInstance("AES/CBC/NoPadding");
    // The key and IV are the same bytes as aes and the IV of the decryption below, so the provider
    // decrypts back to the 32 zero bytes.
    sw.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16, 1), "AES"), new IvParameterSpec(bytes(16, 5)));
    byte[] badPadding = sw.doFinal(new byte[32]);
    Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cbc.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(bytes(16, 5)));
    assertThrows(ProviderException.class, () -> cbc.doFinal(badPadding));
  }
}
