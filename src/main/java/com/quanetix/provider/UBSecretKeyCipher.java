package com.quanetix.provider;

import com.quanetix.client.CipherMode;
import com.quanetix.client.CipherOper;
import com.quanetix.client.Client;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.KeyObject;
import com.quanetix.client.ObjectType;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.common.Log;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric cipher whose key stays in the partition; every block of data goes through a
 * {@link CipherOper}. AESWrap, ChaCha20 and ChaCha20-Poly1305 have a fixed mode; AES, DES and
 * DESede take ECB until a mode is set.
 */
public class UBSecretKeyCipher extends CipherSpi
{
	/**
	 * Attributes for the key that unwrap produces. Only a KeyGenSpec in UNWRAP_MODE sets them, and
	 * every other init clears them.
	 */
	private KeyParameters unwrapKeyParameter = null;
	/**
	 * True when updateAAD is allowed: GCM, CCM and ChaCha20-Poly1305.
	 */
	private boolean aad = false;
	private ObjectType type;
	private CipherMode mode;
	/**
	 * True for AESWrap, ChaCha20 and ChaCha20-Poly1305, whose mode setMode cannot change.
	 */
	private final boolean fixedMode;
	private AlgorithmParameterSpec paramSpec;
	
	private boolean wrap = false;
	private boolean encrypt = false;
	private boolean padding = false;

	UBSecretKeyCipher(ObjectType type, CipherMode fixedMode) {
		this.fixedMode = (fixedMode != null);
		this.mode = this.fixedMode ? fixedMode : CipherMode.ECB;
		// Of the fixed modes, only ChaCha20-Poly1305 takes AAD. For the other ciphers, setMode
		// decides.
		aad = (this.mode == CipherMode.Chacha20Poly1305);
		paramSpec = null;
		this.type = type;
	}

	/**
	 * Clears the AAD of the finished operation; the operation itself keeps key, mode and IV.
	 */
	private void init()
	{
		oper.auth = null;
	}
	
	/**
	 * Null until an init succeeds. Wrap and unwrap refuse to run without it.
	 */
	private UBSecretKey secretKey = null;
	private final CipherOper oper = Client.getInstance().newCipherOperation();

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// A cipher with a fixed mode takes only the neutral names.
		if (fixedMode)
		{
			// Accepting ECB and NONE lets full transformation names such as
			// "AESWrap/ECB/NoPadding" resolve.
			if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE"))
				throw new NoSuchAlgorithmException("Mode not supported: " + mode);
			return;
		}

		// Reset first so switching away from GCM stops AAD from being accepted.
		aad = false;
		
