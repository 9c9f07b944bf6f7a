package com.evderex.cryptoki;

/**
 * Parameters for the AES-CCM mechanism.
 */
public class CK_CCM_PARAMS {
	/**
	 * Total data length, which must be known before the operation starts; ulMACLen is in bytes.
	 */
	public int ulDataLen;
	public byte[] pNonce;
	public byte[] pAAD;
	public int ulMACLen;
}
