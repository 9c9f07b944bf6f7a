package com.evderex.cryptoki;

/**
 * FPE encoding parameters
 */
public class DYCK_FPE_PARAMS {
	/**
	 * The mode, format and maximum length are passed as set; nothing here checks them.
	 */
	public int ulMode;
	public char[] pFormat;
	public int ulMaxLen;
}
