/*
 * Implements the JCE RSA cipher engine in two halves chosen by key type: an RSAPublicKey drives
 * encryption and wrapping through a system-provider cipher, and a UBRSAPrivateKey drives
 * decryption and unwrapping through a key-service cipher operation. engineSetPadding fixes raw,
 * PKCS#1 or OAEP and the padding's default hash. Each init resets the OAEP settings to that
 * default, then applies any OAEPParameterSpec and configures the operation. Update calls only
 * collect input in a fixed buffer, and engineDoFinal or engineWrap then processes the whole block
 * at once.
 */
package com.quanetix.provider;

import com.quanetix.client.CipherMode;
import com.quanetix.client.CipherOper;
import com.quanetix.client.Client;
import com.quanetix.client.HashType;
import com.quanetix.client.ObjectType;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.common.crypto.SystemProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA cipher: public key operations are done by the system provider,
 * private key operations by the key service through a {@link CipherOper}.
 */
public final class UBRSACipher extends CipherSpi {

	/**
	 * Shared zero-length result returned by engineUpdate, since RSA produces no output until the
	 * final call.
	 */
	private static final byte[] EMPTY = new byte[0];

	// the private key, if we were initialized using a private key
	private KeyParameters unwrapKeyParameter = null;
	/**
	 * After a successful init exactly one of prvKey and pubKey is non-null; doFinal takes the
	 * system provider path when pubKey is set and the key-service path otherwise.
	 */
	private UBRSAPrivateKey prvKey = null;
	private RSAPublicKey pubKey = null;
	/**
	 * One operation per cipher instance; init refills its key object, mode and OAEP hashes
	 * whenever a private key is used, and doFinal and engineUnwrap reuse it.
	 */
	private final CipherOper oper = Client.getInstance().newCipherOperation();

	/**
	 * Handed to the system cipher on every public-key doFinal; only the engineInit overloads set
	 * it.
	 */
	private SecureRandom secureRandom = null;

	/**
	 * Holds the explicit OAEP parameters from init, or the default spec that getParameterSpec
	 * builds lazily; init clears it, so a spec never outlives the init that produced it.
	 */
	private OAEPParameterSpec oaepSpec = null;

        /**
         * 512 bytes holds one block for a modulus of up to 4096 bits and bounds the buffered input
         * and the wrapped or unwrapped key length.
         */
        private byte[] buffer = new byte[512]; // Size of largest key

	/**
	 * Modulus length in bytes, set by init: a 2048-bit modulus gives (2048 + 7) / 8 = 256, and a
	 * 2047-bit one also gives 256; it is 0 before any init.
	 */
	private int bufferSize = 0; // output size in bytes
	/**
	 * Input bytes received since the last final call; this may grow past buffer.length, which is
	 * how engineDoFinal detects oversized input.
	 */
	private int bufferOffset = 0;

	private int opmode = 0;

	// whether to pad (OAEP) or not (raw)
	private boolean isOaep = false;
	private boolean isRaw = false;

	/* Hash Algorithm */
	private int oaepHashBitSize = 0;
	/**
	 * Hash size named in the padding string (160 for plain OAEPPadding); each init copies it into
	 * oaepHashBitSize, so a parameterless init falls back to it.
	 */
	private int paddingHashBitSize = 0; // the padding's default
	private int oaepMgfBitSize = 0;
	/**
	 * OAEP label from a PSpecified source in the init parameters; null when init had no
	 * parameters.
	 */
	private byte[] oaepSource = null;

	/**
	 * Maps an MGF1 hash size to the matching standard spec; any size other than 160, 256, 384 or
	 * 512 is rejected.
	 */
	private static MGF1ParameterSpec mgfBitSizeToSpec(int sizeInBits) throws InvalidAlgorithmParameterException {
		switch(sizeInBits){
		case 160:
			return MGF1ParameterSpec.SHA1;
		case 256:
			return MGF1ParameterSpec.SHA256;
		case 384:
			return MGF1ParameterSpec.SHA384;
		case 512:
			return MGF1ParameterSpec.SHA512;
		default:
			throw new InvalidAlgorithmParameterException("Unsupported OAEP MGF hash algorithm");
		}
	}

