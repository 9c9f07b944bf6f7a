/*
 * Fixed set of signature schemes, each holding a PKCS#11 mechanism and optional KMIP
 * signature-algorithm and padding codes.
 */
package com.quanetix.client;

public final class SignatureMode {
  private final Integer kmipSigAlg;
  private final Integer kmipPadding;
  private final int pkcs11Mech;

  private SignatureMode(Integer kmipSigAlg, Integer kmipPadding, int pkcs11Mech) {
    this.kmipSigAlg = kmipSigAlg;
    this.kmipPadding = kmipPadding;
    this.pkcs11Mech = pkcs11Mech;
  }

  public static SignatureMode RSA_PKCS1 =
      new SignatureMode(null, 8, 1);
  public static SignatureMode RSA_PSS =
      new SignatureMode(8, 10, 13);

  public static SignatureMode ECDSA =
      new SignatureMode(null, null, 4161);
  public static SignatureMode EDDSA =
      new SignatureMode(null, null, -2147451263);
  public static SignatureMode Schnorr =
      new SignatureMode(null, null, -2147451248);

  public int getPkcs11Mech() {
    return this.pkcs11Mech;
  }

  public Integer getKmipPadding() {
    return this.kmipPadding;
  }

  /**
   * RSA_PKCS1 and ECDSA take the code from the hash type and give null without one. EDDSA and
   * Schnorr always give null. RSA_PSS returns its stored value whatever the hash.
   */
  public Integer getKmipSigAlg(HashType hashType) {
    if (this == EDDSA) {
      return null;
    } else if (this == Schnorr) {
      return null;
    } else if (this == RSA_PKCS1) {
      return hashType == null ? null : Integer.valueOf(hashType.getKmipSigRsa());
    } else if (this == ECDSA) {
      return hashType == null ? null : Integer.valueOf(hashType.getKmipSigEcdsa());
    } else {
      return this.kmipSigAlg;
    }
  }

  /**
   * Builds the Java Signature algorithm name. RSA_PKCS1 without a hash gives "NonewithRSA".
   * Schnorr gives null, which SignatureOper treats as having no software verifier.
   */
  public String getAlg(HashType hashType) {
    String hashName = hashType == null ? "None" : hashType.getName();

    if (this == EDDSA) {
      return "EdDSA";
    } else if (this == RSA_PKCS1) {
      return hashName + "withRSA";
    } else if (this == ECDSA) {
      return hashName + "withECDSA";
    } else if (this == RSA_PSS) {
      return "RSASSA-PSS";
    } else {
      return null;
    }
  }
}
