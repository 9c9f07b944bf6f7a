package com.evderex.cryptoki;

/**
 * Parameters for the ECDH1 derive mechanism; pPublicData is the peer's public point.
 */
public class CK_ECDH1_DERIVE_PARAMS {
	/**
	 * kdf takes a CKD_ value; pSharedData is the input that kdf uses.
	 */
	public int kdf;
	public byte[] pSharedData;
	public byte[] pPublicData;
}
