/*
 * XDH private key objects that can return the matching public key.
 */
package com.quanetix.client;

import com.quanetix.common.crypto.XDH;

public interface XDHPrivateKeyObject extends PrivateKeyObject {
  public XDH.Key getPublicKey();
}
