package com.evderex.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of AES-CCM: the nonce, the tag size in bytes and the total data length, which CCM
 * needs before the first block.
 */
public class CCMParameterSpec implements AlgorithmParameterSpec {
	private final byte[] iv;
	private final int tagSize;
	private final int dataSize;

	/**
	 * The array is stored, not copied, so later changes to iv show through getIV.
	 */
	public CCMParameterSpec(byte[] iv, int tagSize, int dataSize) {
		this.iv = iv;
		// tagSize is in bytes, unlike ulTagBits in CK_GCM_PARAMS.
		this.tagSize = tagSize;
		this.dataSize = dataSize;
	}

	public byte[] getIV() {
		return iv;
	}

	public int getTagSize() {
		return tagSize;
	}

	public int getDataSize() {
		return dataSize;
	}
}
