package com.evderex.cryptoki;

/**
 * Date as PKCS#11 stores it: ASCII digits, year "YYYY", month "MM", day "DD".
 */
public class CK_DATE {
	/**
	 * Fixed widths with leading zeros, so month five is "05", with no terminator.
	 */
	public char[] year = new char[4];
	public char[] month = new char[2];
	public char[] day = new char[2];
}
