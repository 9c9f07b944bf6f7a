/*
 * Describes the HMAC, GMAC and CMAC modes with the key type each needs and the KMIP and pkcs11
 * values that select it; HMAC takes its codes from the HashType instead of its own fields, which
 * hold null and -1.
 */
package com.quanetix.client;

import java.security.ProviderException;

public final class MacMode {
  private final Integer kmipBlockMode;
  private final int pkcsMech;
  private final int pkcs3DesMech;
  private final ObjectType keyType;

  private MacMode(ObjectType keyType, Integer kmipBlockMode, int pkcsMech, int pkcs3DesMech) {
    this.keyType = keyType;
    this.kmipBlockMode = kmipBlockMode;
    this.pkcsMech = pkcsMech;
    this.pkcs3DesMech = pkcs3DesMech; 
  }

  public static MacMode HMAC = new MacMode(
      ObjectType.GenericSecret,
      null,
      -1,  
      -1  
  ); 

  public static MacMode GMAC = new MacMode(
      ObjectType.AES,
      -2147483646,  
      4238,  
      -1  
  );
  
  public static MacMode CMAC = new MacMode(
      ObjectType.AES,
      7,  
      4234,  
      312  
  ); 

  public ObjectType getKeyType() {
    return keyType;
  }

  /**
   * Only HMAC has a KMIP algorithm here; GMAC and CMAC throw ProviderException.
   */
  public Integer getKmipAlg(HashType hashType) {
    if (this == HMAC) {
      return hashType.getKmipHmacAlg();
    }
    throw new ProviderException("Unsupported MAC type");
  }

  public Integer getKmipBlockMode() {
    return kmipBlockMode;
  }
  
  /**
   * For HMAC the key type is ignored; otherwise a DES3 key picks pkcs3DesMech, e.g. CMAC gives 312
   * with DES3 and 4234 with AES, while GMAC with DES3 gives its -1.
   */
  public int getPkcs11(ObjectType keyType, HashType hashType) {
    if (this == HMAC) {
      return hashType.getPkcs11HmacMech();
    }
    if (keyType == ObjectType.DES3) {
      return pkcs3DesMech;
    } else {
      return pkcsMech;
    }
  }

}
