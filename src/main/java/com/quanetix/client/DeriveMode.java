/*
 * Pairs each derivation mode with a KMIP algorithm value and a pkcs11 mechanism value; the private
 * constructor means ECDH and ECPRF are the only instances.
 */
package com.quanetix.client;

public final class DeriveMode {
  private final Integer kmipAlg;
  private final int pkcs11Mech;

  public Integer getKmipAlg() {
    return kmipAlg;
  }

  public int getPkcs11Mech() {
    return pkcs11Mech;
  }
  
  private DeriveMode(Integer kmipAlg, int pkcs11Mech) {
    this.kmipAlg = kmipAlg;
    this.pkcs11Mech = pkcs11Mech;
  }

  public static DeriveMode ECDH = new DeriveMode(
      14,
      4176
      );

  public static DeriveMode ECPRF = new DeriveMode(
      -2147483647,
      -2147451375
      );
}
