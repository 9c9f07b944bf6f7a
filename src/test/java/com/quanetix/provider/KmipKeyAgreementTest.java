/*
 * Tests ECDH and XDH key agreement with private keys held in the partition against peers generated
 * in software. Each secret from the provider must equal the JDK's result for the same pair of
 * keys, and for the ECDH-with-KDF variants it must equal BouncyCastle's KDF2 applied to the raw
 * shared secret. agree also checks that the secret can be returned again as a TlsPremasterSecret
 * and that other secret-key algorithms are refused. Keys from the wrong curve or of the wrong type
 * must be refused on init or doPhase.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.Digest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KmipKeyAgreementTest {
  static UBCryptoProvider provider;

  @BeforeAll
  static void start() throws Exception {
    provider = new UBCryptoProvider(KmipTestSupport.configFile());
  }

  static KeyPair partitionPair(String alg, String curve) throws Exception {
    // Only used with "EC"; the curve is chosen by name.
    KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
    g.initialize(new ECGenParameterSpec(curve));
    return g.generateKeyPair();
  }

  static byte[] agree(String alg, KeyPair ours, PublicKey peer) throws Exception {
    KeyAgreement ka = KeyAgreement.getInstance(alg, provider);
    ka.init(ours.getPrivate());
    ka.doPhase(peer, true);
    byte[] secret = ka.generateSecret();
    // Asking for a DESede key from the agreement must throw NoSuchAlgorithmException.
    assertThrows(NoSuchAlgorithmException.class, () -> ka.generateSecret("DESede"), alg);
    // generateSecret resets the agreement, so doPhase is repeated before the secret is asked for
    // again.
    ka.doPhase(peer, true);
    // The TlsPremasterSecret key must encode to the raw secret returned above.
    assertArrayEquals(secret, ka.generateSecret("TlsPremasterSecret").getEncoded(), alg);
    return secret;
  }

  /** The software peer's agreement with the partition key's public half. */
  static byte[] peerAgree(String alg, KeyPair peer, PublicKey ours) throws Exception {
    KeyAgreement ka = KeyAgreement.getInstance(alg);
    ka.init(peer.getPrivate());
    // The provider's public key is re-encoded through X.509 into a key built by the default
    // KeyFactory ("XDH" or "EC"), so the JDK agreement receives a key of its own kind.
    ka.doPhase(KeyFactory.getInstance(alg.equals("XDH") ? "XDH" : "EC").generatePublic(new X509EncodedKeySpec(ours.getEncoded())), true);
    return ka.generateSecret();
  }

  static byte[] x963(Digest digest, byte[] z, int len) {
    KDF2BytesGenerator kdf = new KDF2BytesGenerator(digest);
    // The raw secret z is the KDF input and no shared info is given; len output bytes are
    // produced.
    kdf.init(new KDFParameters(z, null));
    byte[] out = new byte[len];
    kdf.generateBytes(out, 0, len);
    return out;
  }

  @Test
  void ecdhAgreements() throws Exception {
    for (String curve : new String[] {"secp256r1", "secp384r1", "secp521r1"}) {
      KeyPair ours = partitionPair("EC", curve);
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(new ECGenParameterSpec(curve));
      KeyPair peer = g.generateKeyPair();
      byte[] z = peerAgree("ECDH", peer, ours.getPublic());
      assertArrayEquals(z, agree("ECDH", ours, peer.getPublic()), curve);
      Digest[] digests = {new SHA1Digest(), new SHA256Digest(), new SHA384Digest(), new SHA512Digest()};
      String[] names = {"ECDHWITHSHA1KDF", "ECDHWITHSHA256KDF", "ECDHWITHSHA384KDF", "ECDHWITHSHA512KDF"};
      for (int i = 0; i < names.length; i++) {
        // The output length equals the raw secret length, for example 32 bytes on secp256r1, 48 on
        // secp384r1 and 66 on secp521r1.
        assertArrayEquals(x963(digests[i], z, z.length), agree(names[i], ours, peer.getPublic()), names[i]);
      }
    }
  }

  @Test
  void xdhAgreements() throws Exception {
    for (int bits : new int[] {256, 448}) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("XDH", provider);
      g.initialize(bits);
      KeyPair ours = g.generateKeyPair();
      // Bit size 256 pairs with a software X25519 key and 448 with X448.
      KeyPair peer = KeyPairGenerator.getInstance(bits == 256 ? "X25519" : "X448").generateKeyPair();
      assertArrayEquals(peerAgree("XDH", peer, ours.getPublic()), agree("XDH", ours, peer.getPublic()), "X" + bits);
    }
  }

  @Test
  void wrongKeysAreRefused() throws Exception {
    KeyPair p256 = partitionPair("EC", "secp256r1");
    KeyPair p384 = partitionPair("EC", "secp384r1");
    KeyAgreement ka = KeyAgreement.getInstance("ECDH", provider);
    // A software EC private key is refused on init.
    assertThrows(InvalidKeyException.class, () -> ka.init(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate()));
    ka.init(p256.getPrivate());
    // A P-384 public key cannot be combined with a P-256 private key.
    assertThrows(InvalidKeyException.class, () -> ka.doPhase(p384.getPublic(), true));
    KeyAgreement xdh = KeyAgreement.getInstance("XDH", provider);
    // The XDH agreement refuses an EC private key.
    assertThrows(InvalidKeyException.class, () -> xdh.init(p256.getPrivate()));
  }
}
