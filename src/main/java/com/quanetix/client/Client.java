package com.quanetix.client;

import com.evderex.cryptoki.Native;
import com.quanetix.client.kmip.KMIPClient;
import com.quanetix.client.pkcs11.PKCS11Client;
import com.quanetix.common.Config;
import com.quanetix.common.Converter;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.common.crypto.RSA;
import com.quanetix.common.crypto.SHA256;
import com.quanetix.common.crypto.XDH;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Client is the base abstract class for the different client api implementations.
 *
 */
public abstract class Client {
  /**
   * Name of the group setting, looked up by getConfig in the pins map, the environment and then
   * system properties.
   */
  private static final String UKC_GROUPS = "UKC_GROUPS";
  private static Client instance = null;
  
  /**
   * -1 means not yet decided, 0 means KMIP and 1 means native PKCS#11; isNative sets it on its
   * first call.
   */
  private static int pkcs11Mode = -1;

  /**
   * Created on first use and reused afterwards, so the native-or-KMIP choice is fixed for the life
   * of the process.
   */
  public static Client getInstance() {
    if (instance == null) {
      instance = isNative() ? PKCS11Client.getInstance() : KMIPClient.getInstance();
    }
    return instance;
  }
  
  public static boolean isNative() {
    if (pkcs11Mode == -1) {
      // UKC_NO_NATIVE forces KMIP even when the native library did load.
      if (Config.getEnvBool("UKC_NO_NATIVE")) {
        pkcs11Mode = 0;
      } else {
        pkcs11Mode = Native.loaded ? 1 : 0;
      }
    }
    return pkcs11Mode > 0; 
  }
  
  /**
   * Falls back to 20.07 unless the manifest version looks like "2.0.NNNN.x", e.g. "2.0.2107.5"
   * gives "2107" and so 21.07.
   */
  public static double getVersionFromManifest() {
    Package objPackage = Client.class.getPackage();
    String s = objPackage.getImplementationVersion();
    double v = 20.07;
    if (s != null && s.startsWith("2.0.") && s.length() > 8 && s.charAt(8) == '.') {
      s = s.substring(4, 8);
      try {
        int x = Integer.parseInt(s);
        v = x / 100.0;
      } catch (NumberFormatException e) {
      }
    }
    Log.print("getVersionFromManifest").log("ver", Double.toString(v)).log("s", s).end();
    return v;
  }
  
  /**
   * Init the providers.
   * @param pins The PINs. 
   * @param ks Keystore to use for objects of type Private key or certificates. 
   */
  public abstract void initProviders(String[] pins, KeyStore ks);
  
  public abstract Partition getPartition(String tokenPin); 
  
  /**
   * Init the KMIP provider.
   * @param tokenPin The PIN. 
   * @return The token object. 
   */
  public abstract Partition initProvider(String tokenPin);
  
  /**
   * Init a provider.
   * @param ks Keystore to use for objects of type Private key or certificates. 
   * @param tokenPin The PIN. 
   * @param groups The groups set.
   * @return The token object. 
   */
  public abstract Partition initProvider(KeyStore ks, String tokenPin, Set<String> groups);
  
  /**
   * Init a provider.
   * @param ks Keystore to use for objects of type Private key or certificates. 
   * @param tokenPin The PIN. 
   * @return The token object. 
   */
  public abstract Partition initProvider(KeyStore ks, String tokenPin);
  
  /**
   * Creates X509 cert for private key.
   * @param prv the private key.
   * @param subject the certificate subject.
   * @param sigAlg the ceritficate signature algorithm.
   * @param serial the cert serial.
   * @param validityDays Validity time in days.
   * @return the X509 Certificate.
   * @throws CertificateException
   */
  public abstract X509Certificate selfSign(PrivateKeyObject prv, String sigAlg, String subject, BigInteger serial, int validityDays) throws CertificateException;
  public abstract CipherOper newCipherOperation();
  public abstract MacOper newMacOperation();
  public abstract SignatureOper newSignatureOperation();
  public abstract DeriveOper newDeriveOperation();

  /**
   * Lookup order is the pins map, then the environment variable, then a system property named by
   * envNameToPropName; null if none has it.
   */
  protected static String getConfig(Map<String, String> pins, String key) {
    String value = null;
    if (pins != null) {
      value = pins.get(key);
    }
    if (value == null) {
      value = System.getenv(key);
    }
    if (value == null) {
      key = envNameToPropName(key);
      value = System.getProperty(key);
    }
    return value;
  }
  
