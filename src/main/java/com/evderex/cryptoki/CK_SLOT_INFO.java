package com.evderex.cryptoki;

/**
 * The out-parameter of Native.C_GetSlotInfo, which nothing calls; no field of it is read.
 */
public class CK_SLOT_INFO {
}
