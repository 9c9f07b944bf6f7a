/*
 * Provides message digests in two ways. The SHA-1 and SHA-2 classes forward every call to a
 * MessageDigest that SystemProvider returns for the standard algorithm name. SHA3 instead runs the
 * library's own SHA3 class. That class is begun at construction and again on reset, and reports
 * outBits / 8 as the digest length. The public nested classes fix the algorithm, SHA-3 or Keccak,
 * and its output width.
 */
package com.quanetix.provider;

import com.quanetix.common.crypto.SystemProvider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;

public class UBMessageDigest extends MessageDigestSpi {
	/**
	 * Delegate digest. Update, digest, reset and length all pass through to it unchanged.
	 */
	private MessageDigest sys;

	UBMessageDigest(String algName) {
		this.sys = SystemProvider.MessageDigest.getInstance(algName);
	}

	@Override
	protected void engineUpdate(byte input) {
		sys.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		sys.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		return sys.digest();
	}

	@Override
	protected void engineReset() {
		sys.reset();
	}

	@Override
	protected int engineGetDigestLength() {
		return sys.getDigestLength();
	}

	public final static class SHA1 extends UBMessageDigest {
		public SHA1() {
			super("SHA-1");
		}
	}

	public final static class SHA256 extends UBMessageDigest {
		public SHA256() {
			super("SHA-256");
		}
	}

	public final static class SHA384 extends UBMessageDigest {
		public SHA384() {
			super("SHA-384");
		}
	}

	public final static class SHA512 extends UBMessageDigest {
		public SHA512() {
			super("SHA-512");
		}
	}

	/**
	 * mode goes straight to the library's SHA3 class, while outBits only sets the reported length.
	 * For example, 256 bits gives 32 bytes.
	 */
	static class SHA3 extends MessageDigestSpi {
		private final int outBits;
		private final com.quanetix.common.crypto.SHA3 sha3;

		public SHA3(int mode, int outBits) {
			this.outBits = outBits;
			this.sha3 = new com.quanetix.common.crypto.SHA3(mode);
			// The hash is begun here, so data can be added without an explicit reset first.
			this.sha3.begin();
		}

		@Override
		protected void engineUpdate(byte input) {
			sha3.update(input);
		}

		@Override
		protected void engineUpdate(byte[] input, int offset, int len) {
			sha3.update(input, offset, len);
		}

		@Override
		protected byte[] engineDigest() {
			return sha3.end();
		}

		@Override
		protected void engineReset() {
			sha3.begin();
		}

		@Override
		protected int engineGetDigestLength() {
			return outBits / 8;
		}
	}

	public final static class SHA3_224 extends SHA3 {
		public SHA3_224() {
			super(224, 224);
		}
	}

	public final static class SHA3_256 extends SHA3 {
		public SHA3_256() {
			super(256, 256);
		}
	}

	public final static class SHA3_384 extends SHA3 {
		public SHA3_384() {
			super(384, 384);
		}
	}

	public final static class SHA3_512 extends SHA3 {
		public SHA3_512() {
			super(512, 512);
		}
	}

	/**
	 * The Keccak variants pass a different mode value from the SHA-3 ones but report the same
	 * output widths.
	 */
	public final static class Keccak_224 extends SHA3 {
		public Keccak_224() {
			super(1224, 224);
		}
	}

	public final static class Keccak_256 extends SHA3 {
		public Keccak_256() {
			super(1256, 256);
		}
	}

	public final static class Keccak_384 extends SHA3 {
		public Keccak_384() {
			super(1384, 384);
		}
	}

	public final static class Keccak_512 extends SHA3 {
		public Keccak_512() {
			super(1512, 512);
		}
	}
}
