package com.evderex.advapi;

import com.quanetix.client.Client;
import com.quanetix.client.DeriveMode;
import com.quanetix.client.DeriveOper;
import com.quanetix.client.ECPRFKey;
import com.quanetix.client.LocateParams;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.kmip.KMIPDeriveOper;
import com.quanetix.client.pkcs11.PKCS11DeriveOper;
import com.quanetix.client.pkcs11.PKCS11SecretKey;
import com.quanetix.client.pkcs11.PKCS11Session;
import com.quanetix.common.Converter;
import com.quanetix.common.crypto.AES;
import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.provider.KeyParameters;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

/**
 * Key for static data encryption.
 */
public final class SDEKey {
	/** One-way (PRF) purpose */
	public static final int PURPOSE_ONE_WAY = 0;
	/** Type preserving purpose */
	public static final int PURPOSE_SP_ENC = -1;
	/** Order preserving purpose */
	public static final int PURPOSE_OP_ENC = -2;
	/** E-Mail address purpose */
	public static final int PURPOSE_EMAIL_ENC = -3;
	/** Credit card purpose */
	public static final int PURPOSE_CREDIT_CARD_ENC = -4;
	/** US Phone number purpose */
	public static final int PURPOSE_US_PHONE_ENC = -5;
	/** SSN purpose */
	public static final int PURPOSE_SSN_ENC = -6;
	/** Generic string purpose */
	public static final int PURPOSE_STRING_ENC = -7;

	/**
	 * Sixteen bytes is the AES block size; it sets the tweak length written by encrypt and the
	 * header length decrypt expects.
	 */
	private static final int AES_BLOCK_LEN = 16;

	/**
	 * Set to null by destroy, after which any method that reads it throws NullPointerException.
	 */
	ECPRFKey prfKey = null;
	/**
	 * Acquired lazily by the first native-mode derivation and shared by every later call on this
	 * key. It is released by destroy, or else in finalize.
	 */
	PKCS11Session pkcs11Session = null;

	/**
	 * Instances are made only by generate and find, so the wrapped key is never null when an
	 * instance is first handed out.
	 */
	private SDEKey(ECPRFKey prfKey)
	{
		this.prfKey = prfKey;
	}

	/** Destroy key */
	public void destroy()
	{
		// Safe to call twice: the second call sees null and deletes nothing.
		if (prfKey != null) {
			prfKey.delete();
		}
		prfKey = null;
		releaseSession();
	}

	/** Releases the shared PKCS#11 session, if one was acquired */
	private void releaseSession()
	{
		if (pkcs11Session != null) {
			pkcs11Session.release();
		}
		pkcs11Session = null;
	}

	/**
	 * Generates an SDE key
	 * @param partition partition to generate key in
	 * @param name name of the generated key or <code>null</code>
	 * @return SDE key or <code>null</code>
	 */
	public static SDEKey generate(Partition partition, String name)
	{
		// Any ECPRF key the partition returns is wrapped; if the partition returns null, so does
		// this method.
		ECPRFKey key = partition.generateEcprfKey(name, null);
		if (key == null) {
			return null;
		}
		return new SDEKey(key);
	}

	/**
	 * Releases the shared PKCS#11 session when the object is collected, if destroy has not
	 * released it already.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		releaseSession();
	}

	/**
	 * Both lookups return null for a null partition or when no ECPRF object matches, so callers
	 * get null rather than an exception for "not found".
	 */
	private static SDEKey find(Partition partition, long uid)
	{
		if (partition == null) {
			return null;
		}
		ECPRFKey key = (ECPRFKey) partition.locateObject(new LocateParams(ObjectType.ECPrf, uid));
		if (key == null) {
			return null;
		}
		return new SDEKey(key);
	}

	private static SDEKey find(Partition partition, String name)
	{
		if (partition == null) {
			return null;
		}
		ECPRFKey key = (ECPRFKey) partition.locateObject(new LocateParams(ObjectType.ECPrf, name));
		if (key == null) {
			return null;
		}
		return new SDEKey(key);
	}

	/**
	 * Finds a key by name (in default partition)
	 * @param name name/label of the key
	 * @return SDE key object
	 */
	public static SDEKey findKey(String name)
	{
		return find(Partition.getDefault(), name);
	}

