package com.evderex.cryptoki;

/**
 * The return values under the name the code reads them by; they live in CK.
 */
public interface CKR extends CK {}
