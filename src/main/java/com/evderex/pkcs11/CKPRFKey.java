/*
 * Wraps an SDEKey generated in a slot's partition. Instances come only from generate, and destroy
 * forwards to that key.
 */
package com.evderex.pkcs11;

import com.evderex.advapi.SDEKey;

public class CKPRFKey {
	private final SDEKey sdeKey;

	private CKPRFKey(SDEKey sdeKey) {
		this.sdeKey = sdeKey;
	}

	/** Destroy the key. */
	public void destroy() {
		this.sdeKey.destroy();
	}

	public static CKPRFKey generate(Slot slot, String name, String algo) {
		SDEKey sdeKey = SDEKey.generate(slot.partition, name);
		return new CKPRFKey(sdeKey);
	}
}
