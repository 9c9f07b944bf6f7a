/*
 * Exposes an EC private key's curve and point, which Client.getEcPublicKey combines into a public
 * key.
 */
package com.quanetix.client;

import com.quanetix.common.crypto.EC;

import java.security.spec.ECPoint;

public interface ECPrivateKeyObject extends PrivateKeyObject {

  public EC.Curve getCurve(); 
  public ECPoint getPoint();

}
