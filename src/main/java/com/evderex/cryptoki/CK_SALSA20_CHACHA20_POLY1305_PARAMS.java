package com.evderex.cryptoki;

/**
 * Parameters for the Salsa20/ChaCha20-Poly1305 mechanism.
 */
public class CK_SALSA20_CHACHA20_POLY1305_PARAMS {
	/** nonce value */
	public byte[] pNonce;		/* iv for encryption */

	/** Additional authenticated data */
	public byte[] pAAD;
}
