package com.evderex.cryptoki;

/**
 * The out-parameter of Native.C_GetMechanismInfo, which nothing calls; no field of it is read.
 */
public class CK_MECHANISM_INFO {
}
