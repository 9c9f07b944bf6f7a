/*
 * Subclass of the quanetix KeyGenSpec in this package. Each constructor passes either a full
 * AlgorithmParameterSpec or just a key size, together with KeyParameters, straight to the
 * superclass.
 */
package com.evderex.provider;

import java.security.spec.AlgorithmParameterSpec;

public class KeyGenSpec extends com.quanetix.provider.KeyGenSpec {

	public KeyGenSpec(AlgorithmParameterSpec spec, com.quanetix.provider.KeyParameters params) {
		super(spec, params);
	}

	public KeyGenSpec(int keysize, com.quanetix.provider.KeyParameters params) {
		super(keysize, params);
	}
}