	/**
	 * Finds a key by name
	 * @param slotName partition name
	 * @param name name/label of the key
	 * @return SDE key object
	 */
	public static SDEKey findKey(String slotName, String name)
	{
		// A null partition name gives null, not the default partition.
		if (slotName == null) {
			return null;
		}
		return find(Partition.get(slotName), name);
	}

	/**
	 * Returns key UID
	 * @return UID of the key
	 */
	public long getUID()
	{
		return prfKey.getUid();
	}

	/**
	 * Returns the key replaced by this key
	 * @return the replaced key or <code>null</code>
	 */
	public SDEKey getPreviousKey()
	{
		// The previous key is searched only in this key's own partition; a UID of 0 means no
		// replaced key (a locate by UID 0 would match any ECPRF key).
		long replacedUID = prfKey.getReplacedUid();
		if (replacedUID == 0) return null;
		return find(prfKey.getPartition(), replacedUID);
	}

	/**
	 * Finds a key by its UID (in default partition)
	 * @param uid UID of the key
	 * @return SDE key object
	 */
	public static SDEKey findKey(long uid)
	{
		return find(Partition.getDefault(), uid);
	}

	/**
	 * Finds a key by its UID
	 * @param slotName partition name (<code>null</code> returns <code>null</code>)
	 * @param uid UID of the key
	 * @return SDE key object
	 */
	public static SDEKey findKey(String slotName, long uid)
	{
		// A null partition name gives null, not the default partition.
		if (slotName == null) {
			return null;
		}
		return find(Partition.get(slotName), uid);
	}

	/**
	 * Accepts null so the finally blocks can call it even when derivation threw before a session
	 * key existed.
	 */
	private static void destroySessionKey(SDESessionKey sessionKey)
	{
		if (sessionKey != null) {
			sessionKey.destroy();
		}
	}

