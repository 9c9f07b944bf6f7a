/*
 * Holds the state of one cipher operation and routes each call either to the JCE Cipher in
 * swCipher, when one is set, or to the abstract hw methods a subclass implements.
 * CipherMode.setParams fills the IV, tag and OAEP fields; data then goes in through update and the
 * operation ends with a final, one-shot, wrap or unwrap call. On the hardware path each of these
 * ending calls runs reset in a finally block, clearing swCipher and both buffers whether it
 * succeeds or throws. With bufferMode set, decryption input is held locally and handed to the
 * hardware in one piece at the end.
 */
package com.quanetix.client;

import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.KeyParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherOper extends CryptoOper {

	/**
	 * Holds decryption input while bufferMode is set; created on the first non-empty updateDec and
	 * dropped by reset.
	 */
	private ByteArrayOutputStream buffer = null;
	/**
	 * Collects additional authenticated data across updateAuth calls; auth is rebuilt from it each
	 * time.
	 */
	private ByteArrayOutputStream aadBuffer = null;
	
	public Cipher swCipher = null;
	public boolean bufferMode = false;	// collect decryption input until final
	
	public boolean encMode = true;
	public CipherMode mode = null;
	public HashType hashType = null;
	public HashType mgfHashType = null;
	public byte[] oaepLabel = null;
	
	public byte[] iv = null;
	public byte[] auth = null;
	public int tagLen = 0;
	public int dataLen = 0;		// data length for CCM
	public ArrayList<byte[]> siv_auth = null;
		
	public boolean padding = false;
	
	public int speBits = 0;
	public int fpeMode = 0;
	public int fpeMaxLen = 0;
	public String fpeFormat = null;
	
	protected abstract byte[] hwUpdateEnc(byte[] in);
	protected abstract byte[] hwFinalEnc(byte[] in);
	protected abstract byte[] hwEnc(byte[] in, boolean wrap);
	protected abstract byte[] hwUpdateDec(byte[] in);
	protected abstract byte[] hwFinalDec(byte[] in);
	protected abstract byte[] hwDec(byte[] in, boolean unwrap);
	protected abstract byte[] hwWrap(KeyObject wrappedKey);
	protected abstract KeyObject hwUnwrap(byte[] in, String alg, ObjectType type, KeyParameters kp);
	
	@Override
	public void reset() {
		swCipher = null;
		buffer = null;
		aadBuffer = null;
		super.reset();
	}

	/**
	 * auth always holds all AAD so far, not just the latest piece: calls with 5 and then 3 bytes
	 * leave auth 8 bytes long. No hardware call is made here.
	 */
	public void updateAuth(byte[] in, int inOffset, int inLen) {
		if (aadBuffer == null) aadBuffer = new ByteArrayOutputStream();
		aadBuffer.write(in, inOffset, inLen);
		auth = aadBuffer.toByteArray();
	}

	/**
	 * A subrange is copied out so the hardware methods receive exactly the bytes to process. Null
	 * input skips the copy and reaches updateEnc or updateDec, which return an empty array for it.
	 */
	public byte[] update(byte[] in, int offset, int length) {
		if (swCipher != null) {
			return swCipher.update(in, offset, length);
		}
		if (in != null && (offset != 0 || length != in.length)) {
			in = Arrays.copyOfRange(in, offset, offset + length);
		}
		return encMode ? updateEnc(in) : updateDec(in);
	}
	
	public int update(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws ShortBufferException {
		if (swCipher != null) {
			return swCipher.update(in, inOffset, inLen, out, outOffset);
		}
		if (in != null && (inOffset != 0 || inLen != in.length)) {
			in = Arrays.copyOfRange(in, inOffset, inOffset + inLen);
		}
		byte[] temp = encMode ? updateEnc(in) : updateDec(in);
		// The caller checks the room before the update (UBSecretKeyCipher); this check only guards
		// the copy.
		if (outOffset + temp.length > out.length) {
			throw new ShortBufferException("Output buffer is too small");
		}
		System.arraycopy(temp, 0, out, outOffset, temp.length);
		return temp.length;
	}
	
	public byte[] finalEncDec(byte[] in, int offset, int length) throws BadPaddingException, IllegalBlockSizeException {
		if (swCipher != null) {
			return swCipher.doFinal(in, offset, length);
		}
		if (in != null && (offset != 0 || length != in.length)) {
			in = Arrays.copyOfRange(in, offset, offset + length);
		}
		return encMode ? finalEnc(in) : finalDec(in);
	}
	
	/**
	 * Same flow as the array-returning variant. By the time the size check can fail, the hardware
	 * final call has already run and the operation has been reset.
	 */
	public int finalEncDec(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws ShortBufferException, BadPaddingException, IllegalBlockSizeException {
		if (swCipher != null) {
			return swCipher.doFinal(in, inOffset, inLen, out, outOffset);
		}
		if (in != null && (inOffset != 0 || inLen != in.length)) {
			in = Arrays.copyOfRange(in, inOffset, inOffset + inLen);
		}
		byte[] temp = encMode ? finalEnc(in) : finalDec(in);
		if (outOffset + temp.length > out.length) {
			throw new ShortBufferException("Output buffer is too small");
		}
		System.arraycopy(temp, 0, out, outOffset, temp.length);
		return temp.length;
	}

	/**
	 * Null or empty input returns an empty array without checking the session or calling the
	 * hardware.
	 */
	public byte[] updateEnc(byte[] in) {
		if (swCipher != null) {
			return swCipher.update(in);
		}
		if (in == null || in.length == 0) return new byte[0];
		checkSession();
		return hwUpdateEnc(in);
	}
	
	public byte[] finalEnc(byte[] in) throws BadPaddingException, IllegalBlockSizeException {
		if (swCipher != null) {
			return swCipher.doFinal(in);
		}
		checkSession();
		try {
			return hwFinalEnc(in);
		} finally {
			reset();
		}
	}
	
	/**
	 * One-shot encryption; checked JCE exceptions are wrapped in ProviderException, so callers see
	 * only unchecked failures.
	 */
	public byte[] enc(byte[] in) {
		if (swCipher != null) {
			try {
				return swCipher.doFinal(in);
			} catch (IllegalBlockSizeException | BadPaddingException e) {
				throw new ProviderException(e);
			}
		}
		checkSession();
		try {
			return hwEnc(in, false);
		} finally {
			reset();
		}
	}
	
	/**
	 * Does not consult swCipher; the offset-based update routes software decryption before
	 * reaching here. In buffer mode nothing is decrypted until finalDec, so each call returns an
	 * empty array.
	 */
	public byte[] updateDec(byte[] in) {
		if (in == null || in.length == 0) return new byte[0];
		if (bufferMode) {
			if (buffer == null) buffer = new ByteArrayOutputStream();
			try {
				buffer.write(in);
			} catch (IOException e) {
				throw new ProviderException(e);
			}
			return new byte[0];
		}
		checkSession();
		return hwUpdateDec(in);
	}

	/**
	 * In buffer mode, all held input plus the final piece go to hwFinalDec in one call: updates of
	 * 10 and 6 bytes and a final of 4 send 20 bytes. If no update supplied data, buffer is still
	 * null and in passes through unchanged.
	 */
	public byte[] finalDec(byte[] in) {
		if (bufferMode  && buffer != null) {
			try {
				if (in != null && in.length > 0) buffer.write(in);
				in = buffer.toByteArray();
			} catch (IOException e) {
				throw new ProviderException(e);
			}
		}
		checkSession();
		try {
			return hwFinalDec(in);
		} finally {
			reset();
		}
	}
	
	public byte[] dec(byte[] in) {
		checkSession();
		try {
			return hwDec(in, false);
		} finally {
			reset();
		}
	}
	
	public byte[] wrap(KeyObject wrappedKey) {
		checkSession();
		try {
			return hwWrap(wrappedKey);
		} finally {
			reset();
		}
	}
	
	public KeyObject unwrap(byte[] in, String alg, ObjectType type, KeyParameters kp) {
		checkSession();
		try {
			return hwUnwrap(in, alg, type, kp);
		} finally {
			reset();
		}
	}
	
	/**
	 * Uses swCipher when present; otherwise the key's encoded form is encrypted on the hardware
	 * path with the wrap flag set.
	 */
	public byte[] swWrap(Key wrappedKey) {
		if (swCipher != null) {
			try {
				return swCipher.wrap(wrappedKey);
			} catch (IllegalBlockSizeException | InvalidKeyException e) {
				throw new ProviderException(e);
			}
		}
		checkSession();
		try {
			return hwEnc(wrappedKey.getEncoded(), true);
		} finally {
			reset();
		}
	}
	
	/**
	 * Decrypts with the unwrap flag and resets before the key is rebuilt; swCipher is not
	 * consulted. SECRET_KEY gives a SecretKeySpec, and PUBLIC_KEY and PRIVATE_KEY are decoded as
	 * X.509 and PKCS#8 by a KeyFactory for alg. Any other type throws ProviderException.
	 */
	public Key swUnwrap(byte[] in, String alg, int wrappedKeyType) {
		checkSession();
		byte[] encoded;
		try {
			encoded = hwDec(in, true);
		} finally {
			reset();
		}
		if (wrappedKeyType == Cipher.SECRET_KEY) {
			return new SecretKeySpec(encoded, alg);
		}
		KeyFactory kf = SystemProvider.KeyFactory.getInstance(alg);
		try {
			if (wrappedKeyType == Cipher.PUBLIC_KEY) {
				return kf.generatePublic(new X509EncodedKeySpec(encoded));
			} else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
				return kf.generatePrivate(new PKCS8EncodedKeySpec(encoded));
			}
		} catch (InvalidKeySpecException e) {
			throw new ProviderException(e);
		}
		throw new ProviderException("Invalid wrapped key type");
	}

}
