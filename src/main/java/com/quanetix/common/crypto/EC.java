/*
 * Builds a fixed table of named prime-field curves from the platform's EC parameters, and on top
 * of it provides point encoding and decoding, point arithmetic, key construction, ECDH and ECDSA
 * helpers. The static block registers each curve through Curve.register, which asks
 * AlgorithmParameters for the named curve and fills in its spec, encoded OID, order, generator and
 * coordinate byte size. If the platform cannot supply a curve, it is left null in both its public
 * field and the curves array, and every lookup skips null entries. Point pairs an ECPoint with its
 * Curve and delegates all work to that Curve. Scalar multiplication goes through ECDH key
 * agreement, which yields only x, so y is rebuilt from the curve equation and its sign is picked
 * by checking against the next multiple. The Converter methods write or read compressed points in
 * a binary stream.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import static com.quanetix.common.Converter.bigNumToBin;
import static com.quanetix.common.Converter.binToBigNum;
import static com.quanetix.common.Math.divP;
import static com.quanetix.common.Math.sqrtP;
import static com.quanetix.common.Math.subP;

public final class EC {
  public static Curve P256 = null;
  public static Curve P256k = null;
  public static Curve P384 = null;
  public static Curve P521 = null;
  
  /**
   * Array slots differ from registration order: secp256k1 sits at index 1, so lookups visit
   * secp256r1, secp256k1, secp384r1, secp521r1. Because both 256-bit curves have bits 256,
   * getCurveBySize(256) returns secp256r1 when it registered and falls back to secp256k1 only when
   * it did not.
   */
  static final Curve[] curves = new Curve[4];
  
  static {
    // Arguments are name, kmipCode, dyCode and opensslCode. The chained assignment puts the same
    // object, or null on failure, into the public field and the array slot.
    curves[0] = P256 = Curve.register("secp256r1", 7, 0, 415);
    curves[2] = P384 = Curve.register("secp384r1", 10, 1, 715);
    curves[3] = P521 = Curve.register("secp521r1", 13, 2, 716);
    curves[1] = P256k = Curve.register("secp256k1", 25, 3, 714);
  }
  
  private EC() {
    
  }
  
  public static Curve getCurve(ECPublicKey key) {
    return getCurve(key.getParams());
  }
  
  public static Curve getCurve(ECPrivateKey key) {
    return getCurve(key.getParams());
  }
  
  /**
   * Tries an exact spec match first, then a looser match on cofactor, order, generator and curve
   * equation. Returns null when no registered curve matches either way.
   */
  public static Curve getCurve(ECParameterSpec spec) {
    for (Curve curve : curves) {
      if (curve != null) {
        if (spec.equals(curve.spec)) {
          return curve;
        }
        
        // Also try - more loose method that is not using OID details
        if (spec.getCofactor() == curve.spec.getCofactor() && spec.getOrder().equals(curve.spec.getOrder()) && spec.getGenerator().equals(curve.spec.getGenerator())
            && spec.getCurve().equals(curve.spec.getCurve())) {
          return curve;
        }
      }
    }
    return null;
  }
  
  /**
   * size is compared to bits, the bit length of the group order (256, 384 or 521), not to the byte
   * size.
   */
  public static Curve getCurveBySize(int size) {
    for (Curve curve : curves) {
      if (curve != null && curve.bits == size) {
        return curve;
      }
    }
    return null;
  }
  
  public static Curve getCurveByOpensslCode(int opensslCode) {
    for (Curve curve : curves) {
      if (curve != null && curve.opensslCode == opensslCode) {
        return curve;
      }
    }
    return null;
  }
  
  public static Curve getCurveByKmipCode(int kmipCode) {
    for (Curve curve : curves) {
      if (curve != null && curve.kmipCode == kmipCode) {
        return curve;
      }
    }
    return null;
  }
  
  public static Curve getCurveByDyCode(int dyCode) {
    for (Curve curve : curves) {
      if (curve != null && curve.dyCode == dyCode) {
        return curve;
      }
    }
    return null;
  }
  
  /**
   * The argument must equal byte for byte what AlgorithmParameters.getEncoded returned during
   * registration.
   */
  public static Curve getCurveByOid(byte[] oid) {
    for (Curve curve : curves) {
      if (curve != null && Arrays.equals(curve.oid, oid)) {
        return curve;
      }
    }
    return null;
  }

  /**
   * The constructor is private, so points come only from the fromDer/fromOct factories, from
   * mul/add results or from Curve.generator.
   */
  public static final class Point {
    public final Curve curve;
    public final ECPoint value;

    private Point(Curve curve, ECPoint point) {
      this.curve = curve;
      this.value = point;
    }

    public Point mul(BigInteger d) {
      return new Point(curve, curve.mul(d, value));
    }

    /**
     * Goes through Curve.add's chord formula, which divides by the difference of the x
     * coordinates, so P and this must have different x.
     */
    public Point add(Point P) {
      return new Point(curve, curve.add(P.value, value));
    }

    public byte[] toDer() {
      return curve.toDer(value);
    }

    public int toOct(byte[] buffer, int offset) {
      return curve.toOct(value, buffer, offset);
    }

    public byte[] toOct() {
      return curve.toOct(value);
    }

    public int toCompressedOct(byte[] buffer, int offset) {
      return curve.toCompressedOct(value, buffer, offset);
    }

    public byte[] toCompressedOct() {
      return curve.toCompressedOct(value);
    }

    public static Point fromDer(Curve curve, byte[] der) {
      return new Point(curve, curve.fromDer(der));
    }

    public static Point fromDer(Curve curve, byte[] data, int offset, int size) {
      return new Point(curve, curve.fromDer(data, offset, size));
    }

    public static Point fromOct(Curve curve, byte[] data) {
      return new Point(curve, curve.fromOct(data));
    }

    public static Point fromOct(Curve curve, byte[] data, int offset, int size) {
      return new Point(curve, curve.fromOct(data, offset, size));
    }

    public BigInteger getX() {
      return value.getAffineX();
    }

    public BigInteger getY() {
      return value.getAffineY();
    }
    
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (obj instanceof Point) {
        // Curves are compared by reference, which works because each curve is registered as a
        // single shared instance.
        return curve == ((Point) obj).curve && value.equals(((Point)obj).value);
      } else {
        return false;
      }
    }
  }

  /**
   * Each field is filled once by register and then read by the encoders, the arithmetic and the
   * lookups in EC.
   */
  public static final class Curve {
    public ECParameterSpec spec;
    public AlgorithmParameters algParam;
    public ECFieldFp field;
    public EllipticCurve ec;
    public String name;
    public int bits;
    public int size;
    public int kmipCode;
    public int opensslCode;
    public ECGenParameterSpec genSpec;
    public byte[] oid;
    public BigInteger order;
    public Point generator;
    public int dyCode;

    private Curve(String name, int kmipCode, int dyCode, int opensslCode) {
      this.name = name;
      this.kmipCode = kmipCode;
      this.dyCode = dyCode;
      this.opensslCode = opensslCode;
    }

    /**
     * Any exception, such as an unknown curve name, makes this return false, and the static
     * factory then hands back null instead of a half-filled curve.
     */
    private boolean register() {
      genSpec = new ECGenParameterSpec(name);
      try {
        algParam = AlgorithmParameters.getInstance("EC");
        algParam.init(genSpec);
        oid = algParam.getEncoded();
        spec = algParam.getParameterSpec(ECParameterSpec.class);
        order = spec.getOrder();
        generator = new Point(this, spec.getGenerator());
        bits = order.bitLength();
        // Rounds the bit length up to whole bytes: 256 bits gives 32 and 521 bits gives (521+7)/8
        // = 66. This is the fixed width of each coordinate in the encodings.
        size = (bits + 7) / 8;
        ec = spec.getCurve();
        // The cast accepts only prime fields. A binary-field curve would throw ClassCastException
        // here, which is caught and fails registration.
        field = (ECFieldFp) ec.getField();
      } catch (Exception e) {
        return false;
      }

      return true;
    }

    private static Curve register(String name, int kmipCode, int dyCode, int opensslCode) {
      Curve result = new Curve(name, kmipCode, dyCode, opensslCode);
      if (result.register()) {
        return result;
      } else {
        return null;
      }
    }

    private static void invalidSignature() {
      throw new IllegalArgumentException("Invalid EC signature");
    }

    public byte[] toDer(ECPoint p) {
      // Wraps the uncompressed point encoding in a DER OCTET STRING.
      return new DER.Builder().beginOctetString().add(toOct(p)).end().toByteArray();
    }

    public ECPoint fromDer(byte[] data, int offset, int size) {
      // Copies only when the slice is not already the whole array, so the parser sees exactly the
      // DER bytes.
      data = offset == 0 && size == data.length ? data : Arrays.copyOfRange(data, offset, offset + size);
      return fromOct(new DER.Parser(data).getTagBytes(DER.TAG_OCTET_STRING));
    }

    public ECPoint fromDer(byte[] data) {
      return fromDer(data, 0, data.length);
    }
    
    public byte[] toOct(ECPoint point) {
      // Called with a null buffer it writes nothing and returns only the length, 1 + 2*size, for
      // example 65 for 32-byte curves.
      byte[] result = new byte[toOct(null, null, 0)];
      toOct(point, result, 0);
      return result;
    }

    public int toOct(ECPoint point, byte[] buffer, int offset) {
      if (buffer != null) {
        // Prefix 0x04 marks the uncompressed form, followed by x and then y, each written into
        // exactly size bytes.
        buffer[offset] = (byte)0x04;
        bigNumToBin(point.getAffineX(), buffer, offset + 1, size);
        bigNumToBin(point.getAffineY(), buffer, offset + 1 + size, size);
      }

      return 1 + 2 * size;
    }

    public byte[] toCompressedOct(ECPoint point) {
      BigInteger x = point.getAffineX();
      BigInteger y = point.getAffineY();

      byte[] oct = new byte[1 + size];

      // Prefix 0x02 means y is even and 0x03 means y is odd. Only x follows, so a 32-byte curve
      // gives 33 bytes.
      oct[0] = y.testBit(0) ? (byte)0x03 : (byte)0x02;
      bigNumToBin(x, oct, 1, size);
      return oct;
    }

    public int toCompressedOct(ECPoint point, byte[] buffer, int offset) {
      if (buffer != null) {
        BigInteger x = point.getAffineX();
        BigInteger y = point.getAffineY();

        buffer[offset] = y.testBit(0) ? (byte)0x03 : (byte)0x02;
        bigNumToBin(x, buffer, offset + 1, size);
      }

      // As with toOct, a null buffer turns this into a length query.
      return 1 + size;
    }

    public ECPoint fromOct(byte[] data) {
      return fromOct(data, 0, data.length);
    }
    
    public ECPoint add(ECPoint a, ECPoint b) {
      final BigInteger p = field.getP();
      final BigInteger ax = a.getAffineX();
      final BigInteger ay = a.getAffineY();
      final BigInteger bx = b.getAffineX();
      final BigInteger by = b.getAffineY();
      // Affine chord addition modulo p: slope k = (ay-by)/(ax-bx), then x = k² - ax - bx and y =
      // k(ax - x) - ay.
      final BigInteger k = divP(subP(ay, by, p), subP(ax, bx, p), p);
      final BigInteger x = subP(subP(k.multiply(k).mod(p), ax, p), bx, p);
      final BigInteger y = subP(subP(ax, x, p).multiply(k).mod(p), ay, p);
      return new ECPoint(x, y);
    }
    
    /**
     * Computes d*S using only ECDH. Q is the private key for d and R is the public key for S;
     * either member of each pair may be null and is built from the other. ECDH gives x of d*S. The
     * even-y candidate is added to S, and if the x of that sum equals the ECDH x of (d+1)*S, the
     * candidate is d*S; otherwise the point with the negated y is.
     */
    private ECPoint mul(ECPrivateKey Q, BigInteger d, ECPublicKey R, ECPoint S) {
      if (Q == null) {
        Q = getPrivateKey(d);
      }
      
      if (R == null) {
        R = getPublicKey(S);
      }

      if (S == null) {
        S = R.getW();
      }

      // ECDH yields only the x coordinate of Q * R
      final BigInteger x = new BigInteger(1, ecdh(Q, R));

      // Calculate Q+1 private key and its ECDH value
      BigInteger dNext = Q.getS().add(BigInteger.ONE);
      ECPrivateKey Qnext = getPrivateKey(dNext);
      BigInteger xNext = new BigInteger(1, ecdh(Qnext, R));

      // Calculate QR + S (add)
      BigInteger y = recoverY(x, false);
      // The ECDH output is a big-endian byte string and is read as an unsigned number.
      ECPoint QRpS = new ECPoint(x, y);
      BigInteger xCheck = add(QRpS, S).getAffineX();

      // Keep the y candidate whose sum with S matches (Q+1) * R, otherwise take the other one
      if (xCheck.equals(xNext)) {
        return QRpS;
      } else {
        // p - y is the other point sharing this x, and it is the right one when the even candidate
        // plus S misses (d+1)*S.
        y = field.getP().subtract(y);
        return new ECPoint(x, y);
      }
    }

    /**
     * Both keys are derived inside from d and p, which costs two private keys, one public key and
     * two ECDH runs per multiplication.
     */
    public ECPoint mul(BigInteger d, ECPoint p) {
      return mul(null, d, null, p);
    }
    
    public ECPrivateKey getPrivateKey(BigInteger s) {
      try {
        return (ECPrivateKey) SystemProvider.KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(s, spec));
      } catch (Exception e) {
        throw new IllegalArgumentException(e); 
      }
    }
    
    private BigInteger recoverY(BigInteger x, boolean msb) {
      BigInteger a = ec.getA();
      BigInteger b = ec.getB();
      BigInteger p = field.getP();
      // Evaluates y² = x³ + ax + b as ((x·x + a)·x + b) mod p before taking the modular square
      // root.
      BigInteger y2 = x.multiply(x).add(a).multiply(x).add(b).mod(p);
      BigInteger y = sqrtP(y2, p);

      // msb is compared against bit 0, the parity of y. When the root's parity differs, it
      // switches to p - y, and the final mod keeps y = 0 at 0.
      if (msb != y.testBit(0)) {
        y = p.subtract(y).mod(p);
      }
      
      return y;
    }

    /**
     * The prefix byte picks the form: 0x04 needs exactly 1 + 2*size bytes, while 0x02/0x03 need 1
     * + size bytes and y is recovered from x. Any other prefix throws.
     */
    public ECPoint fromOct(byte[] data, int offset, int size) {
      if (size < 0) {
        throw new IllegalArgumentException("Invalid OCT length");
      }

      if (data[offset] == (byte)0x04) {

        if (size != 1 + this.size * 2) {
          throw new IllegalArgumentException("Invalid OCT length");
        }

        // Coordinates are read as unsigned big-endian values.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, offset + 1, offset + 1 + this.size));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(data, offset + 1 + this.size, offset + size));
        return new ECPoint(x, y);
      } else if (data[offset] == (byte)0x02 || data[offset] == (byte)0x03) {
        if (size != 1 + this.size) {
          throw new IllegalArgumentException("Invalid OCT length");
        }

        BigInteger x = new BigInteger(1, Arrays.copyOfRange(data, offset + 1, offset + size));
        // 0x03 asks recoverY for an odd y and 0x02 for an even one, mirroring toCompressedOct.
        boolean msb = data[offset] == (byte)0x03;
        BigInteger y = recoverY(x, msb);
        
        return new ECPoint(x, y);
      } else {
        throw new IllegalArgumentException("Invalid OCT data");
      }
    }

    /**
     * Turns a DER SEQUENCE of the INTEGERs r and s, as JCA ECDSA produces it, into fixed-width r
     * followed by s, for example 64 bytes for a 32-byte curve.
     */
    public byte[] sigDerToBin(byte[] der) {
      DER.Parser parser = new DER.Parser(der);
      parser.beginSequence();
      BigInteger r = parser.getBigInteger();
      BigInteger s = parser.getBigInteger();
      parser.end();

      byte[] result = new byte[size * 2];
      bigNumToBin(r, result, 0, size);
      bigNumToBin(s, result, size, size);
      return result;
    }

    /**
     * Reverse of sigDerToBin. The input must be exactly 2*size bytes, otherwise invalidSignature
     * throws IllegalArgumentException.
     */
    public byte[] sigBinToDer(byte[] bin) {
      if (bin.length != 2 * size) {
        invalidSignature();
      }

      BigInteger r = binToBigNum(bin, 0, size);
      BigInteger s = binToBigNum(bin, size, size);
      return new DER.Builder().beginSequence().add(r).add(s).end().toByteArray();
    }

    public ECPublicKey getPublicKey(ECPoint point) {
      try {
        return (ECPublicKey) SystemProvider.KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
      } catch (Exception e) {
        throw new IllegalArgumentException(e); 
      }
    }
  }

  public static Point convert(Converter cvt, Point point) {
    // On write this holds the curve's OpenSSL code, or 0 for a null point, and is then replaced by
    // what cvt.convert returns. A result of 0 stands for a null point in both directions.
    int nativeID = cvt.isWrite() && point != null ? point.curve.opensslCode : 0;
    nativeID = cvt.convert(nativeID);
    
    if (nativeID == 0) {
      return null;
    }

    Curve curve = null;

    if (!cvt.isWrite()) {
      // On read, a code that matches no registered curve is an error rather than a null point.
      curve = getCurveByOpensslCode(nativeID);
      if (curve == null) {
        throw new IllegalArgumentException("ECPoint convertor error");
      }
    }
    
    // Sizes
    short valueSize = (short) (cvt.isWrite() ? point.curve : curve).toCompressedOct(null, null, 0);
    valueSize = cvt.convert(valueSize);
    
    if (cvt.isWrite()) {
      // With a null pointer nothing is written, but forward still advances by valueSize, so the
      // pass only counts bytes.
      if (cvt.getPointer() != null) {
        point.toCompressedOct(cvt.getPointer(), cvt.getOffset());
      }
    } else {
      cvt.checkAtLeast(valueSize);
      point = Point.fromOct(curve, cvt.getPointer(), cvt.getOffset(), valueSize);
    }
    
    cvt.forward(valueSize);
    
    return point;
  }

  /**
   * Unlike convert, neither a curve code nor a length is written. The caller fixes the curve and
   * exactly 1 + curve.size compressed bytes are moved, and on write the point must belong to that
   * same curve instance.
   */
  public static Point convertFixSize(Converter cvt, Curve curve, Point point) {
    if (cvt.isWrite() && point.curve != curve) {
      throw new IllegalArgumentException("Point curve mismatch");
    }
    int valueSize = curve.toCompressedOct(null, null, 0);
    
    if (cvt.isWrite()) {
      if (cvt.getPointer() != null) {        
        point.toCompressedOct(cvt.getPointer(), cvt.getOffset());
      }
    } else {
      cvt.checkAtLeast(valueSize);
      point = Point.fromOct(curve, cvt.getPointer(), cvt.getOffset(), valueSize);
    }
    
    cvt.forward(valueSize);

    return point;
  }
  
  public static byte[] ecdh(ECPrivateKey prv, ECPublicKey pub) {
    try {
      KeyAgreement ka = SystemProvider.KeyAgreement.getInstance("ECDH");
      ka.init(prv);
      ka.doPhase(pub, true);
      // Any provider failure, such as keys on different curves, is rethrown as
      // IllegalArgumentException.
      return ka.generateSecret();
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  public static ECPoint getPoint(ECPrivateKey prvKey) {
    final EC.Curve curve = EC.getCurve(prvKey.getParams());
    
    if (curve == null) {
      throw new IllegalArgumentException("Curve not supported");
    }
    
    // Wrapping the generator as a public key lets mul run ECDH against G, which gives d*G, the
    // public point for prvKey.
    final ECPublicKey G = curve.getPublicKey(curve.generator.value);
    return curve.mul(prvKey, null, G, null);
  }
  
  public static ECPublicKey getPublicKey(ECPrivateKey prvKey) {
    final EC.Curve curve = EC.getCurve(prvKey.getParams());
    
    if (curve == null) {
      throw new IllegalArgumentException("Curve not supported");
    }
    
    return curve.getPublicKey(getPoint(prvKey));
  }

  public static byte[] ecdsa(ECPrivateKey prv, String hashName, byte[] data) {
    try {
      // The algorithm name is built from hashName, so "SHA256" gives "SHA256withECDSA". JCA
      // returns the signature DER-encoded, and sigDerToBin converts it to fixed width.
      Signature s = SystemProvider.Signature.getInstance(hashName + "withECDSA");
      s.initSign(prv);
      s.update(data);
      return s.sign();
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static boolean ecdsaVerify(ECPublicKey pub, String hashName, byte[] data, byte[] signature) {
    try {
      Signature s = SystemProvider.Signature.getInstance(hashName + "withECDSA");
      s.initVerify(pub);
      s.update(data);
      // Every exception, including a malformed signature, becomes an IllegalArgumentException
      // rather than a false result.
      return s.verify(signature);
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  public static KeyPair generateKeyPair(EC.Curve curve) {
    KeyPairGenerator g = SystemProvider.KeyPairGenerator.getInstance("EC");

    try {
      g.initialize(curve.genSpec);
    } catch (InvalidAlgorithmParameterException e) {
      throw new ProviderException(e); // we do not expect here exceptions
    }
    return g.generateKeyPair();
  }
}
