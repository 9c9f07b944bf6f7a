/*
 * Private key object that also reports a proprietary flag and its EDDSA public key.
 */
package com.quanetix.client;

import com.quanetix.common.crypto.EDDSA;

public interface EDPrivateKeyObject extends PrivateKeyObject {

  boolean isProprietary();

  EDDSA.Key getPublicKey();

}
