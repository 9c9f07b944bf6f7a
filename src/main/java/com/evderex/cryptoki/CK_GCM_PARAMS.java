package com.evderex.cryptoki;

/**
 * Parameters for the AES-GCM mechanism; the IV length is that of pIv.
 */
public class CK_GCM_PARAMS {
	public byte[] pIv;
	public byte[] pAAD;
	/**
	 * Tag length in bits, not bytes: 128 for a 16-byte tag.
	 */
	public int ulTagBits;
}
