/*
 * Describes each kind of stored object by one immutable record that pairs an algorithm name with
 * its KMIP object type and algorithm codes and its PKCS#11 class, key type and generation
 * mechanism. Shared static instances act as the values. Three lookups map a KMIP pair, a PKCS#11
 * pair or an algorithm name back to one of them by scanning the private list in order, so the
 * first matching entry wins. A lookup that finds no entry throws a ProviderException.
 */
package com.quanetix.client;

import java.security.ProviderException;

public final class ObjectType {
  private final String alg;
  private final int defaultKeySize;
  private final int blockSize;
  private final int kmipAlg;
  private final int kmipObjectType;
  private final int pkcs11Class;
  private final int pkcs11KeyType;
  private final int pkcs11GenMech;

  /**
   * Class 1 is used only by Certificate, so every other constant counts as a key.
   */
  public boolean isKey() {
    return pkcs11Class != 1;
  }

  public boolean isPrivateKey() {
    return pkcs11Class == 3;
  }

  public boolean isPublicKey() {
    return pkcs11Class == 2;
  }

  public boolean isSecretKey() {
    return pkcs11Class == 4;
  }

  public int getBlockSize() {
    return this.blockSize;
  }

  public int getDefaultKeySize() {
    return this.defaultKeySize;
  }

  /**
   * The fourth argument is the KMIP object type and the fifth the KMIP algorithm, the reverse of
   * the field order; for AES these are 2 and 3. A -1 in either KMIP algorithm or PKCS#11 key type
   * acts as a wildcard in the lookups.
   */
  private ObjectType(String alg,
                     int defaultKeySize,
                     int blockSize,
                     int kmipObjectType,
                     int kmipAlg,
                     int pkcs11Class,
                     int pkcs11KeyType,
                     int pkcsGenMech) {
    this.alg = alg;
    this.defaultKeySize = defaultKeySize;
    this.blockSize = blockSize;
    this.kmipObjectType = kmipObjectType;
    this.kmipAlg = kmipAlg;
    this.pkcs11Class = pkcs11Class;
    this.pkcs11KeyType = pkcs11KeyType;
    this.pkcs11GenMech = pkcsGenMech;
  }

  public static ObjectType Certificate = new ObjectType(null, 0, 0, 1, -1,
      1, -1, -1);

  public static ObjectType RSAPrv = new ObjectType("RSA", 0, 0, 4, 4, 3,
      0, 0);
  public static ObjectType RSAPub = new ObjectType("RSA", 0, 0, 3, 4, 2,
      0, -1);

  public static ObjectType ECPrv = new ObjectType("EC", 0, 0, 4, 26, 3,
      3, 4160);
  public static ObjectType ECPrf = new ObjectType("EC", 0, 0, 4, -2147483647, 3,
      -2147454717, -2147451374);
  public static ObjectType AES = new ObjectType("AES", 0, 16, 2, 3, 4,
      31, 4224);
  public static ObjectType DES3 = new ObjectType("DESede", 24, 8, 2, 2, 4,
      21, 305);
  public static ObjectType DES = new ObjectType("DES", 8, 8, 2, 1, 4,
      19, 288);
  public static ObjectType XTS = new ObjectType("AESXTS", 32, 16, 2, -2147483644,
      4, -2147451327, -2147451326);
  public static ObjectType SIV = new ObjectType("AESSIV", 32, 16, 2, -2147483645,
      4, -2147451391, -2147451390);
  public static ObjectType ChaCha20 = new ObjectType("ChaCha20", 32, 64, 2, 28, 4,
      51, 4645);

  public static ObjectType GenericSecret = new ObjectType("Hmac", 0, 0, 2, 9,
      4, 16, 848);

  public static ObjectType EDDSAPrv = new ObjectType("EDDSA", 0, 0,
      4,
      -2147483640,
      3,
      -2147454712,
      -2147451262);

  public static ObjectType EDPrv = new ObjectType("", 0, 0,
      4, 26, 3,
      64, 4181);
  public static ObjectType XDHPrv = new ObjectType("XDH", 0, 0,
      4, 26, 3,
      65, 4182);

  /**
   * Only these entries are searched, in this order, so Certificate, ECPrf and DES are reachable
   * only by direct reference.
   */
  private static ObjectType[] list = new ObjectType[]{
      RSAPrv, RSAPub, ECPrv, EDDSAPrv, AES, DES3, GenericSecret, ChaCha20, XTS, SIV, EDPrv, XDHPrv
  };

  /**
   * Special cases run before the table scan. Algorithm 26 with curve 69 or 70 picks EDPrv when
   * signing and XDHPrv otherwise, whatever the object type. For example, getKmip(4, 26, 0, true)
   * passes the first two tests and returns ECPrv from the third.
   */
  public static ObjectType getKmip(int kmipObjectType, int kmipAlg, int kmipCurve, boolean sign) {
    if (kmipAlg == 26 && (kmipCurve == 69 || kmipCurve == 70)) {
      return sign ? EDPrv : XDHPrv;
    }

    if (kmipObjectType == 2 && (kmipAlg == 7
        || kmipAlg == 9 || kmipAlg == 10 || kmipAlg == 11)) {
      return GenericSecret;
    }

    if (kmipObjectType == 4 && (kmipAlg == 26 || kmipAlg == 14
        || kmipAlg == 6)) {
      return ECPrv;
    }

    for (ObjectType ot : list) {
      if (kmipObjectType == ot.kmipObjectType) {
        if (kmipAlg == ot.kmipAlg) {
          return ot;
        }

        // -1 on either side matches any algorithm
        if (kmipAlg == -1 || ot.kmipAlg == -1) {
          // A wildcard returns the first entry with that object type, so getKmip(4, -1, 0, false)
          // yields RSAPrv.
          return ot;
        }
      }
    }

    throw new ProviderException("Unknown object type");
  }

  /**
   * getPkcs11(3, 0) returns RSAPrv, and getPkcs11(4, -1) returns AES, the first class-4 entry in
   * the list.
   */
  public static ObjectType getPkcs11(int pkcs11Class, int pkcs11KeyType) {
    for (ObjectType ot : list) {
      if (pkcs11Class == ot.pkcs11Class) {
        if (pkcs11KeyType == ot.pkcs11KeyType) {
          return ot;
        }

        // -1 on either side matches any key type
        if (pkcs11KeyType == -1 || ot.pkcs11KeyType == -1) {
          return ot;
        }
      }
    }

    throw new ProviderException("Unknown object type");
  }

  /**
   * Case is ignored, so "hmac" finds GenericSecret, while a name absent from the list, such as
   * "DES", throws.
   */
  public static ObjectType get(String alg) {
    for (ObjectType ot : list) {
      if (alg.equalsIgnoreCase(ot.alg)) {
        return ot;
      }
    }

    throw new ProviderException("Unknown object type");
  }

  public int getPkcs11Class() {
    return this.pkcs11Class;
  }

  public int getPkcs11KeyType() {
    return this.pkcs11KeyType;
  }

  public int getPkcs11GenMech() {
    return this.pkcs11GenMech;
  }

  public int getKmipAlg() {
    return this.kmipAlg;
  }

  public int getKmipObjectType() {
    return this.kmipObjectType;
  }

  public String getAlgName() {
    return this.alg;
  }
}
