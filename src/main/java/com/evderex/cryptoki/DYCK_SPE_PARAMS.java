package com.evderex.cryptoki;

/**
 * SPE encoding parameters
 */
public class DYCK_SPE_PARAMS {
	/**
	 * Specify number of bits for SPE encoding.
	 * By default 0.
	 */
  public int ulBits = 0;
	
	public DYCK_SPE_PARAMS() {
	}
	/**
	 * No range check is made on ulBits; any int, including 0 or a negative value, is stored as
	 * given.
	 */
	public DYCK_SPE_PARAMS(int ulBits) {
		this.ulBits = ulBits;
	}
}
