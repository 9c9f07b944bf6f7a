package com.evderex.cryptoki;

/**
 * Parameters for the AES-CTR mechanism: the counter block and how many of its bits count.
 */
public class CK_AES_CTR_PARAMS {
	/**
	 * Number of low bits of cb that count up per block; cb is one 16-byte block.
	 */
	public int ulCounterBits;
	public byte[] cb;
}
