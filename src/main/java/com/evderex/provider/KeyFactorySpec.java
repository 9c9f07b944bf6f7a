/*
 * Re-exports the quanetix KeyFactorySpec in this package, pairing a KeySpec with KeyParameters by
 * passing both to the superclass.
 */
package com.evderex.provider;

import java.security.spec.KeySpec;

public class KeyFactorySpec extends com.quanetix.provider.KeyFactorySpec {
	
	public KeyFactorySpec(KeySpec original, com.quanetix.provider.KeyParameters params) {
		super(original, params);
	}

}
