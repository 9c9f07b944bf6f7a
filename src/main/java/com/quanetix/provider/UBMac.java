/*
 * Computes MACs through the client library's MAC operation, one operation per instance, set at
 * construction to HMAC with a hash type or to the GMAC or CMAC mode. engineInit checks the key and
 * parameters, sets the IV for GMAC, resets the operation and binds the key object. Updates and
 * doFinal pass straight to that operation. The nested classes each fix one algorithm for a JCA
 * name.
 */
package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.HashType;
import com.quanetix.client.KeyObject;
import com.quanetix.client.MacMode;
import com.quanetix.client.MacOper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

public class UBMac extends MacSpi {
	private final MacOper oper;

	UBMac(HashType hashType) {
		this.oper = Client.getInstance().newMacOperation();
		this.oper.mode = MacMode.HMAC;
		this.oper.hashType = hashType;
	}
	
	/**
	 * For non-HMAC modes the hash type stays null. The MAC length is whatever the operation
	 * reports for its mode.
	 */
	UBMac(MacMode macMode) {
		this.oper = Client.getInstance().newMacOperation();
		this.oper.mode = macMode;
		this.oper.hashType = null;
	}
	
	@Override
	protected int engineGetMacLength() {
		return oper.getMacLen();
	}

	@Override
	protected void engineInit( //
			Key key, //
			AlgorithmParameterSpec params //
	) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (key == null) {
			throw new InvalidKeyException("Invalid key");
		}

		// Only provider secret keys work, because the operation needs their partition object.
		if (!(key instanceof UBSecretKey)) {
			throw new InvalidKeyException("Invalid key type");
		}

		// GMAC requires an IvParameterSpec. Every other mode rejects any parameters at all.
		if (oper.mode == MacMode.GMAC) {
			// GMAC has no nonce of its own: one fixed nonce under a key would give its subkey away
			if (params == null) {
				throw new InvalidAlgorithmParameterException("IvParameterSpec required");
			} else {
				
				if (!(params instanceof IvParameterSpec)) {
					throw new InvalidAlgorithmParameterException("IvParameterSpec required");
				}
				
				oper.iv = ((IvParameterSpec) params).getIV();
			}
		} else {
			if (params != null) {
				throw new InvalidAlgorithmParameterException("Parameters not supported");
			}
		}

		KeyObject keyObject = ((UBSecretKey) key).object;
		// The partition object's type must be the one the MAC mode expects. For example, a key of
		// another type is refused for CMAC even if it is a UBSecretKey.
		if (keyObject.getType() != oper.mode.getKeyType()) {
			throw new InvalidKeyException("Invalid key type");
		}

		// The operation is reset before the new key is bound, so re-initialising an instance
		// starts from a reset state.
		oper.reset();
		oper.keyObject = keyObject;
	}

	@Override
	protected void engineUpdate(byte b) {
		oper.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int o, int l) {
		oper.update(b, o, l);
	}

	@Override
	protected byte[] engineDoFinal() {
		return oper.finalMac(null);
	}

	@Override
	protected void engineReset() {
		oper.reset();
	}

	/**
	 * The HMAC variants differ only in the hash type passed to the HMAC mode.
	 */
	public final static class HmacSHA1 extends UBMac {
		public HmacSHA1() {
			super(HashType.SHA1);
		}
	}

	public final static class HmacSHA256 extends UBMac {
		public HmacSHA256() {
			super(HashType.SHA256);
		}
	}

	public final static class HmacSHA384 extends UBMac {
		public HmacSHA384() {
			super(HashType.SHA384);
		}
	}

	public final static class HmacSHA512 extends UBMac {
		public HmacSHA512() {
			super(HashType.SHA512);
		}
	}
	
	public final static class GMAC extends UBMac {
		public GMAC() {
			super(MacMode.GMAC);
		}
	}

	public final static class CMAC extends UBMac {
		public CMAC() {
			super(MacMode.CMAC);
		}
	}

	public final static class HmacSHA3_256 extends UBMac {
		public HmacSHA3_256() {
			super(HashType.SHA3_256);
		}
	}

	public final static class HmacSHA3_384 extends UBMac {
		public HmacSHA3_384() {
			super(HashType.SHA3_384);
		}
	}

	public final static class HmacSHA3_512 extends UBMac {
		public HmacSHA3_512() {
			super(HashType.SHA3_512);
		}
	}

}
