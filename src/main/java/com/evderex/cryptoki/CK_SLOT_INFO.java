package com.evderex.cryptoki;

/**
 * Slot information, filled by C_GetSlotInfo. Strings are blank padded; a version is
 * {major, minor}.
 */
public class CK_SLOT_INFO {
	public char[] slotDescription = new char[64];
	public char[] manufacturerID = new char[32];
	public int flags;
	public byte[] hardwareVersion = new byte[2];
	public byte[] firmwareVersion = new byte[2];
}
