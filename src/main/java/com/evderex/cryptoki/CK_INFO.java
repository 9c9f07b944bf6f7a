package com.evderex.cryptoki;

/**
 * General library information, filled by C_GetInfo. Strings are blank padded; a version is
 * {major, minor}.
 */
public class CK_INFO {
	public byte[] cryptokiVersion = new byte[2];
	public char[] manufacturerID = new char[32];
	public int flags;
	public char[] libraryDescription = new char[32];
	public byte[] libraryVersion = new byte[2];
}