  /**
   * Converts UKC_ names to camel case, e.g. "UKC_GROUPS" becomes "ukcGroups"; other names are
   * returned as they are.
   */
  private static String envNameToPropName(String envName) { 
    if (!envName.startsWith("UKC_")) {
      return envName;
    }
    StringBuilder sb = new StringBuilder();
    boolean upper = false;
    for (int i = 0; i < envName.length(); i++) { 
      char c = envName.charAt(i);
      if (c == '_') { 
        upper = true;
      }
      else {
        c = upper ? Character.toUpperCase(c) : Character.toLowerCase(c);
        sb.append(c);
        upper = false;
      }
    }
    return sb.toString();
  }
  
  /**
   * Parse the UKC_GROUPS parameter.
   * @param pins
   * @return The groups set or null e.g., "g1,g2" returns ["g1", "g2"].
   */
  protected static Set<String> getGroups(Map<String, String> pins) {
    // Splits on commas only, without trimming, so "g1, g2" keeps the space in " g2"; duplicates
    // collapse and trailing empty entries are dropped.
    String groupsStr = getConfig(pins, UKC_GROUPS);
    if (groupsStr == null) {
      return null;
    }
    return new HashSet<>(Arrays.asList(groupsStr.split(",")));
  }
  
  @SuppressWarnings("deprecation")
  static PublicKey getRsaPublicKey(RSAPrivateKeyObject prv) {
    return RSA.newPublicKey(prv.getModulus(), prv.getPublicExponent());
  }
  
  public static long getRsaUid(RSAPublicKey pub) {
    return getRsaUid(pub.getModulus());
  }
  
  /**
   * The UID is the first 8 bytes, big-endian, of SHA-256 over BigInteger.toByteArray, which adds a
   * leading zero byte when the top bit is set.
   */
  public static long getRsaUid(BigInteger N) {
    byte[] hash = SHA256.hash(N.toByteArray());
    return Converter.getBE8(hash, 0); 
  }

  @SuppressWarnings("deprecation")
  static PublicKey getRsaPublicKey(RSAPublicKeyObject pub) {
    return RSA.newPublicKey(pub.getModulus(), pub.getPublicExponent());
  }
  
  /**
   * Hashes the curve's DER encoding of the public point, so the same key always gives the same
   * UID.
   */
  public static long getEcUid(ECPublicKey pub) {
    EC.Curve curve = EC.getCurve(pub);
    byte[] hash = SHA256.hash(curve.toDer(pub.getW()));
    return Converter.getBE8(hash, 0); 
  }

  public static long getXdhUid(XDH.Key pub) {
    byte[] hash = SHA256.hash(pub.getPublicDER());
    return Converter.getBE8(hash, 0); 
  }
  
  /**
   * Hashes the DER public key, while getEddsaUid hashes the raw public bytes, so the two UIDs are
   * not interchangeable.
   */
  public static long getEdUid(EDDSA.Key pub) {
    byte[] hash = SHA256.hash(pub.getPublicDER());
    return Converter.getBE8(hash, 0); 
  }
  
  public static long getEddsaUid(EDDSA.Key pub) {
    byte[] hash = SHA256.hash(pub.getPublic());
    return Converter.getBE8(hash, 0); 
  }
  
  public static long getEcUid(ECPrivateKey prv) {
    return getEcUid(EC.getPublicKey(prv));
  }
  
  static PublicKey getEcPublicKey(ECPrivateKeyObject prv) {
    return prv.getCurve().getPublicKey(prv.getPoint());
  }
  
  static PublicKey getEcPublicKey(ECPrivateKey prv) {
    return EC.getPublicKey(prv);
  }
  
  /**
   * Only RSA and EC private keys are handled; any other type throws ProviderException.
   */
  public static PublicKey getPublicKey(PrivateKeyObject prv) {
    if (prv.getType() == ObjectType.RSAPrv) {
      return getRsaPublicKey((RSAPrivateKeyObject)prv);
    }
    else if (prv.getType() == ObjectType.ECPrv) {
      return getEcPublicKey((ECPrivateKeyObject)prv);
    }
    else {
      throw new ProviderException("Unsupported key type");
    } 
  }
  
  /**
   * Only RSA and EC certificate keys yield a UID; the RSA path must stay identical to getRsaUid so
   * that certificates match their keys.
   */
  public static long getCertKeyUid(X509Certificate x509) {
    PublicKey pub = x509.getPublicKey();
    if (pub instanceof RSAPublicKey) {
      return getRsaUid((RSAPublicKey)pub);
    } else {
      if (pub instanceof ECPublicKey) { 
        return getEcUid((ECPublicKey)pub);
      } else {
        throw new ProviderException("Unsupported certificate type");
      }
    } 
  }
  
  /**
   * Only RSA public key objects are handled here.
   */
  static PublicKey getPublicKey(PublicKeyObject pub) {
    if (pub.getType() == ObjectType.RSAPub) {
      return getRsaPublicKey((RSAPublicKeyObject)pub);
    }
    else {
      throw new ProviderException("Unsupported key type");
    } 
  }

}
