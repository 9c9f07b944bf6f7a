/*
 * Plain holder of a PRF derivation's purpose, tweak bytes and secret length.
 */
package com.evderex.cryptoki;

/**
 * PRF derivation parameters
 */
public class DYCK_PRF_PARAMS {
	public int ulPurpose;
	public byte[] pTweak;
	public int ulSecretLen;
}
