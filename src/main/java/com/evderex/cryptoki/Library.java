/*
 * Static wrappers that turn each PKCS#11 call into a checked Java method. Templates and mechanisms
 * are converted to their native form right before the call that reads them, and each packed result
 * is unpacked and checked by Native.getResult. Calls on one session keep the standard PKCS#11
 * order: an Init call (EncryptInit, SignInit, FindObjectsInit and the like) must come before the
 * operation calls that use it. C_GetAttributeValue and C_GenerateKeyPair are the only methods that
 * make more than one native call with the same inputs, apart from the output-buffer helper.
 */
package com.evderex.cryptoki;

import java.util.Arrays;

/**
 * PKCS#11 calls over Native. Each native call returns the status and a 32-bit result packed in a
 * long; getResult throws CKR_Exception on a nonzero status. Session calls pass flags 0. Output
 * buffers are filled with the PKCS#11 two-call pattern: a call with a null buffer returns the
 * length, a second call fills the buffer and returns the length produced.
 */
public class Library implements CK {

	/**
	 * One native call with the given output buffer, or with null to ask for the length; it returns
	 * the packed status and length.
	 */
	private interface OutputCall {
		long call(byte[] out);
	}

	/** The two-call pattern above for one output buffer; name is the call's name in errors. */
	private static byte[] output(String name, OutputCall call) throws CKR_Exception {
		// The lambda runs twice with the same input data; under PKCS#11 a length query does not
		// end a single-part operation, so the second call still finds it active and produces the
		// output.
		int len = Native.getResult(call.call(null), name);
		byte[] out = new byte[len];
		len = Native.getResult(call.call(out), name);
		// The produced length can be shorter than the first answer, so the buffer is trimmed: if
		// the query says 256 and the fill call returns 250, 250 bytes are returned.
		return Arrays.copyOf(out, len);
	}

	public static void C_Initialize() throws CKR_Exception {
		Native.getResult(Native.C_Initialize(), "C_Initialize");
	}

	public static int[] C_GetSlotList(boolean tokenPresent) throws CKR_Exception {
		// The same two-call pattern as output, but for an int array of slot ids: the null array
		// only asks for the count.
		int count = Native.getResult(Native.C_GetSlotList(tokenPresent, null), "C_GetSlotList");
		int[] slots = new int[count];
		count = Native.getResult(Native.C_GetSlotList(tokenPresent, slots), "C_GetSlotList");
		// The second count may be lower than the first, for example if a token was removed between
		// the calls.
		return Arrays.copyOf(slots, count);
	}

	public static CK_TOKEN_INFO C_GetTokenInfo(int slotId) throws CKR_Exception {
		CK_TOKEN_INFO info = new CK_TOKEN_INFO();
		// The native side fills label and flags of the object passed in; the Java object is
		// returned after a zero status.
		Native.getResult(Native.C_GetTokenInfo(slotId, info), "C_GetTokenInfo");
		return info;
	}

	public static CK_SESSION_HANDLE C_OpenSession(int slotId, int flags) throws CKR_Exception {
		// The packed result is the new session's handle, wrapped for the session calls below.
		return new CK_SESSION_HANDLE(Native.getResult(Native.C_OpenSession(slotId, flags), "C_OpenSession"));
	}

	public static void C_CloseSession(CK_SESSION_HANDLE session) throws CKR_Exception {
		Native.getResult(Native.C_CloseSession(session, 0), "C_CloseSession");
	}

	public static void C_Login(CK_SESSION_HANDLE session, int userType, char[] pin) throws CKR_Exception {
		Native.getResult(Native.C_Login(session, userType, 0, pin), "C_Login");
	}

	public static int C_CreateObject(CK_SESSION_HANDLE session, CK_ATTRIBUTE[] template) throws CKR_Exception {
		// The template has to be in native form before any native call reads it; every
		// template-taking method here converts it first.
		CK_ATTRIBUTE.toNative(template);
		return Native.getResult(Native.C_CreateObject(session, 0, template), "C_CreateObject");
	}

	public static void C_DestroyObject(CK_SESSION_HANDLE session, int object) throws CKR_Exception {
		Native.getResult(Native.C_DestroyObject(session, object, 0), "C_DestroyObject");
	}