	private static String hashBitSizeToName(int sizeInBits) throws InvalidAlgorithmParameterException {
		switch(sizeInBits){
		case 160:
			return "SHA-1";
		case 256:
			return "SHA-256";
		case 384:
			return "SHA-384";
		case 512:
			return "SHA-512";
		default:
			throw new InvalidAlgorithmParameterException("Unsupported OAEP hash algorithm");
		}
	}

	/**
	 * Builds the padding part of the system transformation, for example (false, true, 256) gives
	 * "OAEPWithSHA-256AndMGF1Padding"; the hash size is read only for OAEP.
	 */
	private static String paddingTypeToName(boolean isRaw, boolean isOaep, int hashBitSize) throws InvalidAlgorithmParameterException {
		if(isRaw)
			return "NOPadding";
		else if(isOaep == false)
			return "PKCS1Padding";
		else {
			return "OAEPWith" + hashBitSizeToName(hashBitSize) + "AndMGF1Padding";
		}


	}

	// convert hash name to bit size
	private static int hashNameToBitSize(String name) throws InvalidAlgorithmParameterException {
		// Matching ignores case, so "sha-256" is accepted, but "SHA1" is the only unhyphenated
		// spelling, so "SHA256" is rejected.
		name = name.toUpperCase();
		if (name.equals("SHA1")) {
			return 160;
		} else 	if (name.equals("SHA-1")) {
			return 160;
		} else if (name.equals("SHA-256")) {
			return 256;
		} else if (name.equals("SHA-384")) {
			return 384;
		} else if (name.equals("SHA-512")) {
			return 512;
		}
		throw new InvalidAlgorithmParameterException("OAEP hash algorithm not supported: " + name);
	}

	// convert OAEPPadding to bit size (throws when the padding is not
	// OAEPPadding)
	private static int oaepPaddingToHashBitSize(String padding) throws NoSuchPaddingException {
		// Plain OAEPPADDING means SHA-1; otherwise the 8 characters of "OAEPWITH" and the 14 of
		// "ANDMGF1PADDING" are cut off, so "OAEPWITHSHA-384ANDMGF1PADDING" leaves "SHA-384" and
		// yields 384.
		padding = padding.toUpperCase();
		if (padding.equals("OAEPPADDING")) {
			return 160;
		}
		if (!padding.startsWith("OAEPWITH"))
			throw new NoSuchPaddingException("padding not supported: " + padding);
		if (!padding.endsWith("ANDMGF1PADDING"))
			throw new NoSuchPaddingException("padding not supported: " + padding);
		String hash = padding.substring(8, padding.length() - 14);
		try {
			return hashNameToBitSize(hash);
		} catch (InvalidAlgorithmParameterException e) {
			throw new NoSuchPaddingException("padding not supported: " + padding);
		}
	}

	/**
	 * Returns null for raw and PKCS#1; for OAEP without explicit parameters it builds a spec from
	 * the current hash and MGF1 sizes with the default PSource and caches it.
	 */
	private AlgorithmParameterSpec getParameterSpec() throws InvalidAlgorithmParameterException {
		if (oaepSpec == null) {
			if(!isOaep)
				return null;

			String hashName = hashBitSizeToName(oaepHashBitSize);
			MGF1ParameterSpec mgfSpec = mgfBitSizeToSpec(oaepMgfBitSize);
			oaepSpec = new OAEPParameterSpec(hashName, "MGF1", mgfSpec, PSource.PSpecified.DEFAULT);
		}
		return oaepSpec;
	}

