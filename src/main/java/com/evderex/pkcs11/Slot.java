/*
 * Wraps a client Partition that find looks up by name. Other classes in the package reach the
 * partition through the package-private field.
 */
package com.evderex.pkcs11;

import com.quanetix.client.Partition;
import com.quanetix.client.pkcs11.PKCS11Partition;

import java.security.ProviderException;

public class Slot {

	final Partition partition;

	private Slot(Partition partition) {
		this.partition = partition;
	}
	
	public static Slot find(String slotName) {
		return new Slot(Partition.get(slotName));
	}

	/**
	 * Returns the PKCS#11 slot id of the partition.
	 */
	public int getID() {
		// Only a PKCS11Partition has a slot id, so any other partition type throws
		// ProviderException.
		if (partition instanceof PKCS11Partition) {
			final PKCS11Partition p = (PKCS11Partition) partition;
			return p.getSlotId();
		}	
		throw new ProviderException("Not implemented");
	}
}