	/**
	 * Two phases: variable-length attributes first get their sizes (bufValue null), then buffers of
	 * those sizes; the second call fills the values, which fromNative turns into pValue.
	 */
	public static void C_GetAttributeValue(CK_SESSION_HANDLE session, int object, CK_ATTRIBUTE[] template) throws CKR_Exception {
		// When every attribute already has a known size, one call is enough and the size phase is
		// skipped.
		if (!CK_ATTRIBUTE.allKnownSizes(template)) {
			CK_ATTRIBUTE.toNativeGetSize(template);
			Native.getResult(Native.C_GetAttributeValue(session, object, 0, template), "C_GetAttributeValue");
			// Allocates buffers of the sizes the first call reported, so the second call below can
			// fill them.
			CK_ATTRIBUTE.toNativeGetValue(template);
		}
		Native.getResult(Native.C_GetAttributeValue(session, object, 0, template), "C_GetAttributeValue");
		// Without fromNative the values would stay in the native buffers and pValue would not be
		// set.
		CK_ATTRIBUTE.fromNative(template);
	}

	public static void C_SetAttributeValue(CK_SESSION_HANDLE session, int object, CK_ATTRIBUTE[] template) throws CKR_Exception {
		CK_ATTRIBUTE.toNative(template);
		Native.getResult(Native.C_SetAttributeValue(session, object, 0, template), "C_SetAttributeValue");
	}

	public static void C_FindObjectsInit(CK_SESSION_HANDLE session, CK_ATTRIBUTE[] template) throws CKR_Exception {
		CK_ATTRIBUTE.toNative(template);
		Native.getResult(Native.C_FindObjectsInit(session, 0, template), "C_FindObjectsInit");
	}

	public static int[] C_FindObjects(CK_SESSION_HANDLE session, int maxObjectCount) throws CKR_Exception {
		// The caller chooses the buffer size; a maxObjectCount of 0 gives an empty array.
		int[] objects = new int[maxObjectCount];
		int count = Native.getResult(Native.C_FindObjects(session, maxObjectCount, objects), "C_FindObjects");
		// The returned count is at most maxObjectCount: with 1024 slots and 3 matches, an array of
		// 3 handles comes back.
		return Arrays.copyOf(objects, count);
	}

	public static void C_FindObjectsFinal(CK_SESSION_HANDLE session) throws CKR_Exception {
		Native.getResult(Native.C_FindObjectsFinal(session, 0), "C_FindObjectsFinal");
	}