	/**
	 * Encrypt provided data
	 * @param aad additional data to be included in the integrity check
	 * @param in data to be encrypted
	 * @return encrypted data
	 * @throws SecurityException error encrypting data
	 */
	public byte[] encrypt(byte[] aad, byte[] in) throws SecurityException
	{
		// Each call gets a fresh random 16-byte tweak, so the derived GCM key and IV differ per
		// message even for the same key and input.
		SDESessionKey sessionKey = null;
		try {
			byte[] tweak = CryptoRandom.generate(AES_BLOCK_LEN);
			sessionKey = generateSessionKey(PURPOSE_ONE_WAY, tweak);
			byte[] keyValue = sessionKey.getKeyMaterial();

			// blocks encrypted with the session key to derive the GCM key and IV
			byte[] blocks = new byte[48];
			// The 48 bytes are three AES blocks. Encrypting them with the session key gives 48
			// bytes: the first 32 become the GCM key and the last 16 the IV. decrypt repeats this
			// exactly, so any change here must be made in both places or old data will not
			// decrypt.
			blocks[15] = 0;
			blocks[31] = 1;
			blocks[47] = 2;

			byte[] e = new AES(keyValue).encrypt(blocks);
			byte[] KValue = Arrays.copyOfRange(e, 0, 32);
			byte[] IV = Arrays.copyOfRange(e, 32, 48);

			// The same aad must be passed to decrypt, or tag verification fails.
			byte[] enc = AES.GCM.encrypt(KValue, IV, aad, 12, in);
			// Output layout is an 8-byte big-endian key UID, then the 16-byte tweak, then the GCM
			// output. For example, a GCM output of 30 bytes gives 8 + 16 + 30 = 54 bytes.
			byte[] out = new byte[8 + tweak.length + enc.length];
			Converter.setBE8(out, 0, getUID());
			System.arraycopy(tweak, 0, out, 8, tweak.length);
			System.arraycopy(enc, 0, out, 8 + tweak.length, enc.length);
			return out;
		} finally {
			// The session key is destroyed on both success and exception paths.
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt provided data
	 * @param aad additional data to be included in the integrity check
	 * @param in data to be decrypted
	 * @return decrypted data
	 * @throws SecurityException error decrypting data
	 */
	public byte[] decrypt(byte[] aad, byte[] in) throws SecurityException
	{
		SDESessionKey sessionKey = null;
		SDEKey key = null;
		try {
			// Anything shorter than the 24-byte header (UID plus tweak) is rejected before
			// parsing. A 24-byte input leaves an empty GCM part, which is passed on as is.
			if (in.length < (8 + AES_BLOCK_LEN)) {
				throw new SecurityException("Invalid encrypted data length");
			}
			// Header fields are read at the same offsets encrypt writes them: UID at 0, tweak at 8
			// to 24, and GCM data from 24.
			long uid = Converter.getBE8(in, 0);
			byte[] tweak = Arrays.copyOfRange(in, 8, 8 + AES_BLOCK_LEN);
			byte[] enc = Arrays.copyOfRange(in, 8 + AES_BLOCK_LEN, in.length);

			key = find(prfKey.getPartition(), uid);
			// The session key is derived from the key that encrypted the data (this one when that
			// key is not found) and the stored tweak.
			sessionKey = (key == null ? this : key).generateSessionKey(PURPOSE_ONE_WAY, tweak);
			byte[] keyValue = sessionKey.getKeyMaterial();

			// blocks encrypted with the session key to derive the GCM key and IV
			byte[] blocks = new byte[48];
			// Must match the block layout in encrypt byte for byte, so the same GCM key and IV are
			// rebuilt from the same tweak.
			blocks[15] = 0;
			blocks[31] = 1;
			blocks[47] = 2;

			byte[] e = new AES(keyValue).encrypt(blocks);
			byte[] KValue = Arrays.copyOfRange(e, 0, 32);
			byte[] IV = Arrays.copyOfRange(e, 32, 48);

			return AES.GCM.decrypt(KValue, IV, aad, 12, enc);
		} catch (AEADBadTagException e) {
			throw new SecurityException(e);
		} finally {
			destroySessionKey(sessionKey);
			// In native mode the key found by UID acquired a session of its own for the derivation.
			if (key != null) {
				key.releaseSession();
			}
		}
	}

	/**
	 * Derives a 32-byte session key from the ECPRF key, the purpose and the tweak. The same
	 * purpose and tweak must be used to decrypt, so the PURPOSE_ values must not change for stored
	 * data.
	 */
	private SDESessionKey generateSessionKey(int purpose, byte[] tweak) throws SecurityException
	{
		DeriveOper oper = null;
		// Native mode derives through PKCS#11 on the shared session; otherwise a KMIP derive
		// operation is used.
		boolean isPkcs11 = Client.isNative();

		if (isPkcs11) {
			// Locking on this instance makes sure concurrent callers acquire only one session. The
			// session object itself is then used outside the lock.
			synchronized (this) {
				if (pkcs11Session == null) {
					pkcs11Session = (PKCS11Session) prfKey.getPartition().acquireSession();
				}
			}
			oper = new PKCS11DeriveOper(pkcs11Session);
		} else {
			oper = new KMIPDeriveOper();
		}
		oper.mode = DeriveMode.ECPRF;
		oper.prfPurpose = purpose;
		oper.prfTweak = tweak;
		// 32 bytes of derived material. encrypt and decrypt use this as an AES key.
		oper.resultLen = 32;
		oper.keyObject = prfKey;
		if (isPkcs11) {
			KeyParameters kp = new KeyParameters();
			// Not a token object, so the derived key lives only in the session. Not sensitive, so
			// its value can be read back through getKeyMaterial.
			kp.setToken(false);
			kp.setSensitive(false);
			// One-way derivation yields a generic secret; every other purpose yields an AES key
			// object.
			ObjectType objectType = (purpose == PURPOSE_ONE_WAY) ? ObjectType.GenericSecret : ObjectType.AES;
			PKCS11SecretKey derivedKey = (PKCS11SecretKey) oper.deriveKey(objectType, null, kp);
			return new SDESessionKey(this, purpose, derivedKey);
		}

		// On the KMIP path the raw derived bytes are returned and held by the session key
		// directly.
		byte[] keyValue = oper.derive();
		return new SDESessionKey(this, purpose, keyValue);
	}

	/**
	 * Generate session key
	 * @param purpose instance purpose (see PURPOSE_XXX)
	 * @param tweak tweak data
	 * @return session key
	 * @throws SecurityException error deriving session key
	 */
	public SDESessionKey generateSessionKey(int purpose, String tweak) throws SecurityException
	{
		// The string tweak is converted to bytes by SDEUtils.generateTweak. An encoding failure
		// there is reported as SecurityException.
		try {
			return generateSessionKey(purpose, SDEUtils.generateTweak(tweak));
		} catch (UnsupportedEncodingException e) {
			throw new SecurityException(e);
		}
	}

	/**
	 * Generates pseudo-random function value
	 * @param tweak tweak data
	 * @param data data to generate random value from
	 * @return random-looking data
	 * @throws SecurityException error generating PRF
	 */
	public byte[] encryptPRF(String tweak, byte[] data) throws SecurityException
	{
		// Uses the one-way purpose, so the result is a PRF value and has no matching decrypt
		// method.
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_ONE_WAY, tweak);
			return sessionKey.encryptPRF(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt data such that the ciphertext would have the same Java type as the plaintext, such that it could be stored in the same database field/table.
	 * Supports byte[], String, numbers, boolean types, Date/Time/TimeStamp and CLOB/BLOB
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted byte[]
	 * @throws SecurityException error encrypting data
	 * @throws IllegalArgumentException invalid data
	 */
	public byte[] encryptTypePreserving(String tweak, byte[] data) throws SecurityException, IllegalArgumentException
	{
		// Every wrapper below follows the same pattern: derive a session key for one purpose and
		// tweak, make one call, and destroy the key in finally. Decryption needs the same purpose
		// and tweak that encryption used.
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(byte[])
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext byte[]
	 * @throws SecurityException error decrypting data
	 * @throws IllegalArgumentException invalid data
	 */
	public byte[] decryptTypePreserving(String tweak, byte[] encData) throws SecurityException,
		IllegalArgumentException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt string
	 * @param tweak Security tweak data
	 * @param data plaintext string
	 * @return encrypted/encoded string resembling the data
	 * @throws SecurityException error encrypting data
	 */
	public String encryptTypePreserving(String tweak, String data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			// Strings use PURPOSE_STRING_ENC, not PURPOSE_SP_ENC, so a string cannot be decrypted
			// by the byte[] overload or the other way round.
			sessionKey = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sessionKey.encryptTypePreserving(data, true);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt string
	 * @param tweak Security tweak data
	 * @param encData encrypted/encoded string
	 * @return plaintext string
	 * @throws SecurityException error decrypting data
	 */
	public String decryptTypePreserving(String tweak, String encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData, true);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric string such that the ciphertext preserves the order of plaintext values.
	 * @param tweak Security tweak data
	 * @param data numeric plaintext string
	 * @param size numeric size
	 * @return encrypted/encoded string
	 * @throws SecurityException error encrypting data
	 */
	public String encryptOrderPreserving(String tweak, String data, int size) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		// The order-preserving methods derive keys under PURPOSE_OP_ENC. A value encrypted this
		// way cannot be read by the type-preserving methods.
		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.encryptOrderPreserving(data, size);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt numeric string
	 * @param tweak Security tweak data
	 * @param encDataStr encrypted/encoded string
	 * @return plaintext string
	 * @throws SecurityException error decrypting data
	 */
	public String decryptOrderPreserving(String tweak, String encDataStr) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.decryptOrderPreserving(encDataStr);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric (long) such that the ciphertext has the same type as the plaintext
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public long encryptTypePreserving(String tweak, long data) throws SecurityException
	{
		SDESessionKey sessionKey = null;
		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(String,long)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext long
	 * @throws SecurityException error decrypting data
	 */
	public long decryptTypePreserving(String tweak, long encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric (int) such that the ciphertext has the same type as the plaintext
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public int encryptTypePreserving(String tweak, int data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(String,int)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext int
	 * @throws SecurityException error decrypting data
	 */
	public int decryptTypePreserving(String tweak, int encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric (int) such that the ciphertext preserves the order of plaintext values.
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public long encryptOrderPreserving(String tweak, int data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			// The result is a long for an int input; decryptOrderPreserving(String,long) reverses
			// it.
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.encryptOrderPreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptOrderPreserving(String,int)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext int
	 * @throws SecurityException error decrypting data
	 */
	public int decryptOrderPreserving(String tweak, long encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.decryptOrderPreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric (short) such that the ciphertext has the same type as the plaintext
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public short encryptTypePreserving(String tweak, short data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(String,short)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext short
	 * @throws SecurityException error decrypting data
	 */
	public short decryptTypePreserving(String tweak, short encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric (short) such that the ciphertext preserves the order of plaintext values.
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public long encryptOrderPreserving(String tweak, short data) throws SecurityException
	{
		// The short is widened to int, so the ciphertext is the same as for that int. Decrypt it
		// with decryptOrderPreserving(String,long) and narrow the result.
		return encryptOrderPreserving(tweak, (int) data);
	}

	/**
	 * Encrypt float such that the ciphertext has the same type as the plaintext
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public float encryptTypePreserving(String tweak, float data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(float)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext float
	 * @throws SecurityException error decrypting data
	 */
	public float decryptTypePreserving(String tweak, float encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric (double) such that the ciphertext has the same type as the plaintext
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public double encryptTypePreserving(String tweak, double data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(double)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext double
	 * @throws SecurityException error decrypting data
	 */
	public double decryptTypePreserving(String tweak, double encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt date such that the ciphertext has the same type as the plaintext.
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted date
	 * @throws SecurityException error encrypting data
	 */
	public Date encryptTypePreserving(String tweak, Date data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(Date)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext date
	 * @throws SecurityException error decrypting data
	 */
	public Date decryptTypePreserving(String tweak, Date encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt time such that the ciphertext has the same type as the plaintext.
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted time
	 * @throws SecurityException error encrypting data
	 */
	public Time encryptTypePreserving(String tweak, Time data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(Time)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext time
	 * @throws SecurityException error decrypting data
	 */
	public Time decryptTypePreserving(String tweak, Time encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt timestamp such that the ciphertext has the same type as the plaintext.
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted timestamp
	 * @throws SecurityException error encrypting data
	 */
	public Timestamp encryptTypePreserving(String tweak, Timestamp data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(Timestamp)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext timestamp
	 * @throws SecurityException error decrypting data
	 */
	public Timestamp decryptTypePreserving(String tweak, Timestamp encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt timestamp such that the ciphertext preserves the order of the plaintext.
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted/encoded string
	 * @throws SecurityException error encrypting data
	 */
	public String encryptOrderPreserving(String tweak, Timestamp data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			// The ciphertext is a String; decryptOrderPreservingTS reads it back as a Timestamp.
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.encryptOrderPreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptOrderPreserving(Timestamp)
	 * @param tweak Security tweak data
	 * @param encDataStr data to be decrypted
	 * @return plaintext timestamp
	 * @throws SecurityException error decrypting data
	 */
	public Timestamp decryptOrderPreservingTS(String tweak, String encDataStr) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_OP_ENC, tweak);
			return sessionKey.decryptOrderPreservingTS(encDataStr);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt boolean value
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return true or false based on encrypted data
	 * @throws SecurityException error encrypting data
	 */
	public boolean encryptTypePreserving(String tweak, boolean data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(boolean)
	 * @param tweak Security tweak data
	 * @param encData Data to be decrypted
	 * @return plaintext boolean
	 * @throws SecurityException error decrypting data
	 */
	public boolean decryptTypePreserving(String tweak, boolean encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt BLOB
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted BLOB
	 * @throws SecurityException error encrypting data
	 */
	public Blob encryptTypePreserving(String tweak, Blob data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(Blob)
	 * @param tweak Security tweak data
	 * @param encData data to be decrypted
	 * @return plaintext BLOB
	 * @throws SecurityException error decrypting data
	 */
	public Blob decryptTypePreserving(String tweak, Blob encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt CLOB
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted CLOB
	 * @throws SecurityException error encrypting data
	 */
	public Clob encryptTypePreserving(String tweak, Clob data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(Clob)
	 * @param tweak Security tweak data
	 * @param encData data to be decrypted
	 * @return plaintext CLOB
	 * @throws SecurityException error decrypting data
	 */
	public Clob decryptTypePreserving(String tweak, Clob encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_STRING_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt numeric (BigDecimal) such that the ciphertext has the same type as the plaintext
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted value
	 * @throws SecurityException error encrypting data
	 */
	public BigDecimal encryptTypePreserving(String tweak, BigDecimal data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.encryptTypePreserving(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypt data encrypted with encryptTypePreserving(BigDecimal)
	 * @param tweak Security tweak data
	 * @param encData data to be decrypted
	 * @return plaintext BigDecimal
	 * @throws SecurityException error decrypting data
	 */
	public BigDecimal decryptTypePreserving(String tweak, BigDecimal encData) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SP_ENC, tweak);
			return sessionKey.decryptTypePreserving(encData);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypt e-mail address
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @param maxSize maximal size
	 * @return encrypted email
	 * @throws SecurityException error encrypting data
	 */
	public String encryptEMailAddress(String tweak, String data, int maxSize) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			// Uses the e-mail purpose, so only decryptEMailAddress with the same tweak can reverse
			// it.
			sessionKey = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return sessionKey.encryptEMailAddress(data, maxSize);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypts string encrypted with encryptEMailAddress()
	 * @param tweak Security tweak data
	 * @param data Data to be decrypted
	 * @return decrypted string
	 * @throws SecurityException error decrypting data
	 */
	public String decryptEMailAddress(String tweak, String data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_EMAIL_ENC, tweak);
			return sessionKey.decryptEMailAddress(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypts credit card number
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @return encrypted string
	 * @throws SecurityException error encrypting data
	 */
	public String encryptCreditCard(String tweak, String data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			// Both credit card overloads share one purpose. The format argument, where given, must
			// match on decrypt.
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.encryptCreditCard(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypts credit card number in the given format
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @param format digit format in the plaintext
	 * @return encrypted string
	 * @throws SecurityException error encrypting data
	 */
	public String encryptCreditCard(String tweak, String data, String format) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.encryptCreditCard(data, format);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypts string encrypted with encryptCreditCard()
	 * @param tweak Security tweak data
	 * @param data Data to be decrypted
	 * @return decrypted string
	 */
	public String decryptCreditCard(String tweak, String data) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.decryptCreditCard(data);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypts string encrypted with encryptCreditCard(String,String,String)
	 * @param tweak Security tweak data
	 * @param data Data to be decrypted
	 * @param format digit format in the plaintext
	 * @return decrypted string
	 */
	public String decryptCreditCard(String tweak, String data, String format) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_CREDIT_CARD_ENC, tweak);
			return sessionKey.decryptCreditCard(data, format);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypts US phone number
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @param format digit format in the plaintext
	 * @return encrypted string
	 * @throws SecurityException error encrypting data
	 */
	public String encryptUSPhone(String tweak, String data, String format) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			// The same tweak and format must be given to decryptUSPhone.
			sessionKey = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			return sessionKey.encryptUSPhone(data, format);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypts string encrypted with encryptUSPhone(String,String,String)
	 * @param tweak Security tweak data
	 * @param data Data to be decrypted
	 * @param format digit format in the plaintext
	 * @return decrypted string
	 */
	public String decryptUSPhone(String tweak, String data, String format) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_US_PHONE_ENC, tweak);
			return sessionKey.decryptUSPhone(data, format);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Encrypts SSN
	 * @param tweak Security tweak data
	 * @param data Data to be encrypted
	 * @param format digit format in the plaintext
	 * @return encrypted string
	 * @throws SecurityException error encrypting data
	 */
	public String encryptSSN(String tweak, String data, String format) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			// The same tweak and format must be given to decryptSSN.
			sessionKey = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			return sessionKey.encryptSSN(data, format);
		} finally {
			destroySessionKey(sessionKey);
		}
	}

	/**
	 * Decrypts string encrypted with encryptSSN(String,String,String)
	 * @param tweak Security tweak data
	 * @param data Data to be decrypted
	 * @param format digit format in the plaintext
	 * @return decrypted string
	 */
	public String decryptSSN(String tweak, String data, String format) throws SecurityException
	{
		SDESessionKey sessionKey = null;

		try {
			sessionKey = generateSessionKey(PURPOSE_SSN_ENC, tweak);
			return sessionKey.decryptSSN(data, format);
		} finally {
			destroySessionKey(sessionKey);
		}
	}
}
