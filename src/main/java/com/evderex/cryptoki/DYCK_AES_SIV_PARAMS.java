package com.evderex.cryptoki;

/**
 * AES-SIV parameters: the associated data items, in order (may be null).
 */
public class DYCK_AES_SIV_PARAMS {
	/**
	 * Each entry is one associated data item, and their order changes the result.
	 */
	public byte[][] pAuthData;
}