	public static void C_EncryptInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int key) throws CKR_Exception {
		// The mechanism and its parameter object are converted before the Init call that reads
		// them; each Init, wrap, unwrap, generate and derive method does the same.
		mechanism.toNative();
		Native.getResult(Native.C_EncryptInit(session, 0, mechanism, key), "C_EncryptInit");
	}

	public static byte[] C_Encrypt(CK_SESSION_HANDLE session, byte[] data) throws CKR_Exception {
		return output("C_Encrypt", out -> Native.C_Encrypt(session, 0, data, 0, data.length, out, 0));
	}

	public static byte[] C_EncryptUpdate(CK_SESSION_HANDLE session, byte[] part) throws CKR_Exception {
		return output("C_EncryptUpdate", out -> Native.C_EncryptUpdate(session, 0, part, 0, part.length, out, 0));
	}

	public static byte[] C_EncryptFinal(CK_SESSION_HANDLE session) throws CKR_Exception {
		return output("C_EncryptFinal", out -> Native.C_EncryptFinal(session, 0, out, 0));
	}

	public static void C_DecryptInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int key) throws CKR_Exception {
		mechanism.toNative();
		Native.getResult(Native.C_DecryptInit(session, 0, mechanism, key), "C_DecryptInit");
	}

	public static byte[] C_Decrypt(CK_SESSION_HANDLE session, byte[] encrypted) throws CKR_Exception {
		return output("C_Decrypt", out -> Native.C_Decrypt(session, 0, encrypted, 0, encrypted.length, out, 0));
	}

	public static byte[] C_DecryptUpdate(CK_SESSION_HANDLE session, byte[] encryptedPart) throws CKR_Exception {
		return output("C_DecryptUpdate", out -> Native.C_DecryptUpdate(session, 0, encryptedPart, 0, encryptedPart.length, out, 0));
	}

	public static byte[] C_DecryptFinal(CK_SESSION_HANDLE session) throws CKR_Exception {
		return output("C_DecryptFinal", out -> Native.C_DecryptFinal(session, 0, out, 0));
	}

	public static void C_SignInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int key) throws CKR_Exception {
		mechanism.toNative();
		Native.getResult(Native.C_SignInit(session, 0, mechanism, key), "C_SignInit");
	}

	public static byte[] C_Sign(CK_SESSION_HANDLE session, byte[] data) throws CKR_Exception {
		return output("C_Sign", out -> Native.C_Sign(session, 0, data, 0, data.length, out, 0));
	}

	public static void C_SignUpdate(CK_SESSION_HANDLE session, byte[] part) throws CKR_Exception {
		// SignUpdate produces no output, so it skips the two-call pattern; the signature comes
		// from C_SignFinal.
		Native.getResult(Native.C_SignUpdate(session, 0, part, 0, part.length), "C_SignUpdate");
	}

	public static byte[] C_SignFinal(CK_SESSION_HANDLE session) throws CKR_Exception {
		return output("C_SignFinal", out -> Native.C_SignFinal(session, 0, out, 0));
	}

	public static void C_VerifyInit(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int key) throws CKR_Exception {
		mechanism.toNative();
		Native.getResult(Native.C_VerifyInit(session, 0, mechanism, key), "C_VerifyInit");
	}

	/** A signature that does not verify throws CKR_Exception with CKR_SIGNATURE_INVALID. */
	public static void C_Verify(CK_SESSION_HANDLE session, byte[] data, byte[] signature) throws CKR_Exception {
		Native.getResult(Native.C_Verify(session, 0, data, 0, data.length, signature, 0, signature.length), "C_Verify");
	}

	public static byte[] C_WrapKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int wrappingKey, int key) throws CKR_Exception {
		mechanism.toNative();
		// The mechanism is converted only once, though output calls the wrap twice: once for the
		// length, once for the bytes.
		return output("C_WrapKey", out -> Native.C_WrapKey(session, 0, mechanism, wrappingKey, key, out, 0));
	}

	public static int C_UnwrapKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int unwrappingKey, byte[] wrappedKey, CK_ATTRIBUTE[] template) throws CKR_Exception {
		mechanism.toNative();
		CK_ATTRIBUTE.toNative(template);
		// The packed result is the handle of the new unwrapped key.
		return Native.getResult(Native.C_UnwrapKey(session, 0, mechanism, unwrappingKey, wrappedKey, 0, wrappedKey.length, template), "C_UnwrapKey");
	}

	public static int C_GenerateKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) throws CKR_Exception {
		mechanism.toNative();
		CK_ATTRIBUTE.toNative(template);
		// Returns the handle of the generated secret key.
		return Native.getResult(Native.C_GenerateKey(session, 0, mechanism, template), "C_GenerateKey");
	}

	/**
	 * Returns {public key handle, private key handle}: the call itself returns the public handle,
	 * C_GetExtReturnValue the private one.
	 */
	public static int[] C_GenerateKeyPair(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate) throws CKR_Exception {
		mechanism.toNative();
		CK_ATTRIBUTE.toNative(publicKeyTemplate);
		CK_ATTRIBUTE.toNative(privateKeyTemplate);
		// The pair call's own result carries only the public key handle.
		int publicKey = Native.getResult(Native.C_GenerateKeyPair(session, 0, mechanism, publicKeyTemplate, privateKeyTemplate), "C_GenerateKeyPair");
		// Called right after the pair call, with no other native call in between, to fetch the
		// private key handle; its status is checked like any other result.
		int privateKey = Native.getResult(Native.C_GetExtReturnValue(), "C_GetExtReturnValue");
		return new int[] { publicKey, privateKey };
	}

	public static int C_DeriveKey(CK_SESSION_HANDLE session, CK_MECHANISM mechanism, int baseKey, CK_ATTRIBUTE[] template) throws CKR_Exception {
		mechanism.toNative();
		CK_ATTRIBUTE.toNative(template);
		// Returns the handle of the derived key, made with the template's attributes.
		return Native.getResult(Native.C_DeriveKey(session, 0, mechanism, baseKey, template), "C_DeriveKey");
	}

	public static void C_SeedRandom(CK_SESSION_HANDLE session, byte[] seed) throws CKR_Exception {
		// The whole seed array is passed, from offset 0.
		Native.getResult(Native.C_SeedRandom(session, 0, seed, 0, seed.length), "C_SeedRandom");
	}

	/** Fills the whole buffer. */
	public static void C_GenerateRandom(CK_SESSION_HANDLE session, byte[] random) throws CKR_Exception {
		Native.getResult(Native.C_GenerateRandom(session, 0, random, 0, random.length), "C_GenerateRandom");
	}

	/**
	 * Returns a DER X.509 certificate for the key, self-signed with hashMech; a null serial number
	 * leaves the choice to the library.
	 */
	public static byte[] DYC_SelfSignX509(CK_SESSION_HANDLE session, int key, int hashMech, char[] subject, byte[] serialNumber, int days) throws CKR_Exception {
		// The certificate goes through the two-call pattern: the first call gives its DER length,
		// the second writes the bytes.
		return output("DYC_SelfSignX509", out -> Native.DYC_SelfSignX509(session, 0, key, hashMech, subject, serialNumber, days, out, 0));
	}
}
