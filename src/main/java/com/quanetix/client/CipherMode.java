/*
 * Describes each supported cipher mode as a fixed instance that carries its JCE name, its KMIP
 * algorithm, block-mode and padding codes, and PKCS#11 mechanism numbers for DES keys, for
 * triple-DES keys and for other key types, with and without padding. Callers look a mode up by
 * name through getByName and read the codes a request needs. Before an operation they call
 * setParams, which checks the AlgorithmParameterSpec and fills the IV, tag length, data length and
 * OAEP fields of the CipherOper. The IV-based helpers take the IV from the spec or, when
 * encrypting without one, generate a random IV, then check its length.
 */
package com.quanetix.client;

import com.evderex.provider.CCMParameterSpec;
import com.quanetix.common.crypto.CryptoRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public final class CipherMode {

	private final String name;
	private final boolean blockCipher;
	/**
	 * KMIP algorithm code, set only for the two ChaCha20 constants; every other constant leaves it
	 * null.
	 */
	private final Integer kmipAlg;
	private final Integer kmipBlockCipherMode;
	private final Integer kmipPadding;
	/**
	 * The first pair serves key types other than DES and DES3, and the next two pairs serve DES
	 * and DES3. A constant that defines no number for a combination holds -1 there, and
	 * getPkcs11Mech returns that -1 unchanged.
	 */
	private final int pkcs11Mech;
	private final int pkcs11PadMech;
	private final int pkcs11DesMech;
	private final int pkcs11DesPadMech;
	private final int pkcs113DesMech;
	private final int pkcs113DesPadMech;
	
	public String getName() {
		return name;
	}
	
	/**
	 * AESKW with padding reports 12 instead of its stored 13. Every other case returns the stored
	 * code, which is null for the RSA, SPE, FPE, OPE and ChaCha20 constants.
	 */
	public Integer getKmipBlockCipherMode(boolean padding) {
		if (this == AESKW && padding) {
			return 12;
		} else {
			return kmipBlockCipherMode; // may be null
		}
	}

	/**
	 * Unpadded CBC yields null and padded CBC yields its stored 3. Other modes return the stored
	 * value regardless of the flag: RSA_OAEP gives 2 and ECB gives null.
	 */
	public Integer getKmipPadding(boolean padding) {
		if (this == CBC && padding == false) {
			return null;
		} else {
			return kmipPadding;
		}
	}

	public Integer getKmipAlg() {
		return kmipAlg;
	}
	
	public boolean isBlockCipher() {
		return blockCipher;
	}
	
	private CipherMode(String name, boolean blockCipher, Integer kmipAlg, Integer kmipBlockCipherMode, Integer kmipPadding,
			int pkcs11Mech, int pkcs11PadMech, int pkcs11DesMech, int pkcs11DesPadMech, int pkcs113DesMech, int pkcs113DesPadMech) {
		this.name = name;
		this.blockCipher = blockCipher;
		this.kmipAlg = kmipAlg;
		this.kmipBlockCipherMode = kmipBlockCipherMode;
		this.kmipPadding = kmipPadding;
		this.pkcs11Mech = pkcs11Mech;
		this.pkcs11PadMech = pkcs11PadMech;
		this.pkcs11DesMech = pkcs11DesMech;
		this.pkcs11DesPadMech = pkcs11DesPadMech;
		this.pkcs113DesMech = pkcs113DesMech;
		this.pkcs113DesPadMech = pkcs113DesPadMech;
	}
	
	public boolean supportsWrap() {
		return true;
	}
	
	/**
	 * AESKW is the only mode reported as unusable for plain encryption.
	 */
	public boolean supportsEnc() {
		return this != AESKW;
	}
	
	/**
	 * Chooses a mechanism pair by key type, then one member of the pair by padding. CBC with a
	 * DES3 key and padding gives 310; ECB with padding and a key type other than DES or DES3 gives
	 * -1.
	 */
	public int getPkcs11Mech(ObjectType type, boolean padding) {
		if (type == ObjectType.DES) {
			return padding ? pkcs11DesPadMech : pkcs11DesMech;
		} else if (type == ObjectType.DES3) {
			return padding ? pkcs113DesPadMech : pkcs113DesMech;
		} else {
			return padding ? pkcs11PadMech : pkcs11Mech;
		}
	}
	
	/**
	 * setParams and the getters recognise modes by identity (==), so each constant must stay a
	 * single shared instance.
	 */
	public static CipherMode ECB = new CipherMode("ECB", true, null, 2, null,
			4225, -1, 
			289, -1, 306, -1);
	
	public static CipherMode OFB128 = new CipherMode("OFB128", true, null, 5, null,
			8452, -1, -1, -1, -1, -1);			
	/**
	 * The 64-bit variants define only DES and DES3 mechanisms, using the same number for both. The
	 * 128-bit variants define only the generic one. OFB variants share KMIP mode 5 and CFB
	 * variants share mode 4.
	 */
	public static CipherMode OFB64 = new CipherMode("OFB64", true, null, 5, null,
			-1, -1, 336, -1, 336, -1);
	
	public static CipherMode CFB128 = new CipherMode("CFB128", true, null, 4, null,
			8455, -1, -1, -1, -1, -1);
	public static CipherMode CFB64 = new CipherMode("CFB64", true, null, 4, null,
			-1, -1, 338, -1, 338, -1);

	public static CipherMode CBC = new CipherMode("CBC", true, null, 1, 3,
			4226, 4229, 
			290, 293, 
			307, 310);

	public static CipherMode GCM = new CipherMode("GCM", true, null, 9, null,
			4231, -1, -1, -1, -1, -1);

	public static CipherMode CTR = new CipherMode("CTR", true, null, 6, null,
			4230, -1, -1, -1, -1, -1);

	public static CipherMode CCM = new CipherMode("CCM", true, null, 8, null,
			4232, -1, -1, -1, -1, -1);

	public static CipherMode SIV = new CipherMode("AESSIV", true, null, -2147483647, null,
			-2147454716, -1, -1, -1, -1, -1);

	public static CipherMode XTS = new CipherMode("AESXTS", true, null, 11, null,
			-2147454715, -1, -1, -1, -1, -1);

	public static CipherMode RSA_RAW = new CipherMode("RSA_RAW", false, null, null, 1,
			3, -1, -1, -1, -1, -1);

	public static CipherMode RSA_PKCS1 = new CipherMode("RSA_PKCS1", false, null, null, 8,
			1, -1, -1, -1, -1, -1);

	public static CipherMode RSA_OAEP = new CipherMode("RSA_OAEP", false, null, null, 2,
			9, -1, -1, -1, -1, -1);

	public static CipherMode SPE = new CipherMode("SPE", false, null, null, null,
			-2147451370, -1, -1, -1, -1, -1);
	public static CipherMode FPE = new CipherMode("FPE", false, null, null, null,
			-2147451372, -1, -1, -1, -1, -1);
	public static CipherMode OPE = new CipherMode("OPE", false, null, null, null,
			-2147451371, -1, -1, -1, -1, -1);

	/**
	 * Registered under the name AESWrap, so getByName("AESWrap") finds it while getByName("AESKW")
	 * throws.
	 */
	public static CipherMode AESKW = new CipherMode("AESWrap", true, null, 13, null,
			8457, 8459, -1, -1, -1, -1);
	
	public static CipherMode Chacha20Poly1305 = new CipherMode("ChaCha20-Poly1305", true, 30, null, null,
			16417, -1, -1, -1, -1, -1);

	public static CipherMode Chacha20 = new CipherMode("ChaCha20", true, 28, null, null,
			4646, -1, -1, -1, -1, -1);
	
	/**
	 * Lookup table for getByName, searched in this order. SIV, XTS, RSA_RAW, RSA_PKCS1 and
	 * RSA_OAEP are not in it, so those constants are reached only by direct reference.
	 */
	private static CipherMode list[] = new CipherMode[] { 
		GCM,
		ECB,
		CBC,
		CTR,
		OFB128, CFB128, OFB64, CFB64,
		CCM,
		SPE, FPE, OPE,
		AESKW,
		Chacha20Poly1305,
		Chacha20,
	};
	
	/**
	 * Case-insensitive linear match on the name field, so "gcm" returns GCM. An unknown name or
	 * null (equalsIgnoreCase is false for null) ends in ProviderException, never a null result.
	 */
	public static CipherMode getByName(String name) {
		for (CipherMode mode : list) {
			if (mode.name.equalsIgnoreCase(name)) return mode;
		}
		throw new ProviderException("Block cipher mode not supported");
	}
	
	/**
	 * Clears any IV left from an earlier operation before dispatching by identity, so modes that
	 * set no IV (ECB, SIV, the RSA modes) leave oper.iv null. The helpers read oper.encMode,
	 * oper.padding and, for the block-size checks, oper.keyObject, so these must be set
	 * beforehand.
	 */
	public void setParams(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		oper.iv = null;
		if (this == GCM) {
			setParams_GCM(oper, spec);
		} else if (this == CCM) {
			setParams_CCM(oper, spec);
		} else if (this == ECB) {
			setParams_ECB(spec);
		} else if (this == CBC) {
			setParams_CBC(oper, spec);
		} else if (this == AESKW) {
			setParams_AESKW(oper, spec);
		} else if (this == CTR) {
			setParams_CTR(oper, spec);
		} else if (this == OFB128 || this == OFB64) {
			setParams_OFB(oper, spec);
		} else if (this == CFB128 || this == CFB64) {
			setParams_CFB(oper, spec);
		} else if (this == SIV) {
			setParams_SIV(spec);
		} else if (this == XTS) {
			setParams_XTS(oper, spec);
		} else if (this == RSA_RAW) {
			setParams_RSA_RAW(spec);
		} else if (this == RSA_PKCS1) {
			setParams_RSA_PKCS1(spec);
		} else if (this == RSA_OAEP) {
			setParams_RSA_OAEP(oper, spec);
		} else if (this == Chacha20) {
			setParams_ChaCha20(oper, spec);
		} else if (this == Chacha20Poly1305) {
			setParams_Chacha20Poly1305(oper, spec);
		} else {
			throw new ProviderException("Unsupported cipher mode");
		}
	}
	
	/**
	 * These helpers always throw; callers use them as statements and rely on the throw to stop the
	 * code that follows each call.
	 */
	private static void unsupportedParameter() throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("This cipher mode does not support additional parameter");
	}
	
	private static void unsupportedParameterType() throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("This parameter is not supported by the cipher");
	}
	
	private static void invalidIvSize() throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("Invalid IV size");
	}
	
	/**
	 * A null spec is accepted only when encrypting, leaving oper.iv null so the caller can
	 * generate one; decryption without a spec fails. The length of a supplied IV is checked by the
	 * caller.
	 */
	private static void checkIv(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (spec == null) {
			if (oper.encMode == false) {
				throw new InvalidAlgorithmParameterException("IV is missing");
			}
			return;
		}
		if ((spec instanceof IvParameterSpec) == false) unsupportedParameterType();
		oper.iv = ((IvParameterSpec)spec).getIV();
	}
	
	private static void setParams_ECB(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (spec != null) unsupportedParameter();
	}
	
	/**
	 * If the key type's getBlockSize returns 16, encryption without a spec draws 16 random bytes,
	 * while a supplied 8-byte IV fails with Invalid IV size.
	 */
	private static void setParams_CBC(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		checkIv(oper, spec);
		int blockSize = oper.keyObject.getType().getBlockSize();
		if (oper.iv == null) {
			oper.iv = CryptoRandom.generate(blockSize);
		}
		if (oper.iv.length != blockSize) invalidIvSize();
	}
	
	/**
	 * Without a spec a fixed default IV is used: 4 bytes for the padded variant and 8 otherwise. A
	 * supplied IV must have that same length. Unlike the other IV modes, a missing spec is
	 * accepted for decryption too.
	 */
	private static void setParams_AESKW(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (spec == null) {
			if (oper.padding) {
				oper.iv = new byte[] { (byte)0xA6, 0x59, 0x59, (byte)0xA6 };
			} else {
				oper.iv = new byte[] { (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6 };
			}
		} else {
			if ((spec instanceof IvParameterSpec) == false) unsupportedParameterType();
			oper.iv = ((IvParameterSpec)spec).getIV();
			int ivSize = oper.padding ? 4 : 8;
			if (oper.iv.length != ivSize) invalidIvSize();
		}
	}
	
	/**
	 * Same rule as CBC: the IV, given or generated, must equal the key type's block size.
	 */
	private static void setParams_OFB(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		checkIv(oper, spec);
		int blockSize = oper.keyObject.getType().getBlockSize();
		if (oper.iv == null) {
			oper.iv = CryptoRandom.generate(blockSize);
		}
		if (oper.iv.length != blockSize) invalidIvSize();
	}
	
	private static void setParams_CFB(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		checkIv(oper, spec);
		int blockSize = oper.keyObject.getType().getBlockSize();
		if (oper.iv == null) {
			oper.iv = CryptoRandom.generate(blockSize);
		}
		if (oper.iv.length != blockSize) invalidIvSize();
	}
	
	private static void setParams_SIV(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (spec != null) unsupportedParameter();
	}
	
	/**
	 * Uses a fixed 16-byte IV regardless of the key type's block size; CTR below follows the same
	 * rule.
	 */
	private static void setParams_XTS(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		checkIv(oper, spec);
		if (oper.iv == null) {
			oper.iv = CryptoRandom.generate(16);
		}
		if (oper.iv.length != 16) invalidIvSize();
	}
	
	private static void setParams_CTR(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		checkIv(oper, spec);
		if (oper.iv == null) {
			oper.iv = CryptoRandom.generate(16);
		}
		if (oper.iv.length != 16) invalidIvSize();
	}

	/**
	 * Accepts 8-, 12- or 16-byte IVs and generates 12 bytes when encrypting without one; a 24-byte
	 * IV is rejected.
	 */
	private static void setParams_ChaCha20(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		checkIv(oper, spec);
		if (oper.iv == null) {
			oper.iv = CryptoRandom.generate(12);
		}
		if (oper.iv.length != 8 && oper.iv.length != 12 && oper.iv.length != 16) invalidIvSize();
	}
	
	/**
	 * Same as ChaCha20, except that 16-byte IVs are rejected.
	 */
	private static void setParams_Chacha20Poly1305(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		checkIv(oper, spec);
		if (oper.iv == null) {
			oper.iv = CryptoRandom.generate(12);
		}
		if (oper.iv.length != 8 && oper.iv.length != 12) invalidIvSize();
	}
	
	/**
	 * tagLen is set to 12 bytes first, so encryption without a spec uses a random 12-byte IV and a
	 * 12-byte tag. With a GCMParameterSpec the IV must be 12 bytes, and the tag length in bits
	 * must be a multiple of 8 from 8 to 128. 128 bits becomes tagLen 16; 100 or 136 bits are
	 * rejected.
	 */
	private static void setParams_GCM(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		oper.tagLen = 12;
		if (spec == null) {
			if (oper.encMode == false) {
				throw new InvalidAlgorithmParameterException("GCM parameter is missing");
			}
			oper.iv = CryptoRandom.generate(12);
			return;
		}
		if ((spec instanceof GCMParameterSpec) == false) unsupportedParameterType();
		GCMParameterSpec gcm = (GCMParameterSpec)spec;
		oper.iv = gcm.getIV();
		if (oper.iv.length != 12) invalidIvSize();
		int tagBits = gcm.getTLen();
		if (tagBits < 8 || tagBits > 128 || tagBits % 8 != 0) {
			throw new InvalidAlgorithmParameterException("Unsupported tag length");
		}
		oper.tagLen = tagBits / 8;
	}
	
	/**
	 * A spec is mandatory even when encrypting: null fails the instanceof test and throws. This
	 * method copies the IV, tag size and data size from the spec without checking their lengths.
	 */
	private static void setParams_CCM(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if ((spec instanceof CCMParameterSpec) == false) unsupportedParameterType();
		CCMParameterSpec ccm = (CCMParameterSpec)spec;
		oper.iv = ccm.getIV();
		oper.tagLen = ccm.getTagSize();
		oper.dataLen = ccm.getDataSize();
	}

	private static void setParams_RSA_RAW(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (spec != null) unsupportedParameter();
	}

	private static void setParams_RSA_PKCS1(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (spec != null) unsupportedParameter();
	}

	/**
	 * Without a spec, hashType, mgfHashType and oaepLabel keep whatever values oper already holds.
	 * The MGF name is compared case-insensitively, so "mgf1" passes. The pSource name must be
	 * exactly PSpecified, and the MGF parameters must be an MGF1ParameterSpec, whose digest
	 * becomes mgfHashType.
	 */
	private static void setParams_RSA_OAEP(CipherOper oper, AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		if (spec == null) return;
		if ((spec instanceof OAEPParameterSpec) == false) unsupportedParameterType();
		OAEPParameterSpec oaep = (OAEPParameterSpec)spec;
		oper.hashType = HashType.getFromName(oaep.getDigestAlgorithm());
		String mgfAlgName = oaep.getMGFAlgorithm();
		if (! mgfAlgName.toUpperCase().equals("MGF1")) {
			throw new InvalidAlgorithmParameterException("Unsupported MGF algorithm: " + mgfAlgName);
		}
		AlgorithmParameterSpec mgfParam = oaep.getMGFParameters();
		if ((mgfParam instanceof MGF1ParameterSpec) == false) {
			throw new InvalidAlgorithmParameterException("Unsupported MGF hash");
		}
		String mgfHashName = ((MGF1ParameterSpec)mgfParam).getDigestAlgorithm();
		oper.mgfHashType = HashType.getFromName(mgfHashName);
		PSource pSource = oaep.getPSource();
		if (pSource.getAlgorithm().equals("PSpecified") == false) {
			throw new InvalidAlgorithmParameterException("Unsupported pSource " + pSource.getAlgorithm() + "; PSpecified only");
		}
		oper.oaepLabel = ((PSource.PSpecified)pSource).getValue();
	}

}
