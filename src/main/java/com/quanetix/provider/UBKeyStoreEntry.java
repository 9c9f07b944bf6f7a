/*
 * Carries a single private or public key for UBKeyStore.engineSetEntry, with optional
 * KeyParameters used when the key is imported. Each constructor sets only one of the two keys and
 * leaves the other null.
 */
package com.quanetix.provider;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

public class UBKeyStoreEntry implements KeyStore.Entry {
	private PrivateKey prv = null;
	private PublicKey pub = null;
	private KeyParameters kp = null;
	
	public UBKeyStoreEntry(PrivateKey key) {
		prv = key;
	}

	public UBKeyStoreEntry(PublicKey key) {
		pub = key;
	}
	
	public UBKeyStoreEntry(PrivateKey key, KeyParameters kp) {
		prv = key;
		this.kp = kp;
	}

	public UBKeyStoreEntry(PublicKey key, KeyParameters kp) {
		pub = key;
		this.kp = kp;
	}
	
	public PrivateKey getPrivateKey() {
		return prv;
	}
	
	public PublicKey getPublicKey() {
		return pub;
	}
	
	public KeyParameters getKeyParameters() {
		return kp;
	}
}
