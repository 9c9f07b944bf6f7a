/*
 * RSA private key objects that expose the public modulus and exponent.
 */
package com.quanetix.client;

import java.math.BigInteger;

public interface RSAPrivateKeyObject extends PrivateKeyObject {
  BigInteger getPublicExponent();
  BigInteger getModulus();
}
