package com.evderex.cryptoki;

/**
 * Parameter type of the ECDSA BIP derivation mechanism; no caller sets it.
 */
public class DYCK_DERIVE_ECDSA_BIP_PARAMS {
}
