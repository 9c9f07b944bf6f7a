/*
 * Holds, for each supported digest, the names, sizes and numeric codes that the KMIP and pkcs11
 * paths read to hash, HMAC or sign with it, plus a per-hash byte prefix. The private constructor
 * means the seven public constants are the only instances; callers find one with getFromName, read
 * its codes through getters, and getMessageDigest gives a local digest for the same algorithm.
 */
package com.quanetix.client;

import com.quanetix.common.crypto.SystemProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;

public final class HashType {
  /**
   * Constant-style label such as SHA3_256; for the SHA3 entries it is not a spelling getFromName
   * accepts.
   */
  private final String name;
  /**
   * Name handed to the message digest lookup, hyphenated as in SHA-256.
   */
  private final String mdName;
  /**
   * Zero for the SHA-1 and SHA-2 entries and equal to the bit size for the SHA3 entries, so a
   * nonzero value marks a SHA3 hash.
   */
  private final int sha3Mode;
  /**
   * Digest length in bits; divided by 8 it gives bytes, e.g. 384 gives 48 for SHA384.
   */
  private final int bitSize;
  /**
   * SHA-1 and SHA-2 entries reuse the JDK's predefined MGF1 specs, while SHA3 entries build new
   * ones from the digest name.
   */
  private final MGF1ParameterSpec mgfSpec; 
  private final int kmipHashAlg;
  private final int kmipHmacAlg;
  private final int kmipSignRsa;
  private final int kmipSignEcdsa;
  private final int pkcs11Mech;
  private final int pkcs11HmacMech;
  private final int pkcs11RsaSignMech;
  private final int pkcs11RsaPssSignMech;
  /**
   * Small index per hash: 1 to 4 for SHA1 through SHA512 and 7 to 9 for the SHA3 entries.
   */
  private final int pkcs11Mgf;
  private final int pkcs11EcdsaSignMech;
  private final byte[] oid;

  public String getName() {
    return name;
  }

  public String getMdName() {
    return mdName;
  }

  public int getSha3Mode() {
    return sha3Mode;
  }

  public int getBitSize() {
    return bitSize;
  }
  
  public MGF1ParameterSpec getMgfSpec() {
    return mgfSpec;
  }

  public int getKmipHashAlg() {
    return kmipHashAlg;
  }

  public int getKmipHmacAlg() {
    return kmipHmacAlg;
  }

  public int getKmipSigRsa() {
    return kmipSignRsa;
  }

  public int getKmipSigEcdsa() {
    return kmipSignEcdsa;
  }
  
  public int getPkcs11Mech() {
    return pkcs11Mech;
  }

  public int getPkcs11HmacMech() {
    return pkcs11HmacMech;
  }

  public int getPkcs11RsaSignMech() {
    return pkcs11RsaSignMech;
  }

  public int getPkcs11RsaPssSignMech() {
    return pkcs11RsaPssSignMech;
  }

  public int getPkcs11Mgf() {
    return pkcs11Mgf;
  }

  public int getPkcs11EcdsaSignMech() {
    return pkcs11EcdsaSignMech;
  }
  
  /**
   * Returns the stored array itself rather than a copy, so every caller shares it and none may
   * write to it.
   */
  public byte[] getOid() {
    return oid;
  }

  /**
   * Arguments follow field order, and each constant's positional list must match it exactly; since
   * most are plain ints, two swapped values still compile.
   */
  private HashType(String name, String mdName, int sha3Mode, int bitSize, MGF1ParameterSpec mgfSpec, int kmipHashAlg,
      int kmipHmacAlg, int kmipSignRsa, int kmipSignEcdsa, int pkcs11Mech, int pkcs11HmacMech, int pkcs11RsaSignMech,
      int pkcs11RsaPssSignMech, int pkcs11Mgf, int pkcs11EcdsaSignMech, byte[] oid) {
    this.name = name;
    this.mdName = mdName;
    this.sha3Mode = sha3Mode;
    this.bitSize = bitSize;
    this.mgfSpec = mgfSpec;
    this.kmipHashAlg = kmipHashAlg;
    this.kmipHmacAlg = kmipHmacAlg;
    this.kmipSignRsa = kmipSignRsa;
    this.kmipSignEcdsa = kmipSignEcdsa;
    this.pkcs11Mech = pkcs11Mech;
    this.pkcs11HmacMech = pkcs11HmacMech;
    this.pkcs11RsaSignMech = pkcs11RsaSignMech;
    this.pkcs11RsaPssSignMech = pkcs11RsaPssSignMech;
    this.pkcs11Mgf = pkcs11Mgf;
    this.pkcs11EcdsaSignMech = pkcs11EcdsaSignMech;
    this.oid = oid;
  }

