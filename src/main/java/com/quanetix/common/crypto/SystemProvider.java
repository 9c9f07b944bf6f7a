package com.quanetix.common.crypto;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * JCA engines taken from providers other than this project's own, which register the same
 * algorithm names and would otherwise be chosen, or recurse into themselves.
 *
 * Rule: the installed providers are tried in their preference order, skipping every provider whose
 * class belongs to this project (packages com.quanetix and com.evderex); a BouncyCastle instance,
 * not installed, comes last. EC key-pair generation ("EC"), "ECDH" and "...withECDSA" come from
 * BouncyCastle first: SunEC of JDK 16 and later refuses secp256k1 only when the key is used, too
 * late for a fallback. A failure on every provider is thrown as ProviderException.
 */
public final class SystemProvider {
  /**
   * One shared instance, never registered with Security, so it is reached only through this class.
   */
  private static final Provider bouncyCastle = new BouncyCastleProvider();

  private interface Factory<T> {
    T get(String alg, Provider provider) throws GeneralSecurityException;
  }

  private static <T> T getInstance(String alg, boolean bouncyCastleFirst, Factory<T> factory) {
    List<Provider> list = new ArrayList<>();
    if (bouncyCastleFirst) {
      list.add(bouncyCastle);
    }
    for (Provider provider : Security.getProviders()) {
      String className = provider.getClass().getName();
      // Own providers are recognised by class name prefix, so a subclass in another package would
      // still be used.
      if (!className.startsWith("com.quanetix.") && !className.startsWith("com.evderex.")) {
        list.add(provider);
      }
    }
    if (!bouncyCastleFirst) {
      list.add(bouncyCastle);
    }

    // The first failure, from the most preferred provider, becomes the cause.
    GeneralSecurityException first = null;
    for (Provider provider : list) {
      try {
        // A provider lacking the algorithm throws a GeneralSecurityException subclass, so the loop
        // moves on to the next one.
        return factory.get(alg, provider);
      } catch (GeneralSecurityException e) {
        if (first == null) {
          first = e;
        }
      }
    }
    // BouncyCastle is always in the list, so the loop runs at least once and first is set here.
    throw new ProviderException(first);
  }

  public static final class Cipher {
    public static javax.crypto.Cipher getInstance(String alg) {
      // The method references bind to the getInstance(String, Provider) overloads through
      // Factory's signature.
      return SystemProvider.getInstance(alg, false, javax.crypto.Cipher::getInstance);
    }
  }

  public static final class KeyFactory {
    public static java.security.KeyFactory getInstance(String alg) {
      return SystemProvider.getInstance(alg, false, java.security.KeyFactory::getInstance);
    }
  }

  public static final class Signature {
    public static java.security.Signature getInstance(String alg) {
      // Case-insensitive suffix match, so "SHA256withECDSA" and "sha256WITHecdsa" both put
      // BouncyCastle first.
      boolean ecdsa = alg.toUpperCase().endsWith("WITHECDSA");
      return SystemProvider.getInstance(alg, ecdsa, java.security.Signature::getInstance);
    }
  }

  public static final class KeyPairGenerator {
    public static java.security.KeyPairGenerator getInstance(String alg) {
      // Only the exact name "EC" (any case) moves BouncyCastle first.
      return SystemProvider.getInstance(alg, alg.equalsIgnoreCase("EC"), java.security.KeyPairGenerator::getInstance);
    }
  }

  public static final class KeyAgreement {
    public static javax.crypto.KeyAgreement getInstance(String alg) {
      return SystemProvider.getInstance(alg, alg.equalsIgnoreCase("ECDH"), javax.crypto.KeyAgreement::getInstance);
    }
  }

  public static final class MessageDigest {
    public static java.security.MessageDigest getInstance(String alg) {
      return SystemProvider.getInstance(alg, false, java.security.MessageDigest::getInstance);
    }
  }

  public static final class Mac {
    public static javax.crypto.Mac getInstance(String alg) {
      return SystemProvider.getInstance(alg, false, javax.crypto.Mac::getInstance);
    }
  }

  public static final class KeyStore {
    public static java.security.KeyStore getInstance(String type) {
      return SystemProvider.getInstance(type, false, java.security.KeyStore::getInstance);
    }
  }

  public static final class CertificateFactory {
    public static java.security.cert.CertificateFactory getInstance(String type) {
      return SystemProvider.getInstance(type, false, java.security.cert.CertificateFactory::getInstance);
    }
  }
}
