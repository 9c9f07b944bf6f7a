package com.evderex.cryptoki;

/**
 * Token information, filled by C_GetTokenInfo: the blank-padded label and the CKF_* flags, the
 * fields its callers read.
 */
public class CK_TOKEN_INFO {
	/**
	 * 32 chars, blank padded, with no terminator; register trims it.
	 */
	public char[] label = new char[32];
	public int flags;
}
