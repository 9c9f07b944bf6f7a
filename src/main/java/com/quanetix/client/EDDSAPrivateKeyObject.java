/*
 * Private key object that also hands out its raw public key bytes.
 */
package com.quanetix.client;

public interface EDDSAPrivateKeyObject extends PrivateKeyObject {
	byte[] getPublicKeyValue();
}