	// initialize this cipher
	private void init(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		// Everything is reset first so nothing from an earlier init carries over: the hash returns
		// to the padding's default, MGF1 to SHA-1, and the label to null.
		this.opmode = opmode;
		bufferOffset = 0;
		// An init without parameters uses the padding's defaults.
		oaepSpec = null;
		oaepHashBitSize = paddingHashBitSize;
		oaepMgfBitSize = 160;
		oaepSource = null;
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			prvKey = null;
			if (key instanceof RSAPublicKey) {
				pubKey = (RSAPublicKey)key;
				bufferSize = (pubKey.getModulus().bitLength() + 7) / 8;
			} else {
				throw new InvalidKeyException("Invalid key type");
			}
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
			pubKey = null;
			if (key instanceof UBRSAPrivateKey) {
				prvKey = (UBRSAPrivateKey)key;
				bufferSize = (prvKey.getModulus().bitLength() + 7) / 8;
			} else {
				throw new InvalidKeyException("Invalid key type");
			}
			break;
		default:
			throw new InvalidKeyException("Unknown mode: " + opmode);
		}
		// Explicit parameters are accepted only with OAEP padding; they override the padding's
		// hash, and the MGF1 digest and the label must come from an MGF1ParameterSpec and a
		// PSpecified source.
		if (params != null) {
			if(!isOaep)
				throw new InvalidAlgorithmParameterException("Wrong padding parameter");

			if (params instanceof OAEPParameterSpec == false)
				throw new InvalidAlgorithmParameterException("Wrong Parameters for OAEP Padding");

			// The caller's spec is kept, so getParameterSpec and engineGetParameters return it
			// rather than a rebuilt default.
			oaepSpec = (OAEPParameterSpec) params;
			oaepHashBitSize = hashNameToBitSize(oaepSpec.getDigestAlgorithm());
			String mgfAlgName =  oaepSpec.getMGFAlgorithm();
			if( !mgfAlgName.toUpperCase().equals("MGF1"))
					throw new InvalidAlgorithmParameterException("Unsupported MGF algorithm: " + mgfAlgName);

				AlgorithmParameterSpec mgfParam = oaepSpec.getMGFParameters();
				if( mgfParam instanceof MGF1ParameterSpec == false)
					throw new InvalidAlgorithmParameterException("Unsupported MGF hash");

				String mgfHashName = ((MGF1ParameterSpec)mgfParam).getDigestAlgorithm();
				oaepMgfBitSize = hashNameToBitSize(mgfHashName);
				PSource pSource = oaepSpec.getPSource();
				if(!pSource.getAlgorithm().equals("PSpecified")) {
					throw new InvalidAlgorithmParameterException(
						"Unsupported pSource " + pSource.getAlgorithm() + "; PSpecified only");
				}
				oaepSource = ((PSource.PSpecified)pSource).getValue();
		}
		// Private key operations go to the key service with the padding and OAEP parameters
		// chosen above.
		if (prvKey != null) {
			// encMode is false for both DECRYPT_MODE and UNWRAP_MODE; hash sizes go through their
			// names to HashType, so only the four supported sizes reach the service.
			oper.keyObject = prvKey.object;
			oper.encMode = false;
			oper.mode = isRaw ? CipherMode.RSA_RAW : (isOaep ? CipherMode.RSA_OAEP : CipherMode.RSA_PKCS1);
			if(isOaep) {
				oper.hashType = HashType.getFromName(hashBitSizeToName(oaepHashBitSize));
				oper.mgfHashType = HashType.getFromName(hashBitSizeToName(oaepMgfBitSize));
				oper.oaepLabel = oaepSource;
			}
		}
	}

	// a single update operation which does not return anything
	private void update(byte[] in, int inOfs, int inLen) {
		// Null or empty input is ignored and leaves the offset unchanged.
		if (inLen == 0 || in == null)
			return;
		// check that total input length does not exceed largest modulus
		// length. we do that so that the application cannot force us to
		// buffer large amounts of data
		if (bufferOffset + inLen <= buffer.length) {
			// Bytes are stored only while they fit, but the offset always grows: 300 bytes
			// followed by 300 more leaves bufferOffset at 600 with only the first 300 stored, and
			// engineDoFinal then throws IllegalBlockSizeException.
			System.arraycopy(in, inOfs, buffer, bufferOffset, inLen);
		}
		bufferOffset += inLen;
	}


	// do the actual encryption or decryption
	private byte[] doFinal(Key wrappedKey) throws BadPaddingException, IllegalBlockSizeException,
			InvalidAlgorithmParameterException, InvalidKeyException {
		// A new system cipher is created and initialised on each call, so it reflects the padding
		// and parameters of the latest init.
		if (pubKey != null) {
			// Public key operations are done by the system provider
			Cipher cipher = SystemProvider.Cipher.getInstance("RSA/ECB/" + paddingTypeToName(isRaw, isOaep, oaepHashBitSize));

			// getParameterSpec gives null for raw and PKCS#1, so the system cipher uses its own
			// defaults there.
			cipher.init(opmode, pubKey, getParameterSpec(), secureRandom);
			if(opmode == Cipher.WRAP_MODE)
				return cipher.wrap(wrappedKey);
			else
				return cipher.doFinal(buffer, 0, bufferOffset);
		}

		// Only the bytes received are sent, for example 256 of the 512 for a 2048-bit key.
		byte[] encryptedBuffer = Arrays.copyOfRange(buffer, 0, bufferOffset);
		return oper.dec(encryptedBuffer);
	}

	// see JCE spec
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Accepts only ECB or NONE in any case; no state changes, since RSA processes a single
		// block.
		mode = mode.toUpperCase();
		if (!mode.equals("NONE"))
			if (!mode.equals("ECB"))
				throw new NoSuchAlgorithmException("Mode not supported: " + mode);
	}

	/**
	 * Set the padding types for this cipher.
	 * Supported paddings: {@code NOPadding}, {@code PKCS1Padding}, {@code OAEPPadding}
	 *
	 * @param padding Specify the padding string
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// The flags are read by init, so the padding must be chosen before engineInit; an
		// OAEPWith...AndMGF1Padding string with an unknown hash passes the prefix test but fails
		// in oaepPaddingToHashBitSize.
		padding = padding.toUpperCase();
		if (padding.equals("NOPADDING")) {
			isRaw = true;
			isOaep = false;
		} else if (padding.equals("PKCS1PADDING")) {
			isRaw = false;
			isOaep = false;
		} else if (padding.equals("OAEPPADDING")) {
			isRaw = false;
			isOaep = true;
		} else if (padding.startsWith("OAEPWITH") && padding.endsWith("ANDMGF1PADDING")) {
			isRaw = false;
			isOaep = true;
		}
		else {
			throw new NoSuchPaddingException("Unsupported padding: " + padding);
		}

		if(isOaep) {
			// Stores the padding's hash as the default for later inits and resets MGF1 to SHA-1.
			paddingHashBitSize = oaepHashBitSize = oaepPaddingToHashBitSize(padding);
			oaepMgfBitSize = 160; //Default is SHA1 for MGF
		}
	}

	/**
	 * Returns 0, which the JCE reads as a cipher that is not block-based.
	 */
	@Override
	protected int engineGetBlockSize() {
		// RSA encrypts fixed blocks of data
		return 0;
	}

	/**
	 * Ignores inputLen and reports the modulus length, which bounds the output for every padding
	 * here.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		return bufferSize;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;

	}

	/**
	 * Returns null for raw and PKCS#1 and otherwise "OAEP" parameters built from the stored or
	 * default spec; any failure becomes an unchecked exception because the method declares none.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		try {
			AlgorithmParameterSpec spec = getParameterSpec();

			// Return NULL for Raw and Raw-Pkcs1Padding
			if(spec == null)
				return null;

			AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP");
			params.init(spec);
			return params;
		} catch (Throwable e) {
			throw new RuntimeException("Invalid algorithm parameters not supported");
		}
	}

	/**
	 * With no parameters, OAEP uses the padding's hash and SHA-1 MGF1; an
	 * InvalidAlgorithmParameterException from init is rethrown as InvalidKeyException, the only
	 * checked type this overload allows.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		secureRandom = random;

		try {
			init(opmode, key, null);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new InvalidKeyException("Wrong parameters", iape);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		// A KeyGenSpec carries attributes for the key that a later engineUnwrap creates and is
		// allowed only in UNWRAP_MODE; its inner spec continues to init, while any other spec
		// clears those attributes.
		if (params instanceof KeyGenSpec) {
			if(opmode != Cipher.UNWRAP_MODE)
				throw new InvalidAlgorithmParameterException("KeyParameter is supported only in UNWRAP_MODE");
			unwrapKeyParameter = ((KeyGenSpec) params).getKeyParams();
			// Set the original parameter 
			params = ((KeyGenSpec) params).getOriginal();
		} else {
			unwrapKeyParameter = null;
		}

		secureRandom = random;

		init(opmode, key, params);
	}

	/**
	 * The parameters must convert to an OAEPParameterSpec, otherwise init fails with
	 * InvalidKeyException; null parameters mean the padding's defaults.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException{
		secureRandom = random;
		OAEPParameterSpec oaepParams = null;
		if(params != null) {
			try {
				oaepParams = params.getParameterSpec(OAEPParameterSpec.class);
			} catch (InvalidParameterSpecException ipse) {
				throw new InvalidKeyException("Wrong parameters", ipse);
			}
		}

		init(opmode, key, oaepParams);
	}

	@Override
	protected byte[] engineUpdate(byte[] in, int inOfs, int inLen) {
		update(in, inOfs, inLen);
		return EMPTY;
	}

	@Override
	protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws ShortBufferException {
		update(in, inOfs, inLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen) throws IllegalBlockSizeException, BadPaddingException {
	        // The final input is appended first, so the size check covers everything buffered
	        // since the last final call.
	        update(in, inOfs, inLen);
		if (bufferOffset > buffer.length)
			throw new IllegalBlockSizeException("Input must be under " + buffer.length + " bytes");

		// Any failure becomes BadPaddingException, and the finally block empties the buffer on
		// success and on failure, so the next operation starts fresh.
		try {
			return doFinal(null);
		} catch (Exception e) {
			throw new BadPaddingException("engineDoFinal failed");
		} finally {
			bufferOffset = 0;
		}

	}


	@Override
	protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		// The result is produced and the buffer cleared before the room check; a 256-byte result
		// at outOfs 10 needs out.length of at least 266.
		byte[] b = engineDoFinal(in, inOfs, inLen);
		if (outOfs + b.length > out.length)
			throw new ShortBufferException("Output buffer is too small");
		System.arraycopy(b, 0, out, outOfs, b.length);
		return b.length;
	}


	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException {
		// The encoding serves only the size checks; doFinal passes the Key itself to the system
		// cipher's wrap, and any failure becomes InvalidKeyException with its cause kept.
		byte[] encoded = key.getEncoded();
		if (encoded == null || encoded.length == 0 )
			throw new InvalidKeyException("Could not obtain encoded key");

		if (encoded.length > buffer.length)
			throw new InvalidKeyException("CKKey is too long for wrapping");
		try {
			return doFinal(key);
		} catch (Exception e) {
			throw new InvalidKeyException("Wrapping failed", e);
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		// Only secret keys can be unwrapped; the key service creates the key under the given
		// algorithm name, with the key parameters given at init.
		if (wrappedKeyType != Cipher.SECRET_KEY)
			throw new UnsupportedOperationException("wrappedKeyType == " + wrappedKeyType);
		// Input longer than the 512-byte buffer is rejected before the service is called.
		if (wrappedKey.length > buffer.length)
			throw new InvalidKeyException("Key is too long for unwrapping");

		// DES is not in the type lookup, and HMAC keys go by their Mac names too ("HmacSHA256").
		ObjectType type = algorithm.equalsIgnoreCase("DES") ? ObjectType.DES
				: algorithm.regionMatches(true, 0, "Hmac", 0, 4) ? ObjectType.GenericSecret : ObjectType.get(algorithm);
		// "AES" is looked up by name and "HmacSHA256" maps to a generic secret; the unwrap uses
		// the KeyGenSpec attributes from init, or null, and its result is wrapped as a
		// UBSecretKey.
		return new UBSecretKey((SecretKeyObject) oper.unwrap(wrappedKey, null, type, unwrapKeyParameter));
	}

}
