package com.evderex.cryptoki;

/**
 * Parameter type of the NIST CMAC counter-mode KDF mechanism; no caller sets it.
 */
public class DYCK_NIST_KDF_CMAC_CTR_PARAMS {
}
