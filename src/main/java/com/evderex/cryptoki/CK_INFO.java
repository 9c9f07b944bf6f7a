package com.evderex.cryptoki;

/**
 * The out-parameter of Native.C_GetInfo, which nothing calls; no field of it is read.
 */
public class CK_INFO {
}
