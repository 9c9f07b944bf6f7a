package com.evderex.cryptoki;

/**
 * Parameters for the RSA-OAEP mechanism; pSourceData is the label (may be null).
 */
public class CK_RSA_PKCS_OAEP_PARAMS {
	public int hashAlg;
	public int mgf;
	/**
	 * CKZ_DATA_SPECIFIED is the one source PKCS#11 defines, and pSourceData carries it.
	 */
	public int source = CK.CKZ_DATA_SPECIFIED;
	public byte[] pSourceData;
}
