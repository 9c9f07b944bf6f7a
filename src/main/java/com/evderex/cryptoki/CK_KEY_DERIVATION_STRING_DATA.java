package com.evderex.cryptoki;

/**
 * Parameter of the key derivation by data mechanisms.
 */
public class CK_KEY_DERIVATION_STRING_DATA {
	/**
	 * Passed as it is; its length is the array length.
	 */
	public byte[] pData;
}
