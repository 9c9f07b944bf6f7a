/*
 * Drives a derivation whose inputs are the public fields, set by the caller beforehand; derive and
 * deriveKey each acquire a session, call the subclass's hwDerive or hwDeriveKey, and release the
 * session in finally, so it is returned even when the hardware call throws.
 */
package com.quanetix.client;

import com.quanetix.common.crypto.XDH;
import com.quanetix.provider.KeyParameters;

import java.security.spec.ECPoint;

public abstract class DeriveOper extends CryptoOper {

  public ECPoint ecdhPubKey = null;
  public XDH.Key xdhPubKey = null;
  public DeriveMode mode = null; 
  public int prfPurpose = 0;
  public byte[] prfTweak = null;
  public int resultLen = 0;
  
  protected abstract byte[] hwDerive();
  protected abstract SecretKeyObject hwDeriveKey(ObjectType objectType, String name, KeyParameters keyParams);
  
  public byte[] derive() {
    checkSession();
    try {
      return hwDerive();
    } finally {
      releaseSession();
    }
  }
  
  public SecretKeyObject deriveKey(ObjectType objectType, String name, KeyParameters keyParams) {
    checkSession();
    try {
      return hwDeriveKey(objectType, name, keyParams);
    } finally {
      releaseSession();
    }
  }

}
