package com.quanetix.common.crypto;

import java.lang.reflect.Field;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

/** A limited support framework for XDH curves.
 */
public class XDH {

  /**
   * Magic constant to indicate X25519
   */
  public static final int NID_X25519 = 1034;
  /**
   * Magic constant to indicate X448
   */
  public static final int NID_X448 = 1035;

  /**
   * Gets the runtime class java.security.interfaces.XECPrivateKey, if available
   *
   * @return XECPrivateKey when available at runtime; null otherwise
   */
  public static Class getClassXECPrivateKey() {
    try {
      return Class.forName("java.security.interfaces.XECPrivateKey");
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Same as {@link #getClassXECPrivateKey()} but for public keys.
   * @return XECPublicKey when available at runtime; null otherwise
   */
  public static Class getClassXECPublicKey() {
    try {
      return Class.forName("java.security.interfaces.XECPublicKey");
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Represents a standard Curve25519 or Curve448 curve.
   */
  public static final class Curve {
    /**
     * The name of the curve.
     */
    public final String name;
    /**
     * The number of bits, ie 256 or 448.
     */
    public final int bits;
    /**
     * The NID of the curve.
     */
    public final int code;
    public final int kmipCurve;
    final byte[] pubPrefix;
    final byte[] prvPrefix;
    public final byte[] oid;

    Curve(String name, int bits, int code, int kmipCurve, byte[] oid, byte[] pubPrefix, byte[] prvPrefix) {
      this.name = name;
      this.bits = bits;
      this.code = code;
      this.kmipCurve = kmipCurve;
      this.oid = oid;
      this.pubPrefix = pubPrefix;
      this.prvPrefix = prvPrefix;
    }

    /**
     * Gets the relevant java.security.spec.AlgorithmParameterSpec for the curve
     *
     * @return The AlgorithmParameterSpec for the curve; null if not available at runtime
     */
    AlgorithmParameterSpec getAlgSpec() {
      try {
        Class NamedParameterSpec = Class.forName("java.security.spec.NamedParameterSpec");
        // The curve name is upper-cased to find a static field such as X25519. null is returned on
        // a runtime that lacks NamedParameterSpec.
        Field spec = NamedParameterSpec.getDeclaredField(name.toUpperCase());
        return (AlgorithmParameterSpec) spec.get(null);
      } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
        return null;
      }
    }

    /**
     * Finds an XDH curve matching KMIP curve specifier
     *
     * @param kmipCurve The KMIP curve
     * @return The associated curve, if the curve exists and is supported
     */
    @SuppressWarnings("unused")
    public static Curve findKmip(int kmipCurve) {
      if (kmipCurve == XDH25519.kmipCurve) {
        return XDH25519;
      } else if (kmipCurve == XDH448.kmipCurve) {
        return XDH448;
      }
      return null;
    }

    /**
     * Finds an XDH curve matching the NID
     *
     * @param code The NID, as defined at the top of this class
     * @return The associated curve, if the curve exists and is supported
     */
    @SuppressWarnings("unused")
    public static Curve find(int code) {
      if (code == NID_X25519) {
        return XDH25519;
      } else if (code == NID_X448) {
        return XDH448;
      }
      return null;
    }

    /**
     * Finds an XDH curve matching the OID
     *
     * @param oid The OID, in binary format (ie, initial 6 = 0x6 etc!)
     * @return The associated curve, if the curve exists and is supported
     */
    public static Curve find(byte[] oid) {
      // Matching is on the full encoded OID, tag and length bytes included, exactly as stored in
      // Curve.oid.
      if (Arrays.equals(oid, XDH25519.oid)) {
        return XDH25519;
      } else if (Arrays.equals(oid, XDH448.oid)) {
        return XDH448;
      }
      return null;
    }
  }

  /**
   * The public prefix is a SubjectPublicKeyInfo header followed by a BIT STRING of 33 bytes, one
   * unused-bits octet plus 32 key bytes. The private prefix is a PKCS#8 header with an inner OCTET
   * STRING of 32 bytes. The total lengths, 42+2 and 46+2, hold only when exactly 32 key bytes
   * follow.
   */
  public static final Curve XDH25519 = new Curve("X25519", 256, NID_X25519, 69,
      new byte[]{0x6, 0x3, 0x2b, 0x65, 0x6e},
      new byte[]{48, 42, 48, 5, 6, 3, 43, 101, 110, 3, 33, 0}, // +32
      new byte[]{48, 46, 2, 1, 0, 48, 5, 6, 3, 43, 101, 110, 4, 34, 4, 32}); // +32

  /**
   * These are the same layouts as for X25519, with 56-byte keys: the BIT STRING is 57 bytes and
   * the inner OCTET STRING is 56.
   */
  public static final Curve XDH448 = new Curve("X448", 448, NID_X448, 70,
      new byte[]{0x6, 0x3, 0x2b, 0x65, 0x6f},
      new byte[]{48, 66, 48, 5, 6, 3, 43, 101, 111, 3, 57, 0}, // +56
      new byte[]{48, 70, 2, 1, 0, 48, 5, 6, 3, 43, 101, 111, 4, 58, 4, 56}); // +56

  /**
   * An XDH private or public key in raw form.
   */
  @SuppressWarnings("unused")
  public static final class Key {
    final Curve curve;
    private final byte[] prv;
    private byte[] pub;

    public static Key newPrivate(Curve curve, byte[] bin) {
      return new Key(true, curve, bin);
    }

    public static Key newPublic(Curve curve, byte[] bin) {
      return new Key(false, curve, bin);
    }

    /**
     * Imports a public key from DER encoded form, used in some formats
     *
     * @param curve The curve
     * @param der   The X25519/X448 public key wrapped in a DER OCTET STRING
     * @return The key
     */
    public static Key newPublicFromDer(Curve curve, byte[] der) {
      return new Key(false, curve, DER.stripOct(der));
    }

    /**
     * Returns the public key wrapped in a DER OCTET STRING
     * @return The public key in DER format
     */
    public byte[] getPublicDER() {
      return DER.prependOct(getPublic());
    }

    public byte[] getPrivate() {
      return prv;
    }

    public byte[] exportPrivatePKCS8() {
      return prependPrefix(curve.prvPrefix, prv);
    }

    public byte[] exportPublicX509() {
      return prependPrefix(curve.pubPrefix, getPublic());
    }

    /**
     * A key holds either the private bytes or the public bytes; getPublic computes the public
     * bytes of a key built from the private ones on first use.
     */
    private Key(boolean isPrivate, Curve curve, byte[] bin) {
      this.curve = curve;
      prv = isPrivate ? bin : null;
      pub = isPrivate ? null : bin;
    }

    public byte[] getPublic() {
      if (pub == null && prv != null) {
        byte[] out = new byte[prv.length];
        if (curve == XDH25519)
          org.bouncycastle.math.ec.rfc7748.X25519.generatePublicKey(prv, 0, out, 0);
        else
          org.bouncycastle.math.ec.rfc7748.X448.generatePublicKey(prv, 0, out, 0);
        pub = out;
      }
      return pub;
    }

    /**
     * Imports an XDH curve representation in PKCS8 format
     *
     * @param keyPKCS8 The key in PKCS8 format
     * @return The reconstituted key, with private data
     */
    public static Key importPrivatePKCS8(byte[] keyPKCS8) {
      try {
        // An input that fails the X25519 prefix check falls through to X448. If that check also
        // fails, its IllegalArgumentException reaches the caller.
        byte[] prv = stripPrefix(XDH25519.prvPrefix, keyPKCS8);
        return new Key(true, XDH25519, prv);
      } catch (Exception e) {
        // Not X25519; try X448
      }
      byte[] prv = stripPrefix(XDH448.prvPrefix, keyPKCS8);
      return new Key(true, XDH448, prv);
    }

    /**
     * Imports an XDH x509 curve representation
     *
     * @param keyX509 The key in x509 format
     * @return The reconstituted key, without private data
     */
    public static Key importPublicX509(byte[] keyX509) {
      try {
        byte[] bin = stripPrefix(XDH25519.pubPrefix, keyX509);
        return new Key(false, XDH25519, bin);
      } catch (Exception e) {
        // Not X25519; try X448
      }
      byte[] bin = stripPrefix(XDH448.pubPrefix, keyX509);
      return new Key(false, XDH448, bin);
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

  /**
   * Strips a key prefix from a key; the whole prefix must be present verbatim, otherwise it fails.
   *
   * @param prefix The prefix used for the given key
   * @param in     The full key, with prefix added
   * @return The stripped key
   */
  private static byte[] stripPrefix(byte[] prefix, byte[] in) {
    // Only the prefix is checked, and the trailing key length is not. Extra or missing key bytes
    // are copied through as they are.
    int sub = in.length - prefix.length;
    if (sub < 0) {
      throw new IllegalArgumentException("Too small");
    }
    for (int i = 0; i < prefix.length; i++) {
      if (prefix[i] != in[i]) {
        // This is reached on any byte of the prefix that differs, not only on the length bytes.
        throw new IllegalArgumentException("Invalid length");
      }
    }
    return Arrays.copyOfRange(in, prefix.length, in.length);
  }

}