  /**
   * Looks the digest up by mdName, not name, so SHA3_256 requests SHA3-256.
   */
  public MessageDigest getMessageDigest()
  {
    return SystemProvider.MessageDigest.getInstance(mdName);
  }

  /**
   * Matches case-insensitively against fixed spellings: SHA-1 and SHA-2 accept both hyphenated and
   * plain forms, so sha-384 and Sha384 both give SHA384, while SHA3 hashes accept only the
   * hyphenated form. A SHA3 constant's own name, e.g. SHA3_256, is therefore rejected; any
   * unmatched string throws InvalidAlgorithmParameterException, and a null name throws
   * NullPointerException.
   */
  public static HashType getFromName(String name) throws InvalidAlgorithmParameterException
  {
    if (name.equalsIgnoreCase("SHA1")) 
      return HashType.SHA1;
    if (name.equalsIgnoreCase("SHA-1"))
      return HashType.SHA1;
    if (name.equalsIgnoreCase("SHA256")) 
      return HashType.SHA256;
    if (name.equalsIgnoreCase("SHA-256")) 
      return HashType.SHA256;
    if (name.equalsIgnoreCase("SHA384")) 
      return HashType.SHA384;
    if (name.equalsIgnoreCase("SHA-384")) 
      return HashType.SHA384;
    if (name.equalsIgnoreCase("SHA512")) 
      return HashType.SHA512;
    if (name.equalsIgnoreCase("SHA-512")) 
      return HashType.SHA512;
    if (name.equalsIgnoreCase("SHA3-256")) 
      return HashType.SHA3_256;
    if (name.equalsIgnoreCase("SHA3-384")) 
      return HashType.SHA3_384;
    if (name.equalsIgnoreCase("SHA3-512")) 
      return HashType.SHA3_512;
    throw new InvalidAlgorithmParameterException("Unsupported hash algorithm");
  }
  
  /**
   * Positional layout shared by every constant: name, digest name, sha3Mode, bit size, MGF spec,
   * four KMIP values, six pkcs11 values, then the byte prefix.
   */
  public static HashType SHA1 = new HashType(
      "SHA1",
      "SHA-1",
      0,
      160,  
      MGF1ParameterSpec.SHA1,
      4, 
      7, 
      3, 
      12, 
      544,
      545,
      6,
      14,
      1,
      4162,
      new byte[] { 
        (byte) 0x30, 
        (byte) 0x21,
        (byte) 0x30,
        (byte) 0x9,
        (byte) 0x6,
        (byte) 0x5,
        (byte) 0x2B,
        (byte) 0xE,
        (byte) 0x3,
        (byte) 0x2,
        (byte) 0x1A,
        (byte) 0x5,
        (byte) 0x0,
        (byte) 0x4,
        (byte) 0x14
      }
      );
    
  public static HashType SHA256 = new HashType(
      "SHA256",
      "SHA-256",
      0,
      256,  
      MGF1ParameterSpec.SHA256,
      6, 
      9, 
      5, 
      14, 
      592,
      593,
      64,
      67,
      2,
      4164,
      new byte[] { 
        (byte) 0x30,
        (byte) 0x31,
        (byte) 0x30,
        (byte) 0x0D,
        (byte) 0x06,
        (byte) 0x09,
        (byte) 0x60,
        (byte) 0x86,
        (byte) 0x48,
        (byte) 0x01,
        (byte) 0x65,
        (byte) 0x03,
        (byte) 0x04,
        (byte) 0x02,
        (byte) 0x01,
        (byte) 0x05,
        (byte) 0x00,
        (byte) 0x04,
        (byte) 0x20
      }
     );
    
