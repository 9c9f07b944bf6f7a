package com.evderex.cryptoki;

/**
 * Mechanism information, filled by C_GetMechanismInfo.
 */
public class CK_MECHANISM_INFO {
	public int ulMinKeySize;
	public int ulMaxKeySize;
	public int flags;
}
