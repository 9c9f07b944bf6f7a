package com.evderex.cryptoki;

/**
 * Parameters for the RSA-PSS mechanisms.
 */
public class CK_RSA_PKCS_PSS_PARAMS {
	public int hashAlg;
	public int mgf;
	/**
	 * sLen is the salt length in bytes; hashAlg and mgf take CKM_ and CKG_ values.
	 */
	public int sLen;
}
