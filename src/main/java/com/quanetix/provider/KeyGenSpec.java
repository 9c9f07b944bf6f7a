/*
 * Wraps either an AlgorithmParameterSpec or a bit size together with KeyParameters, so a key
 * generator receives both through one parameter spec.
 */
package com.quanetix.provider;

import java.security.spec.AlgorithmParameterSpec;

public class KeyGenSpec implements AlgorithmParameterSpec
{
	final KeyParameters					params;
	final AlgorithmParameterSpec		original;
	final int							bitSize;

	public KeyGenSpec(AlgorithmParameterSpec _original,KeyParameters _params)
	{
		original = _original;
		params = _params;
		// A bitSize of 0 marks the spec-based form; the other constructor instead leaves original
		// null.
		bitSize = 0;
	}
	public KeyGenSpec(int bitSize,KeyParameters _params) {
		original = null;
		params = _params;
		this.bitSize = bitSize;
	}
	public KeyParameters getKeyParams() {
		return params;
	}
	public AlgorithmParameterSpec getOriginal()
	{
		return original;
	}
	public int getBitSize() { return bitSize; }
}
