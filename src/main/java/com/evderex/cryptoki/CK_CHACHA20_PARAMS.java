package com.evderex.cryptoki;

/**
 * Parameters for the ChaCha20 mechanism.
 */
public class CK_CHACHA20_PARAMS {
	/**
	 * nonce value
	 */
	public byte[] pNonce;
}