  public static HashType SHA384 = new HashType(
      "SHA384",
      "SHA-384",
      0,
      384,  
      MGF1ParameterSpec.SHA384,
      7, 
      10, 
      6, 
      15, 
      608,
      609,
      65,
      68,
      3,
      4165,
      new byte[] { 
        (byte) 0x30,
        (byte) 0x41,
        (byte) 0x30,
        (byte) 0x0D,
        (byte) 0x06,
        (byte) 0x09,
        (byte) 0x60,
        (byte) 0x86,
        (byte) 0x48,
        (byte) 0x01,
        (byte) 0x65,
        (byte) 0x03,
        (byte) 0x04,
        (byte) 0x02,
        (byte) 0x02,
        (byte) 0x05,
        (byte) 0x00,
        (byte) 0x04,
        (byte) 0x30
      }
     );

  public static HashType SHA512 = new HashType(
      "SHA512",
      "SHA-512",
      0,
      512,  
      MGF1ParameterSpec.SHA512,
      8, 
      11, 
      7, 
      16, 
      624,
      625,
      66,
      69,
      4,
      4166,
      new byte[] { 
        (byte) 0x30, 
        (byte) 0x51,
        (byte) 0x30,
        (byte) 0x0D,
        (byte) 0x06,
        (byte) 0x09,
        (byte) 0x60,
        (byte) 0x86,
        (byte) 0x48,
        (byte) 0x01,
        (byte) 0x65,
        (byte) 0x03,
        (byte) 0x04,
        (byte) 0x02,
        (byte) 0x03,
        (byte) 0x05,
        (byte) 0x00,
        (byte) 0x04,
        (byte) 0x40
      }
     );
    
  /**
   * getKmipSigEcdsa returns -1 for this and the other two SHA3 entries, so a caller building a
   * KMIP ECDSA signature gets -1 rather than an exception.
   */
  public static HashType SHA3_256 = new HashType(
      "SHA3_256",
      "SHA3-256",
      256,
      256,  
      new MGF1ParameterSpec("SHA3-256"),
      15, 
      36, 
      17, 
      -1, // not supported
      688,
      689,
      96,
      99,
      7,
      4168,
      new byte[] { 
        (byte) 0x30,
        (byte) 0x31,
        (byte) 0x30,
        (byte) 0x0D,
        (byte) 0x06,
        (byte) 0x09,
        (byte) 0x60,
        (byte) 0x86,
        (byte) 0x48,
        (byte) 0x01,
        (byte) 0x65,
        (byte) 0x03,
        (byte) 0x04,
        (byte) 0x02,
        (byte) 0x08,
        (byte) 0x05,
        (byte) 0x00,
        (byte) 0x04,
        (byte) 0x20
      }
      );

  public static HashType SHA3_384 = new HashType(
      "SHA3_384",
      "SHA3-384",
      384,
      384,  
      new MGF1ParameterSpec("SHA3-384"),
      16, 
      37, 
      18, 
      -1, // not supported
      704,
      705,
      97,
      100,
      8,
      4169,
      new byte[] {                  
        (byte) 0x30,
        (byte) 0x41,
        (byte) 0x30,
        (byte) 0x0D,
        (byte) 0x06,
        (byte) 0x09,
        (byte) 0x60,
        (byte) 0x86,
        (byte) 0x48,
        (byte) 0x01,
        (byte) 0x65,
        (byte) 0x03,
        (byte) 0x04,
        (byte) 0x02,
        (byte) 0x09,
        (byte) 0x05,
        (byte) 0x00,
        (byte) 0x04,
        (byte) 0x30
      }
    );

  public static HashType SHA3_512 = new HashType(
      "SHA3_512",
      "SHA3-512",
      512,
      512,  
      new MGF1ParameterSpec("SHA3-512"),
      17, 
      38, 
      19, 
      -1, // not supported
      720,
      721,
      98,
      101,
      9,
      4170,
      new byte[] {                  
        (byte) 0x30,
        (byte) 0x51,
        (byte) 0x30,
        (byte) 0x0D,
        (byte) 0x06,
        (byte) 0x09,
        (byte) 0x60,
        (byte) 0x86,
        (byte) 0x48,
        (byte) 0x01,
        (byte) 0x65,
        (byte) 0x03,
        (byte) 0x04,
        (byte) 0x02,
        (byte) 0x0A,
        (byte) 0x05,
        (byte) 0x00,
        (byte) 0x04,
        (byte) 0x40
      }
    );

}
