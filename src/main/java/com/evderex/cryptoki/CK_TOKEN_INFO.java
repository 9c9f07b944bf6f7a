package com.evderex.cryptoki;

/**
 * Token information, filled by C_GetTokenInfo. Strings are blank padded; a version is
 * {major, minor}.
 */
public class CK_TOKEN_INFO {
	public char[] label = new char[32];
	public char[] manufacturerID = new char[32];
	public char[] model = new char[16];
	public char[] serialNumber = new char[16];
	public int flags;
	public int ulMaxSessionCount;
	public int ulSessionCount;
	public int ulMaxRwSessionCount;
	public int ulRwSessionCount;
	public int ulMaxPinLen;
	public int ulMinPinLen;
	public int ulTotalPublicMemory;
	public int ulFreePublicMemory;
	public int ulTotalPrivateMemory;
	public int ulFreePrivateMemory;
	public byte[] hardwareVersion = new byte[2];
	public byte[] firmwareVersion = new byte[2];
	public char[] utcTime = new char[16];
}
