package com.evderex.cryptoki;

/**
 * The out-parameter of Native.C_GetSessionInfo, which nothing calls; no field of it is read.
 */
public class CK_SESSION_INFO {
}
