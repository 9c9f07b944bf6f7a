/*
 * Wraps a JCA MessageDigest behind a chainable update/end interface, with overloads that turn
 * numbers, strings, big integers and EC points into bytes before hashing. The nested Type holds
 * the data for each algorithm: provider name, bit size, MGF1 spec, DigestInfo prefix and OpenSSL
 * code. Four shared Type instances, for SHA-1 and SHA-2, can be looked up by name or by OpenSSL
 * code. Each Hash takes its digest from Type.getMessageDigest, so every Hash owns a separate
 * digest.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Converter;
import com.quanetix.common.STR;

import java.math.BigInteger;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.spec.MGF1ParameterSpec;

public class Hash {

  private MessageDigest md;

  public Hash(Type type) {
    this.md = type.getMessageDigest();
  }

  public Hash update(byte[] in) {
    // A null array is ignored rather than rejected; the byte and offset overloads have no such
    // guard.
    if (in != null)
      md.update(in);
    return this;
  }

  public Hash update(byte in) {
    md.update(in);
    return this;
  }

  public Hash update(long in) {
    byte[] buf = new byte[8];
    Converter.setBE8(buf, 0, in);
    return update(buf);
  }

  public Hash update(int in) {
    byte[] buf = new byte[4];
    Converter.setBE4(buf, 0, in);
    return update(buf);
  }

  public Hash update(short in) {
    byte[] buf = new byte[2];
    Converter.setBE2(buf, 0, in);
    return update(buf);
  }

  public Hash update(byte[] in, int offset, int length) {
    md.update(in, offset, length);
    return this;
  }

  public Hash update(String in) {
    // Null and empty strings both add nothing, so hashing "" gives the same digest as skipping the
    // call.
    if (in != null && !in.isEmpty())
      return update(STR.utf8(in));
    return this;
  }

  /** This is automatically called after digest/end operations */
  public Hash init()  {
    md.reset();
    return this;
  }

  /**
   * MessageDigest.digest resets the digest, so the same Hash can start a new message right after.
   */
  public byte[] end() {
    return md.digest();
  }

  public void end(byte[] out, int offset) {
    try {
      // Writes getDigestLength bytes starting at offset. A buffer too small for that raises
      // DigestException, which is rethrown as the unchecked ProviderException.
      md.digest(out, offset, md.getDigestLength());
    } catch (DigestException e) {
      throw new ProviderException(e);
    }
  }

  public Hash update(BigInteger in) {
    // The number is hashed as the bytes Converter.bigNumToBin produces, so the digest depends on
    // that encoding rather than on BigInteger.toByteArray.
    return update(Converter.bigNumToBin(in));
  }

  public Hash update(EC.Point in) {
    // Points are hashed in their compressed octet form.
    return update(in.toCompressedOct());
  }

  public static class Type {

    private final String name;
    private final String mdName;
    private final int bitSize;
    private final MGF1ParameterSpec mgfSpec;

    private final byte[] oid;

    /** The OpenSSL digest code */
    private final int opensslCode;

    public String  getName()
    {
        return name;
    }

    public String  getMdName()
    {
        return mdName;
    }

    public int getBitSize()
    {
        return bitSize;
    }

    public int getSize()
    {
        // Gives bytes rather than bits, e.g. 384/8 gives 48 for SHA384.
        return bitSize/8;
    }

    public MGF1ParameterSpec getMgfSpec()
    {
        return mgfSpec;
    }

    /** @return the DER DigestInfo prefix holding the algorithm OID */
    public byte[] getOid() {
      return oid;
    }

    public int getOpensslCode() {
      return opensslCode;
    }

    private Type(String name, String mdName, int bitSize, MGF1ParameterSpec mgfSpec, byte[] oid, int opensslCode) {
      this.name = name;
      this.mdName = mdName;
      this.bitSize = bitSize;
      this.mgfSpec = mgfSpec;
      this.oid = oid;
      this.opensslCode = opensslCode;
    }

    public MessageDigest getMessageDigest() {
      // Returns a fresh instance from SystemProvider on every call.
      return SystemProvider.MessageDigest.getInstance(mdName);
    }
  }

  public static Type SHA1 = new Type("SHA1", "SHA-1", 160, MGF1ParameterSpec.SHA1,
      new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14}, 64);
  public static Type SHA256 = new Type("SHA256", "SHA-256", 256, MGF1ParameterSpec.SHA256,
      new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20}, 672);
  public static Type SHA384 = new Type("SHA384", "SHA-384", 384, MGF1ParameterSpec.SHA384,
      new byte[]{0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30}, 673);
  public static Type SHA512 = new Type("SHA512", "SHA-512", 512, MGF1ParameterSpec.SHA512,
      new byte[]{0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40}, 674);

  /**
   * Matching ignores case and accepts each name with or without the hyphen, so sha-256 and SHA256
   * both give SHA256. Any other name throws.
   */
  public static Type getTypeFromName(String name) throws InvalidAlgorithmParameterException
  {
    if (name.equalsIgnoreCase("SHA1"))
      return SHA1;
    if (name.equalsIgnoreCase("SHA-1"))
      return SHA1;
    if (name.equalsIgnoreCase("SHA256"))
      return SHA256;
    if (name.equalsIgnoreCase("SHA-256"))
      return SHA256;
    if (name.equalsIgnoreCase("SHA384"))
      return SHA384;
    if (name.equalsIgnoreCase("SHA-384"))
      return SHA384;
    if (name.equalsIgnoreCase("SHA512"))
      return SHA512;
    if (name.equalsIgnoreCase("SHA-512"))
      return SHA512;

    throw new InvalidAlgorithmParameterException("Unsupported hash algorithm");
  }

  /**
   * Compares against the OpenSSL code of each Type, so 673 gives SHA384. Unknown codes throw
   * InvalidAlgorithmParameterException.
   */
  public static Type getTypeFromOpensslCode(int opensslCode) throws InvalidAlgorithmParameterException {
    if (SHA1.opensslCode  == opensslCode)
      return SHA1;
    if (SHA256.opensslCode  == opensslCode)
      return SHA256;
    if (SHA384.opensslCode  == opensslCode)
      return SHA384;
    if (SHA512.opensslCode  == opensslCode)
      return SHA512;

    throw new InvalidAlgorithmParameterException("Unsupported hash algorithm");
  }

}
