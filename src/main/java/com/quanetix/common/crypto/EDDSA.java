package com.quanetix.common.crypto;

import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * EdDSA operations based on the JDK.
 */
public class EDDSA {

  /** The code defined by Openssl for curve ed25519 */
  public static final int NID_ED25519 = 1087;

  /** The code defined by Openssl for curve ed448 */
  public static final int NID_ED448 = 1088;

  /** Return the interface EdECPrivateKey if defined by the JDK, or null */
  public static Class getClassEdECPrivateKey() {
    try {
      return Class.forName("java.security.interfaces.EdECPrivateKey");
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /** Return the interface EdECPublicKey if defined by the JDK, or null */
  public static Class getClassEdECPublicKey() {
    try {
      return Class.forName("java.security.interfaces.EdECPublicKey");
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  public static final class Curve {

    /** The curve name */
    public final String name;

    /** The nbr of bits of the private scalar */
    public final int bits;

    /** The code defined by Openssl for that algorithm */
    public final int code;

    /** From KMIP spec */
    public final int kmipCurve;

    /** From KMIP spec */
    public final int kmipAlg;

    /** The OID with its TLV */
    public final byte[] oid;

    /** The public X.509 DER prefix */
    final byte[] pubPrefix;

    /** The private PKCS#8 PKI DER prefix */
    final byte[] prvPrefix;

    /**
     * Return the {@link java.security.spec.NamedParameterSpec} of this curve if defined by the JDK, or null.
     */
    AlgorithmParameterSpec getAlgSpec() {
      try {
        Class NamedParameterSpec = Class.forName("java.security.spec.NamedParameterSpec");
        // The uppercased curve name must match a constant declared on NamedParameterSpec, so
        // "Ed25519" looks up ED25519 and "Ed448" looks up ED448.
        Field field = NamedParameterSpec.getDeclaredField(name.toUpperCase());
        return (AlgorithmParameterSpec)field.get(null);
      } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
        return null;
      }
    }

    Curve(String name, int bits, int code, int kmipCurve, int kmipAlg, byte[] oid,
          byte[] pubPrefix, byte[] prvPrefix
          ) {
      this.name = name;
      this.bits = bits;
      this.code = code;
      this.kmipCurve = kmipCurve;
      this.kmipAlg = kmipAlg;
      this.oid = oid;
      this.pubPrefix = pubPrefix;
      this.prvPrefix = prvPrefix;
    }

    /** Find this curve by its KMIP curve value, or return null if not handled */
    public static Curve findKmip(int kmipCurve) {
      if (kmipCurve == ED25519.kmipCurve)
        return ED25519;
      if (kmipCurve == ED448.kmipCurve)
        return ED448;
      return null;
    }

    /** Find this curve by its KMIP algorithm value, or return null if not handled */
    public static Curve findKmipAlg(int kmipAlg) {
      if (kmipAlg == ED25519.kmipAlg)
        return ED25519;
      if (kmipAlg == ED448.kmipAlg)
        return ED448;
      return null;
    }

    /** Find this curve by its openssl code, or return null if not handled */
    public static Curve find(int code) {
      if (code == ED25519.code)
        return ED25519;
      if (code == ED448.code)
        return ED448;
      return null;
    }

    /** Find this curve by its OID, or return null if not handled */
    public static Curve find(byte[] oid) {
      if (Arrays.equals(oid, ED25519.oid))
        return ED25519;
      if (Arrays.equals(oid, ED448.oid))
        return ED448;
      return null;
    }
  }

  /**
   * Ed25519 keys are 32 bytes, so the X.509 prefix ends in a BIT STRING of 0x21 bytes (one
   * unused-bits byte plus 32) and the PKCS#8 prefix ends in an OCTET STRING of 0x22 wrapping an
   * inner OCTET STRING of 0x20 bytes.
   */
  public static final Curve ED25519 = new Curve("Ed25519", 255, NID_ED25519, 69, 55,
      new byte[]{0x06, 0x03, 0x2b, 0x65, 0x70},
          new byte[]{0x30, 0x2a, 0x30,  0x05,  0x06, 0x03, 0x2b, 0x65, 0x70,  0x03, 0x21, 0x00},
          new byte[]{0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20}
        );

  /**
   * Ed448 keys are 57 bytes: 0x3a for the BIT STRING (1 + 57), and 0x3b wrapping 0x39 for the
   * PKCS#8 octet strings.
   */
  public static final Curve ED448 = new Curve("Ed448", 448, NID_ED448, 70, 56,
      new byte[]{0x06, 0x03, 0x2b, 0x65, 0x71},
          new byte[]{0x30, 0x43, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x71, 0x03, 0x3a, 0x00},
          new byte[]{0x30, 0x47, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x71, 0x04, 0x3b, 0x04, 0x39}
          );

  /**
   * A key holds either the private or the public value depending on how it was built; generate
   * fills both, and getPublic computes the public value of a private key.
   */
  public static final class Key {

    /** The curve used for that key */
    final Curve curve;

    /** The private key in native format, or null */
    private final byte[] prv;

    /** The public key in native format, or null */
    private byte[] pub;

    /**
     * Build a new key from the public value, as defined by RFC8410
     */
    public static Key newPublic(Curve curve, byte[] bin) {
      return new Key(false, curve, bin);
    }

    /**
     * Build a new key from the public value encoded as a DER octet string
     */
    public static Key newPublicFromDER(Curve curve, byte[] der) {
      return new Key(false, curve, DER.stripOct(der));
    }

    /**
     * Create a key from its private value, as defined by RFC8410
     */
    public static Key newPrivate(Curve curve, byte[] bin) {
      return new Key(true, curve, bin);
    }

    /**
     * Return the private key in native format, or null.
     */
    public byte[] getPrivate() {
      return this.prv;
    }

    /**
     * Export this private key to a PKCS#8 DER encoded private key structure.
     */
    public byte[] exportPrivatePKCS8() {
      // The prefix carries fixed DER lengths, so the output is only well formed when prv has
      // exactly the curve's key length; a key built from a public value has prv null here.
      return prependPrefix(curve.prvPrefix, prv);
    }

    /** Export this public key to an X.509 DER encoded subjectPublicKeyInfo structure */
    public byte[] exportPublicX509() {
      // Same length rule as the private export: the public value must match the curve's key length
      // for the prefix lengths to hold.
      return prependPrefix(curve.pubPrefix, getPublic());
    }

    /** Convert to DER octet string */
    public byte[] getPublicDER() {
      return DER.prependOct(getPublic());
    }

    /** Verify the signature for a given message with that key */
    public boolean verify(byte[] message, byte[] signature) {
      try {
        // The key is rebuilt from its X.509 encoding so the JDK provider picks the curve from the
        // OID in the prefix.
        KeyFactory kf = SystemProvider.KeyFactory.getInstance("EdDSA");
        PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(exportPublicX509()));
        Signature sig = Signature.getInstance(publicKey.getAlgorithm());
        sig.initVerify(publicKey);
        sig.update(message);
        return sig.verify(signature);
      } catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
        // Decoding and signing failures are rethrown unchecked; a signature that merely does not
        // match returns false instead.
        throw new ProviderException(e);
      }
    }

    /**
     * Create a new key from an existing key byte array.
     * The expected key is the private key value, as defined by RFC8410, or the public key.
     */
    private Key(boolean isPrivate, Curve curve, byte[] bin) {
      this.curve = curve;
      // The array is stored as given, not copied, so later changes by the caller show through in
      // this key.
      prv = isPrivate ? bin : null;
      pub = isPrivate ? null : bin;
    }

    /**
     * Return the public key in native format; a key built from the private value computes it
     * from that value on first use.
     */
    public byte[] getPublic() {
      if (this.pub == null && this.prv != null) {
        byte[] out = new byte[prv.length];
        if (curve == ED25519)
          org.bouncycastle.math.ec.rfc8032.Ed25519.generatePublicKey(prv, 0, out, 0);
        else
          org.bouncycastle.math.ec.rfc8032.Ed448.generatePublicKey(prv, 0, out, 0);
        this.pub = out;
      }
      return this.pub;
    }

    /**
     * Generate a new key pair
     * @param curve The EcCurve
     */
    public static Key generate(Curve curve) {
      KeyPairGenerator kg = SystemProvider.KeyPairGenerator.getInstance("EdDSA");
      // The bit count (255 or 448) is what makes the generator choose Ed25519 or Ed448.
      kg.initialize(curve.bits);
      KeyPair kp = kg.generateKeyPair();
      PublicKey publicKey = kp.getPublic();
      PrivateKey privateKey = kp.getPrivate();
      // Both halves are decoded from the JDK encodings by prefix, so the curve is taken from those
      // encodings, not from the argument.
      Key pubKey = importPublicX509(publicKey.getEncoded());
      Key key = importPrivatePKCS8(privateKey.getEncoded());
      key.pub = pubKey.pub; // The public value is taken from the generated public key
      return key;
    }

    /**
     * Import a new private key
     * @param keyPKCS8 The PKCS#8 DER encoded private key
     * @return The imported key object
     */
    public static Key importPrivatePKCS8(byte[] keyPKCS8) {
      try {
        // The Ed25519 prefix is tried first; any failure to match falls through to Ed448, and an
        // Ed448 mismatch then propagates as IllegalArgumentException.
        byte[] prv = stripPrefix(ED25519.prvPrefix, keyPKCS8);
        return new Key(true, ED25519, prv);
      } catch (Exception e) {
        byte[] prv = stripPrefix(ED448.prvPrefix, keyPKCS8);
        return new Key(true, ED448, prv);
      }
    }

    /**
     * Import a new public key
     * @param keyX509 The public key decoded as an X.509 DER encoded subjectPublicKeyInfo structure
     * @return The imported key object
     */
    public static Key importPublicX509(byte[] keyX509) {
      try {
        byte[] bin = stripPrefix(ED25519.pubPrefix, keyX509);
        return new Key(false, ED25519, bin);
      } catch (Exception e) {
        byte[] bin = stripPrefix(ED448.pubPrefix, keyX509);
        return new Key(false, ED448, bin);
      }
    }

    public Curve getCurve() {
      return curve;
    }
  }

  private static byte[] prependPrefix(byte[] prefix, byte[] in) {
    byte[] out = new byte[prefix.length + in.length];
    System.arraycopy(prefix, 0, out, 0, prefix.length);
    System.arraycopy(in, 0, out, prefix.length, in.length);
    return out;
  }

  /** Strip the prefix from the input value after checking its validity */
  private static byte[] stripPrefix(byte[] prefix, byte[] in) {
    // Only the prefix is checked; the remaining length is not, so trailing bytes of any size are
    // returned as the key value.
    final int outLen = in.length - prefix.length;
    if (outLen < 0)
      throw new IllegalArgumentException("Too small");

    for (int i = 0; i < prefix.length; i++) {
      // The exception text says "Invalid length" but is thrown when a prefix byte differs.
      if (prefix[i] != in[i])
        throw new IllegalArgumentException("Invalid length");
    }

    return Arrays.copyOfRange(in, prefix.length, in.length);
  }

}
