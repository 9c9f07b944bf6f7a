/*
 * Declares the JNI entry points of the ekmpkcs11_jni library, which is loaded once when the class
 * initializes, with the outcome kept in loaded. The native methods mirror the PKCS#11 C functions.
 * Sessions travel as CK_SESSION_HANDLE, and objects and keys travel as int handles. Multi-part
 * operations follow the standard order of Init, then any number of Update calls, then Final, on
 * the same session. Each native call returns a raw long status, and getResult turns such a value
 * into an int once CKR_Exception.check has examined it.
 */
package com.evderex.cryptoki;

public class Native {
	
	/**
	 * Written only by the static initializer, after System.loadLibrary returns. Read it before any
	 * native call: calling a native method whose library never loaded throws UnsatisfiedLinkError.
	 */
	public static boolean loaded = false;
	
	static {
		// If the library fails to load, loaded stays false and the client falls back to KMIP.
		try {
			// The JVM maps the name to the platform file name, such as libekmpkcs11_jni.so on
			// Linux or ekmpkcs11_jni.dll on Windows, and searches java.library.path for it.
			System.loadLibrary("ekmpkcs11_jni");
			// Reached only when loading succeeded, because a failure jumps straight to the catch.
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
		}
	}

	// General Purpose Functions
	static native long C_GetExtReturnValue();
	static native long C_Initialize();
	static native long C_Finalize();
	static native long C_GetInfo(CK_INFO info);
	
	// Slot & Token Management Functions
	static native long C_GetSlotList(boolean tokenPresent, int[] slotList);
	static native long C_GetSlotInfo(int slotId, CK_SLOT_INFO slotInfo);
	static native long C_GetTokenInfo(int slotId, CK_TOKEN_INFO tokenInfo);
	static native long C_GetMechanismList(int slotId, int[] mechanismList);
	static native long C_GetMechanismInfo(int slotId, int mechType, CK_MECHANISM_INFO mechInfo);

	// Session Management Functions
	static native long C_OpenSession(int slotId, int flags);
	static native long C_CloseSession(CK_SESSION_HANDLE session, int flags);
	static native long C_CloseAllSessions(int slotId);
	static native long C_GetSessionInfo(CK_SESSION_HANDLE session, int flags, CK_SESSION_INFO sessionInfo);
	static native long C_Login(CK_SESSION_HANDLE session, int userType, int flags, char[] password);
	static native long C_Logout(CK_SESSION_HANDLE session, int flags);

	// Object Management Functions
	static native long C_CreateObject(CK_SESSION_HANDLE session, int flags, CK_ATTRIBUTE[] template);
	static native long C_DestroyObject(CK_SESSION_HANDLE session, int object, int flags);
	static native long C_GetAttributeValue(CK_SESSION_HANDLE session, int object, int flags, CK_ATTRIBUTE[] template);
	static native long C_SetAttributeValue(CK_SESSION_HANDLE session, int object, int flags, CK_ATTRIBUTE[] template);
	static native long C_FindObjectsInit(CK_SESSION_HANDLE session, int flags, CK_ATTRIBUTE[] template);
	/**
	 * Fills the caller's objects array with up to maxObjectCount handles. It must run between
	 * C_FindObjectsInit and C_FindObjectsFinal on the same session.
	 */
	static native long C_FindObjects(CK_SESSION_HANDLE session, int maxObjectCount, int[] objects);
	static native long C_FindObjectsFinal(CK_SESSION_HANDLE session, int flags);

	// Encryption Functions
	static native long C_EncryptInit(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechType, int object);
	/**
	 * Input buffers are passed as array, start offset and length. For example, bytes 16 to 47 of
	 * buf are data=buf, dataOffs=16, dataLen=32. Output arrays get only a start offset and no
	 * length argument.
	 */
	static native long C_Encrypt(CK_SESSION_HANDLE session, int flags, byte[] data, int dataOffs, int dataLen, byte[] encryptedData, int encryptedDataOffs);
	static native long C_EncryptUpdate(CK_SESSION_HANDLE session, int flags, byte[] part, int partOffs, int partLen, byte[] encryptedPart, int encryptedPartOffs);
	static native long C_EncryptFinal(CK_SESSION_HANDLE session, int flags, byte[] lastEncryptedPart, int lastEncryptedPartOffs);

