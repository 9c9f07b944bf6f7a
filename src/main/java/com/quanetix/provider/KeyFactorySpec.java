/*
 * Pairs a caller's KeySpec with KeyParameters so both travel through a key factory as one KeySpec.
 */
package com.quanetix.provider;

import java.security.spec.KeySpec;

public class KeyFactorySpec implements KeySpec
{
	final KeyParameters params;
	final KeySpec		original;

	public KeyFactorySpec(KeySpec _original,KeyParameters _params)
	{
		params = _params;
		original = _original;
	}

	public KeyParameters getKeyParams() {
		return params;
	}
	public KeySpec getOriginal()
	{
		return original;
	}
}
