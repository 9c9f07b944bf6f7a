package com.evderex.cryptoki;

/**
 * Session handle as returned by C_OpenSession; the native side reads the handle field.
 */
public class CK_SESSION_HANDLE {
	/**
	 * equals is Object's, so two instances with the same handle are not equal.
	 */
	public int handle;

	public CK_SESSION_HANDLE(int handle) {
		this.handle = handle;
	}
}