		try {
			// An unknown name comes back as ProviderException and is turned into the
			// NoSuchAlgorithmException that setMode declares.
			this.mode = CipherMode.getByName(mode);
		} catch (ProviderException e) {
			throw new NoSuchAlgorithmException("Mode not supported: " + mode);
		}
		aad = (this.mode == CipherMode.GCM || this.mode == CipherMode.CCM);
	}
	
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		// NoPadding is accepted in every mode.
		if (padding.equalsIgnoreCase("NOPADDING"))
			this.padding = false;
		else if (padding.equalsIgnoreCase("PKCS5PADDING"))
		{
			// Padding is accepted only in CBC and in key wrap (which becomes KWP), so setMode must
			// be called before setPadding.
			if (mode != CipherMode.CBC && mode != CipherMode.AESKW)
				throw new NoSuchPaddingException("padding not supported");
			this.padding = true;
		}
		else
			throw new NoSuchPaddingException("padding not supported");
	}
	
	protected int engineGetBlockSize()
	{
		return type.getBlockSize();
	}
	
	protected int engineGetOutputSize(int inputLen)
	{
		// In GCM and CCM the tag adds to the ciphertext or is removed from it; for example a
		// 16-byte tag makes 100 input bytes 116 on encrypt and 84 on decrypt. Padding may add a
		// block.
		if (mode == CipherMode.GCM || mode == CipherMode.CCM)
		{
			// tagLen is in bytes. It is multiplied by 8 for GCMParameterSpec in
			// engineGetParameters.
			int tlen = oper.tagLen;
			if (encrypt)
				return inputLen + tlen;
			else
				return inputLen - tlen;
		}
		else if (mode == CipherMode.Chacha20Poly1305)
			return encrypt ? inputLen + 16 : inputLen - 16;
		else
			return padding ? inputLen + engineGetBlockSize() : inputLen;
	}

	/**
	 * The IV in use, either the one given at init or the one generated for encryption.
	 */
	protected byte[] engineGetIV()
	{
		return oper.iv;
	}
	
	protected AlgorithmParameters engineGetParameters()
	{
		// Before init there is no IV, and plain ChaCha20 reports no parameters even when a nonce
		// is set.
		if (oper.iv == null || mode == CipherMode.Chacha20)
			return null;
		try {
			// GCM and ChaCha20-Poly1305 have parameters of their own name; the other modes carry
			// the IV under the key algorithm.
			String alg = (mode == CipherMode.GCM || mode == CipherMode.Chacha20Poly1305) ? mode.getName() : type.getAlgName();
			// SunJCE is requested by name. A missing provider is a GeneralSecurityException and
			// becomes ProviderException.
			AlgorithmParameters params = AlgorithmParameters.getInstance(alg, "SunJCE");
			// GCMParameterSpec takes the tag length in bits, so a 16-byte tag becomes 128.
			params.init(mode == CipherMode.GCM ? new GCMParameterSpec(oper.tagLen * 8, oper.iv) : new IvParameterSpec(oper.iv));
			return params;
		} catch (GeneralSecurityException e) {
			throw new ProviderException("Could not encode parameters", e);
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// A KeyGenSpec wraps the real parameters together with key attributes for the unwrapped
		// key; it is unwrapped here and its inner spec is used from then on.
		if (params instanceof KeyGenSpec)
		{
			// Key attributes only make sense for a key that is created by unwrapping.
			if (opmode != Cipher.UNWRAP_MODE)
				throw new InvalidAlgorithmParameterException("KeyParameter is supported only in UNWRAP_MODE");
			unwrapKeyParameter = ((KeyGenSpec)params).getKeyParams();
			params = ((KeyGenSpec)params).getOriginal();
		}
		else
			unwrapKeyParameter = null;

		// Cleared before validation so that a failed init leaves the cipher unusable instead of
		// bound to the previous key.
		secretKey = null;
		init();
	     
		// This check runs after the state is cleared, so an invalid opmode also leaves the cipher
		// uninitialised. It throws an unchecked exception.
		if (!(opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE || opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE))
			throw new InvalidParameterException("Invalid mode");

		if (!(key instanceof UBSecretKey))
			throw new InvalidKeyException("Invalid key type");
		
		UBSecretKey k = (UBSecretKey)key;
		
		// Only keys of this cipher's type can drive it.
		if (k.object.getType() != type)
			throw new InvalidKeyException("Invalid key type");

		// WRAP counts as encryption and UNWRAP as decryption. The wrap flag only separates key
		// wrapping from data encryption.
		wrap = (opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE);
		encrypt = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
		
		paramSpec = params;
		
		// The mode and padding are taken from the state at init time; later setMode or setPadding
		// calls have no effect until the next init. The mode checks the parameters and generates
		// an IV for encryption when none is given.
		oper.reset();
		oper.keyObject = k.object;
		oper.encMode = encrypt;
		oper.mode = mode;
		oper.padding = padding;
		mode.setParams(oper, paramSpec);
		
		// Set last, so it is non-null only after setParams has accepted the parameters.
		this.secretKey = k;
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec paramSpec = null;

		Class<? extends AlgorithmParameterSpec> clazz = IvParameterSpec.class;
		// Which spec class is pulled from AlgorithmParameters depends on the mode, so setMode must
		// come before this init.
		if (this.mode == CipherMode.GCM)
			clazz = GCMParameterSpec.class;

		if (params != null)
		{
			try {
				// The spec is converted to the class the current mode expects. A mismatch is
				// reported as InvalidAlgorithmParameterException.
				paramSpec = params.getParameterSpec(clazz);
			} catch (InvalidParameterSpecException ipse) {
				throw new InvalidAlgorithmParameterException("Wrong parameter");
			}
		}
		engineInit(opmode, key, paramSpec, random);
	}
	
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try {
			// The cast selects the AlgorithmParameterSpec overload, because null would fit both
			// overloads.
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException iape) {
			// This overload may throw only InvalidKeyException, so a parameter error from the mode
			// is wrapped in it.
			throw new InvalidKeyException (iape);
		}
	}
	
	protected void engineUpdateAAD(byte [] input, int inputOffset, int inputLen) throws IllegalStateException, UnsupportedOperationException
	{
		if (aad == false)
			throw new IllegalStateException("Cipher does not accept AAD");
		
		// AAD calls build up one buffer that is sent in full with each request.
		oper.updateAuth(input, inputOffset, inputLen);
	}
		
	protected byte[] engineUpdate(byte [] input, int inputOffset, int inputLen)
	{
		// Output depends on the operation and may be shorter than the input, or empty.
		return oper.update(input, inputOffset, inputLen);
	}

	protected byte[] engineDoFinal(byte [] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,
			BadPaddingException
	{
		byte [] output = oper.finalEncDec(input, inputOffset, inputLen);
		// Clears the AAD so the next update starts a new operation with the same key and
		// parameters.
		init();
		return output;
	}
	
	protected int engineUpdate(byte [] input, int inputOffset, int inputLen, byte [] output,
			int outputOffset) throws ShortBufferException
	{
		// Empty input writes nothing and does not reach the operation.
		if (inputLen == 0)
			return 0;
		// The room is checked before the input is processed, so a retry with a larger buffer
		// continues the same operation.
		if (outputOffset + engineGetOutputSize(inputLen) > output.length)
			throw new ShortBufferException("Output buffer is too small");
		
		return oper.update(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int engineDoFinal(byte [] input, int inputOffset, int inputLen, byte [] output,
			int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException
	{
		// The operation writes at outputOffset and returns the number of bytes written.
		int outputLen = oper.finalEncDec(input, inputOffset, inputLen, output, outputOffset);
		// Clears the AAD so the next update starts a new operation with the same key and
		// parameters.
		init();
		return outputLen;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		// Nothing about the key is logged, only entry, failure and exit.
		Log log = Log.func("UBSecretKeyCipher.engineWrap").end();
		try {
			if (secretKey == null)
				throw new ProviderException("Not initialized");

			if (key == null)
				throw new ProviderException("key is null");
	
			// Keys held on the server are exported wrapped by the server itself, so their raw
			// value never reaches the client; any other key is wrapped as its encoded bytes.
			if (key instanceof UBSecretKey || key instanceof UBRSAPrivateKey)
			{
				// Only these two handle types are wrapped by the server. EC private keys are not
				// in this branch.
				KeyObject object = (key instanceof UBSecretKey) ? ((UBSecretKey)key).object : ((UBRSAPrivateKey)key).object;
				byte [] wrapped = oper.wrap(object);
				// Wrapping ends the operation like doFinal, so the AAD is cleared.
				init();
				return wrapped;
			}
	
			byte [] wrapped = oper.swWrap(key);
			init();
			return wrapped;
		} catch (Exception e) {
			log.failed(e);
			// A precise rethrow lets only the declared checked exceptions and unchecked ones
			// leave, so the throws clause still holds.
			throw e;
		} finally {
			log.leave();
		}
	}

	protected Key engineUnwrap(byte [] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		Log log = Log.func("UBSecretKeyCipher.engineUnwrap")
				.log("wrappedKey.length", wrappedKey.length)
				.log("wrappedKeyAlgorithm", wrappedKeyAlgorithm)
				.log("wrappedKeyType", wrappedKeyType)
				.end();
		try {
			if (secretKey == null)
				throw new ProviderException("Not initialized");
	
			ObjectType keyType;
		
			switch (wrappedKeyType) {
			case Cipher.SECRET_KEY:
				
				// Only "AES" and "HMAC" are accepted for secret keys. "HMAC" becomes a generic
				// secret.
				if (wrappedKeyAlgorithm.equalsIgnoreCase("AES"))
					keyType = ObjectType.AES;
				else if (wrappedKeyAlgorithm.equalsIgnoreCase("HMAC"))
					keyType = ObjectType.GenericSecret;
				else
					throw new InvalidKeyException ("Unsupported wrappedKeyAlgorithm " + wrappedKeyAlgorithm);
				
				// The new key is created on the same partition as the wrapping key and registered
				// there by unwrap.
				UBSecretKey res = new UBSecretKey ((SecretKeyObject) oper.unwrap(wrappedKey, null, keyType, this.unwrapKeyParameter));
				init();
				return res;
				
			case Cipher.PRIVATE_KEY:
				// A name other than RSA falls through to the EC check.
				if (wrappedKeyAlgorithm.equalsIgnoreCase("RSA"))
				{
					UBRSAPrivateKey res2 = new UBRSAPrivateKey ((RSAPrivateKeyObject) oper.unwrap(wrappedKey, null, ObjectType.RSAPrv, this.unwrapKeyParameter));
					init();
					return res2;
				}
			
				if (wrappedKeyAlgorithm.equalsIgnoreCase("EC"))
				{
					UBECPrivateKey res2 = new UBECPrivateKey ((ECPrivateKeyObject) oper.unwrap(wrappedKey, null, ObjectType.ECPrv, this.unwrapKeyParameter));
					init();
					return res2;
				}
				
				throw new InvalidKeyException ("Unsupported wrappedKeyAlgorithm " + wrappedKeyAlgorithm);
	
			default:
				// Public keys and unknown types cannot be unwrapped.
				throw new InvalidKeyException("Unsupported wrappedKeyType");
			}
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	/**
	 * AES runs in ECB until setMode chooses another mode.
	 */
	public static final class AES extends UBSecretKeyCipher {
		public AES() {
			super(ObjectType.AES, null);
		}
	}

	public static final class DES extends UBSecretKeyCipher {
		public DES() {
			super(ObjectType.DES, null);
		}
	}

	public static final class DES3 extends UBSecretKeyCipher {
		public DES3() {
			super(ObjectType.DES3, null);
		}
	}

	/**
	 * AES key wrap. PKCS5Padding turns it into the padded variant.
	 */
	public static final class AESWrap extends UBSecretKeyCipher {
		public AESWrap() {
			super(ObjectType.AES, CipherMode.AESKW);
		}
	}

	/**
	 * Plain ChaCha20 carries no tag and does not accept AAD.
	 */
	public static final class ChaCha20 extends UBSecretKeyCipher {
		public ChaCha20() {
			super(ObjectType.ChaCha20, CipherMode.Chacha20);
		}
	}

	public static final class ChaCha20Poly1305 extends UBSecretKeyCipher {
		public ChaCha20Poly1305() {
			super(ObjectType.ChaCha20, CipherMode.Chacha20Poly1305);
		}
	}
}
