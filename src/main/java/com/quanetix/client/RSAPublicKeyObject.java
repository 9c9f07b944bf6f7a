/*
 * RSA public key objects that expose their modulus and public exponent.
 */
package com.quanetix.client;

import java.math.BigInteger;

public interface RSAPublicKeyObject extends PublicKeyObject {
  public BigInteger getPublicExponent();
  public BigInteger getModulus();
}