	// Decryption Functions
	static native long C_DecryptInit(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechanism, int key);
	static native long C_Decrypt(CK_SESSION_HANDLE session, int flags, byte[] encrypted, int encryptedOffs, int encryptedLen, byte[] data, int dataOffs);
	static native long C_DecryptUpdate(CK_SESSION_HANDLE session, int flags, byte[] encryptedPart, int encryptedPartOffs, int encryptedPartLen, byte[] part, int partOffs);
	static native long C_DecryptFinal(CK_SESSION_HANDLE hSession, int flags, byte[] lastPart, int lastPartOffs);
	
	// Message Digesting Functions
	static native long C_DigestInit(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechType);
	static native long C_Digest(CK_SESSION_HANDLE session, int flags, byte[] data, int dataOffs, int dataLen, byte[] digest, int digestOffs);
	static native long C_DigestUpdate(CK_SESSION_HANDLE session, int flags, byte[] data, int dataOffs, int dataLen);
	static native long C_DigestKey(CK_SESSION_HANDLE session, int flags, int key);
	static native long C_DigestFinal(CK_SESSION_HANDLE session, int flags, byte[] hash, int hashOffs);

	// Signature Functions
	static native long C_SignInit(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechanism, int key);
	static native long C_Sign(CK_SESSION_HANDLE session, int flags, byte[] hash, int hashOffs, int hashLen, byte[] signature, int signatureOffs);
	static native long C_SignUpdate(CK_SESSION_HANDLE session, int flags, byte[] part, int partOffs, int partLen);
	static native long C_SignFinal(CK_SESSION_HANDLE session, int flags, byte[] signature, int signatureOffs);
	
	// Verification Functions
	static native long C_VerifyInit(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechanism, int object);
	/**
	 * Unlike the sign calls, verify takes a signature length, because here the signature is an
	 * input slice rather than an output buffer.
	 */
	static native long C_Verify(CK_SESSION_HANDLE session, int flags, byte[] hash, int hashOffs, int hashLen, byte[] signature, int signatureOffs, int signatureLen);
	static native long C_VerifyUpdate(CK_SESSION_HANDLE session, int flags, byte[] part, int partOffs, int partLen);
	static native long C_VerifyFinal(CK_SESSION_HANDLE session, int flags, byte[] signature, int signatureOffs, int signatureLen);
	
	// Key/Key Pair Management Functions
	static native long C_WrapKey(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechType, int wrappedKey, int key, byte[] keyWrapped, int keyWrappedOffs);
	static native long C_UnwrapKey(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechType, int unwrappedKey, byte[] keyWrapped, int keyWrappedOffs, int keyWrappedLen, CK_ATTRIBUTE[] template);
	static native long C_GenerateKey(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechType, CK_ATTRIBUTE[] template);
	static native long C_GenerateKeyPair(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechType, CK_ATTRIBUTE[] publicKeyAttrs, CK_ATTRIBUTE[] privateKeyAttrs);
	static native long C_DeriveKey(CK_SESSION_HANDLE session, int flags, CK_MECHANISM mechType, int baseKey, CK_ATTRIBUTE[] template);
	
	// Random Number Generation Functions
	static native long C_SeedRandom(CK_SESSION_HANDLE session, int flags, byte[] seed, int seedOffs, int seedLen);
	static native long C_GenerateRandom(CK_SESSION_HANDLE session, int flags, byte[] random, int randomOffs, int randomLen);
	
	// Self sign
	static native long DYC_SelfSignX509(CK_SESSION_HANDLE session, int flags, int object, int hashMech, char[] subject, byte[] serialNumber, int days, byte[] cert, int certOffs);

	/**
	 * Hands ret and the caller's function name to CKR_Exception.check before anything else, so a
	 * status it rejects surfaces as CKR_Exception instead of a value. The cast then keeps the low
	 * 32 bits, so 0x100000005L becomes 5.
	 */
	static int getResult(long ret, String function) throws CKR_Exception {
		CKR_Exception.check(ret, function);
		return (int) ret; // the low 32 bits carry the result
	}

}
