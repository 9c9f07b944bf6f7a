package com.quanetix.provider;

import com.evderex.provider.KeyGenSpec;
import com.evderex.provider.KeyParameters;
import com.quanetix.common.Log;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.attribute.KeyWrappingSpec;
import com.quanetix.provider.kmip.attribute.MessageExt;
import com.quanetix.provider.kmip.object.PrivateKey;
import com.quanetix.provider.kmip.object.SymmetricKey;
import com.quanetix.provider.kmip.request.DecryptRequest;
import com.quanetix.provider.kmip.request.EncryptRequest;
import com.quanetix.provider.kmip.request.GetRequest;
import com.quanetix.provider.kmip.request.RegisterRequest;
import com.quanetix.provider.kmip.response.DecryptResponse;
import com.quanetix.provider.kmip.response.EncryptResponse;
import com.quanetix.provider.kmip.response.GetResponse;

import java.io.IOException;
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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class SecretKeyCipher extends CipherSpi
{
	private KeyParameters unwrapKeyParameter = null;
	private boolean aad = false;
	private int kmipAlg;
	private int kmipMode;
	private AlgorithmParameterSpec paramSpec;
	
	private boolean wrap = false;
	private boolean encrypt = false;
	private boolean padding = false;
	private byte[] auth = null;
	private byte[] corr = null;

	SecretKeyCipher(int kmipAlg) {
		this.kmipMode = 0;
		paramSpec = null;
		this.kmipAlg = kmipAlg;
	}

	private void init()
	{
		this.auth = null;
		this.corr = null;
	}
	
	private UBSecretKey secretKey = null;
	private CryptoParams kmipParams = new CryptoParams();
	private MessageExt kmipExt = null;

	/**
	 * For encryption without parameters a random IV of one block (16 bytes) is generated and
	 * stored in paramSpec, so engineGetIV can return it afterwards; decryption without an IV
	 * always fails.
	 */
	private void setKmipIV(SecureRandom sr) throws InvalidAlgorithmParameterException
	{	
		IvParameterSpec ivSpec;
		if (paramSpec == null && encrypt)
		{
			if (sr == null)
				throw new InvalidAlgorithmParameterException("Can't generate IV");
			int size = engineGetBlockSize();
			byte [] iv = new byte[size];
			sr.nextBytes(iv);
			ivSpec = new IvParameterSpec(iv);
			paramSpec = ivSpec;
		}

		if (paramSpec == null || !(paramSpec instanceof IvParameterSpec))
			throw new InvalidAlgorithmParameterException("IvParameterSpec required");
		
		ivSpec = (IvParameterSpec)paramSpec;

		kmipExt = new MessageExt();
		kmipExt.iv = ivSpec.getIV();		
	}

	private ArrayList getAuthParam()
	{
		if (aad == false)
			return null;
		if (auth == null)
			auth = new byte[0];
		ArrayList list = new ArrayList();
		list.add(auth);
		return list;
	}
	
	private int execEncDec (byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset, boolean finalInd) throws ShortBufferException
	{
		int outputLen = -1;  
		Log log = Log.func("SecretKeyCipher.execEncDec")
				.log("encrypt", encrypt)
				.log("doFinal", finalInd)
				.log("inOffset", inputOffset)
				.log("inLen", inputLen)
				.end();
		try {
			if (secretKey == null)
				throw new ProviderException("Not initialized");
			
			byte[] _output;
			
			if (encrypt)
			{
				EncryptRequest req = new EncryptRequest();
			
				req.corr = corr;
				if (inputLen > 0)
					req.data = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
				// A null correlation value marks the first request of a multi-part operation; the
				// server's reply sets corr, and later chunks carry it so the server continues the
				// same operation.
				req.initInd = (corr == null);
				req.finalInd = finalInd;
				req.uid = UBObject.uidToStr(secretKey.uid);
				req.params = kmipParams;
				req.ext = kmipExt;
				if (kmipExt != null)
				{
					// AAD is sent with every request, not only the first; getAuthParam returns
					// null when the mode takes no AAD, and an empty array in GCM when none was
					// supplied.
					req.ext.auth = getAuthParam();
					req.iv = kmipExt.iv;
				}
		
				EncryptResponse resp;
			
				try {
					resp = (EncryptResponse)secretKey.partition.transmit(req);
				} catch (IOException ioe) {
					throw new ProviderException(ioe);
				}
			
				corr = resp.corr;
				_output = resp.data;
			}
			else
			{
				DecryptRequest req = new DecryptRequest();
			
				req.corr = corr;
				if (inputLen > 0)
					req.data = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
				req.initInd = (corr == null);
				req.finalInd = finalInd;
				req.uid = UBObject.uidToStr(secretKey.uid);
				req.params = kmipParams;
				req.ext = kmipExt;
				if (kmipExt != null)
				{
					req.ext.auth = getAuthParam();
					req.iv = kmipExt.iv;
				}
		
				DecryptResponse resp;
			
				try {
					resp = (DecryptResponse)secretKey.partition.transmit(req);
				} catch (IOException ioe) {
					// Only the decrypt branch resets state on transport failure; the encrypt
					// branch keeps corr, so a later call would continue the previous correlation.
					init();
					throw new ProviderException(ioe);
				}
			
				corr = resp.corr;
				_output = resp.data;
			}
			
			// The size check runs only after the server has already processed the chunk, so on
			// failure the streaming state is cleared with init() and the operation cannot be
			// resumed with a larger buffer.
			if (_output.length > output.length - outputOffset)
			{
				init();
				throw new ShortBufferException();
			}

			System.arraycopy(_output, 0, output, outputOffset, _output.length);
		
			outputLen = _output.length;
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leavePrint().log("outLen", outputLen).end();
		}
		return outputLen;
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// Reset first so switching away from GCM stops AAD from being accepted.
		aad = false;
		
		mode = mode.toUpperCase();
		if (mode.equalsIgnoreCase("GCM"))
		{
			kmipMode = 9;
			aad = true;
		}
		else if (mode.equalsIgnoreCase("ECB"))
			kmipMode = 2;
		else if (mode.equalsIgnoreCase("CBC"))
			kmipMode = 1;
		else if (mode.equalsIgnoreCase("CTR"))
			kmipMode = 6;
		else if (mode.equalsIgnoreCase("OFB128"))
			kmipMode = 5;
		else if (mode.equalsIgnoreCase("CFB128"))
			kmipMode = 4;
		else
			throw new NoSuchAlgorithmException("Mode not supported: " + mode);
	}
	
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (padding.equalsIgnoreCase("NOPADDING"))
			this.padding = false;
		else if (padding.equalsIgnoreCase("PKCS5PADDING"))
		{
			// Padding is accepted only in CBC (kmip mode 1), so setMode must be called before
			// setPadding.
			if (kmipMode != 1)
				throw new NoSuchPaddingException("padding not supported");
			this.padding = true;
		}
		else
			throw new NoSuchPaddingException("padding not supported");
	}
	
	protected int engineGetBlockSize()
	{
		return 16;
	}
	
	protected int engineGetOutputSize(int inputLen)
	{
		// In GCM the tag adds to the ciphertext or is removed from it; for example a 128-bit tag
		// makes 100 input bytes 116 on encrypt and 84 on decrypt.
		if (kmipMode == 9)
		{
			int tlen = ((GCMParameterSpec)paramSpec).getTLen()/8;
			if (encrypt)
				return inputLen + tlen;
			else
				return inputLen - tlen;
		}
		else
			return inputLen;
	}

	protected byte[] engineGetIV()
	{
		if (paramSpec == null)
			return null;
		if (paramSpec instanceof IvParameterSpec)
		{
			IvParameterSpec iv = (IvParameterSpec)paramSpec;
			return iv.getIV();
		}
		return null;
	}
	
	protected AlgorithmParameters engineGetParameters()
	{
		if (paramSpec == null)
			return null;
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance("AES", "SunJCE");
			params.init(paramSpec);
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
	     
		if (!(opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE || opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE))
			throw new InvalidParameterException("Invalid mode");

		if (!(key instanceof UBSecretKey))
			throw new InvalidKeyException("Invalid key type");
		
		UBSecretKey k = (UBSecretKey)key;
		
		// Only AES keys (kmip algorithm 3) can drive this cipher.
		if (k.getKmipAlg() != 3)
			throw new InvalidKeyException("Invalid key type");

		wrap = (opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE);
		encrypt = (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE);
		
		paramSpec = params;
		
		// The mode and padding are taken from the state at init time; later setMode or setPadding
		// calls have no effect until the next init.
		kmipParams.mode = kmipMode;
		kmipParams.padding = (padding) ? 3 : 1;
		
		GCMParameterSpec gcm;

		// ECB (2) takes no IV, so kmipExt keeps its old value; it is not reset here.
		switch (kmipMode) {
		case 1:
		case 4:
		case 5:
			setKmipIV(random);
			if (kmipExt.iv.length != 16)
				throw new InvalidAlgorithmParameterException("Invalid IV length");
			break;
		case 6:
			setKmipIV(random);
			if (kmipExt.iv.length != 16)
				throw new InvalidAlgorithmParameterException("Invalid IV length");
			// CTR uses a 32-bit counter inside the 16-byte block.
			kmipParams.counterLength = 32;
			break;
		case 9:
			if (!(paramSpec instanceof GCMParameterSpec))
				throw new InvalidAlgorithmParameterException("GCMParameterSpec required");

			gcm = (GCMParameterSpec)paramSpec;

			kmipExt = new MessageExt();
			kmipExt.iv = gcm.getIV();
			
			int tlen = gcm.getTLen();
			// The tag length must be whole bytes from 1 to 16; for example 96 bits gives 12 bytes.
			if (tlen % 8 != 0)
				throw new InvalidAlgorithmParameterException("Invalid tag length");
			
			kmipParams.tagLength = tlen/8;
			
			if (kmipParams.tagLength < 1 || kmipParams.tagLength > 16)
				throw new InvalidAlgorithmParameterException("Invalid tag length");
			
			// Only 12-byte GCM nonces are accepted.
			if (kmipExt.iv.length != 12)
				throw new InvalidAlgorithmParameterException("Invalid IV length");
			break;
		} 
		
		this.secretKey = k;
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec paramSpec = null;

		Class<? extends AlgorithmParameterSpec> clazz = IvParameterSpec.class;
		// Which spec class is pulled from AlgorithmParameters depends on the mode, so setMode must
		// come before this init.
		if (this.kmipMode == 9)
			clazz = GCMParameterSpec.class;

		if (params != null)
		{
			try {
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
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new InvalidKeyException (iape);
		}
	}
	
	protected void engineUpdateAAD(byte [] input, int inputOffset, int inputLen) throws IllegalStateException, UnsupportedOperationException
	{
		if (aad == false)
			throw new IllegalStateException("Cipher does not accept AAD");
		
		// AAD calls build up one buffer that is sent in full with each request.
		if (auth == null)
			auth = Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen);
		else
		{
			int oldSize = auth.length;
			byte [] newBuffer = new byte[oldSize + inputLen];
			if (oldSize > 0)
				System.arraycopy(auth, 0, newBuffer, 0, oldSize);
			System.arraycopy(input, inputOffset, newBuffer, oldSize, inputLen);
			auth = newBuffer;
		}
	}
		
	protected byte[] engineUpdate(byte [] input, int inputOffset, int inputLen)
	{
		// The 32 extra bytes leave room for growth such as a GCM tag or a padding block; anything
		// larger ends in a ShortBufferException wrapped as ProviderException.
		byte [] output = new byte[inputLen + 32];
		int outputLen = 0;
		
		try {
			outputLen = engineUpdate(input, inputOffset, inputLen,
					output, 0 /* outputOffset */);
		} catch (ShortBufferException e)
		{
			throw new ProviderException(e);
		}

		return Arrays.copyOf(output, outputLen);
	}

	protected byte[] engineDoFinal(byte [] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,
			BadPaddingException
	{
		byte [] output = new byte[inputLen + 32];
		int outputLen = 0;
		
		try {
			outputLen = engineDoFinal(input, inputOffset, inputLen,
					output, 0 /* outputOffset */);
		} catch (ShortBufferException e)
		{
			throw new ProviderException(e);
		}

		return Arrays.copyOf(output, outputLen);
	}
	
	protected int engineUpdate(byte [] input, int inputOffset, int inputLen, byte [] output,
			int outputOffset) throws ShortBufferException
	{
		if (inputLen == 0)
			return 0;
		
		return execEncDec(input, inputOffset, inputLen, output, outputOffset, false);
	}

	protected int engineDoFinal(byte [] input, int inputOffset, int inputLen, byte [] output,
			int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException
	{
		// An empty final call in a mode with no padding or tag has nothing to flush, so no request
		// is sent; CBC with padding and GCM still go to the server, which may emit a padding block
		// or a tag.
		if (inputLen == 0)
		{
			switch (kmipMode)
			{
				case 1:
					if (!padding)
						return 0;
					break;
				case 2: // ECB
				case 4: // CFB128
				case 5: // OFB128
				case 6: // CTR
					return 0;
			}
		}

		int outputLen = execEncDec(input, inputOffset, inputLen, output, outputOffset, true);
		// Clears the correlation and AAD so the next update starts a new server operation with the
		// same key and parameters.
		init();
		return outputLen;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		Log log = Log.func("SecretKeyCipher.engineWrap").end();
		try {
			if (secretKey == null)
				throw new ProviderException("Not initialized");

			if (key == null)
				throw new ProviderException("key is null");
	
			// Wrapping is refused during a multi-part operation because it reuses the same
			// parameters and would mix with the open correlation.
			if (corr != null)
				throw new ProviderException("engineUpdate called");
	
			// Keys held on the server are exported wrapped by the server itself, so their raw
			// value never reaches the client; any other key is wrapped as its encoded bytes
			// through a single-shot encrypt.
			if (key instanceof UBSecretKey || key instanceof UBRSAPrivateKey)
			{
				UBObject ubObject = (UBObject)key;
				
				GetRequest req = new GetRequest();
				
				req.uid = UBObject.uidToStr(ubObject.uid);
				req.formatType = 1;  // Raw
	
				req.keyWrap = new KeyWrappingSpec();
				req.keyWrap.encKey.uid = UBObject.uidToStr(secretKey.uid);
				req.keyWrap.encKey.params = kmipParams;
				
				req.ext = kmipExt;
				if (kmipExt != null)
					req.ext.auth = getAuthParam();
					
				GetResponse resp;
				
				try {
					resp = (GetResponse)secretKey.partition.transmit(req);
				} catch (IOException e) {
					throw new ProviderException(e);
				}
				
				init();

				if (resp.object instanceof PrivateKey)
					return ((PrivateKey)resp.object).keyBlock.buf;
				else if (resp.object instanceof SymmetricKey)
					return ((SymmetricKey)resp.object).keyBlock.buf;
			
				throw new ProviderException("Invalid managed object returned");
			}
	
			byte [] encodedKey = key.getEncoded();
	
			try {
				return engineDoFinal(encodedKey, 0, encodedKey.length);
			} catch (BadPaddingException e) {
				throw new ProviderException(e);
			}
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	protected Key engineUnwrap(byte [] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		Log log = Log.func("SecretKeyCipher.engineUnwrap")
				.log("wrappedKey.length", wrappedKey.length)
				.log("wrappedKeyAlgorithm", wrappedKeyAlgorithm)
				.log("wrappedKeyType", wrappedKeyType)
				.end();
		try {
			if (secretKey == null)
				throw new ProviderException("Not initialized");
	
			if (corr != null)
				throw new ProviderException("engineUpdate called");
	
			int kmipAlg = 0;		 
			RegisterRequest registerRequest = new RegisterRequest();
			registerRequest.ext = kmipExt;
			if (kmipExt != null)
				registerRequest.ext.auth = getAuthParam();
		
			switch (wrappedKeyType) {
			case Cipher.SECRET_KEY:
				
				if (wrappedKeyAlgorithm.equalsIgnoreCase("AES"))
					kmipAlg = 3;
				else if (wrappedKeyAlgorithm.equalsIgnoreCase("HMAC"))
					kmipAlg = 9;
				else
					throw new InvalidKeyException ("Unsupported wrappedKeyAlgorithm " + wrappedKeyAlgorithm);
				
				// The new key is created on the same partition as the wrapping key and registered
				// there by unwrap.
				UBSecretKey res = new UBSecretKey (this.secretKey.partition, kmipAlg);
				
				try {
					res.unwrap (this.unwrapKeyParameter, registerRequest, this.secretKey.uid, this.kmipParams, wrappedKey);
				} catch (IOException e) {
					throw new ProviderException (e);
				}				
				return res;
				
			case Cipher.PRIVATE_KEY:
				if (wrappedKeyAlgorithm.equalsIgnoreCase("RSA"))
				{
					UBRSAPrivateKey res2 = new UBRSAPrivateKey (this.secretKey.partition);
					
					try {
						res2.unwrap (this.unwrapKeyParameter, registerRequest, this.secretKey.uid, kmipParams, wrappedKey);				 
					} catch (IOException | InvalidKeySpecException e) {
						throw new ProviderException (e);
					}
					return res2;
				}
			
				if (wrappedKeyAlgorithm.equalsIgnoreCase("EC"))
				{
					UBECPrivateKey res2 = new UBECPrivateKey (this.secretKey.partition);
					
					try {
						res2.unwrap (this.unwrapKeyParameter, registerRequest, this.secretKey.uid, kmipParams, wrappedKey);				 
					} catch (IOException | InvalidKeySpecException e) {
						throw new ProviderException (e);
					}
					return res2;
				}
				
				throw new InvalidKeyException ("Unsupported wrappedKeyAlgorithm " + wrappedKeyAlgorithm);
	
			default:
				throw new InvalidKeyException("Unsupported wrappedKeyType");
			}
		} catch (Exception e) {
			log.failed(e);
			throw e;
		} finally {
			log.leave();
		}
	}

	public static final class AES extends SecretKeyCipher {
		public AES() {
			super(3);
		}
	}
}
