/*
 * A checked exception for failed library calls that carries a numeric error code, an optional
 * function name, and whatever error text Log reports when the exception is built. The static check
 * methods take a packed long result, pull the code from its upper 32 bits, and throw when that
 * code differs from CKR_OK. getMessage joins the hex code, the function name and a readable
 * description looked up in textErrors.
 */
package com.evderex.cryptoki;

import com.quanetix.common.Log;

import java.util.HashMap;

public class CKR_Exception extends Exception
{
public int errorCode;
public String functionName;
/**
 * Holds either an empty string or a newline followed by the Log errors. Each constructor sets it
 * through getErrorMessages.
 */
public String errorMessages = "";

public String getMessage()
{
	String e;
	// Constructors without a function name leave it null, so the message gets the shorter prefix.
	// For example, functionName "Sign" with code 255 gives "Library.Sign failed, errorCode=0xff".
	if (functionName == null)
		e = "Library errorCode=0x" + Integer.toHexString(errorCode);
	else
		e = "Library." + functionName + " failed, errorCode=0x" + Integer.toHexString(errorCode);
	// Log errors are appended only when the code has a description. A code missing from textErrors
	// returns just the prefix, without errorMessages.
	String t = textErrors.get(errorCode);
	if (t == null)
		return(e);
	return(e + ": " + t + errorMessages);
}

/**
 * Keeps src as the cause, while functionName stays null.
 */
CKR_Exception(int errorCode, Exception src)
{
	super(src);
	this.errorCode = errorCode;
	getErrorMessages();
}

CKR_Exception(int errorCode)
{
	this.errorCode = errorCode;
	getErrorMessages();
}

CKR_Exception(int errorCode, String functionName)
{
	this.errorCode = errorCode;
	this.functionName = functionName;
	getErrorMessages();
}

/**
 * Runs inside every constructor, so the Log errors are captured at the moment the failure is
 * wrapped.
 */
void getErrorMessages()
{
	String errs = Log.getErrors();

	if (errs.isEmpty())
	{
		errorMessages = "";
	}
	else
	{
		errorMessages = "\n" + errs;
	}
}

static void check(long rv) throws CKR_Exception
{
	// The error code sits in the upper 32 bits of rv, and the lower half is ignored here. For
	// example, rv 0x0000000500000000L gives code 5.
	int errorCode = (int)(rv >> 32);
	if (errorCode != CK.CKR_OK) throw new CKR_Exception(errorCode);
}

static void check(long rv, String function) throws CKR_Exception
{
	int errorCode = (int)(rv >> 32);
	if (errorCode != CK.CKR_OK) throw new CKR_Exception(errorCode, function);
}

/**
 * Several codes share one text: device removed, session closed and invalid session handle all map
 * to the same message.
 */
static final HashMap<Integer,String> textErrors = new HashMap<Integer,String>();
static
{
	textErrors.put(CK.CKR_HOST_MEMORY, "Computer has insufficient memory to perform the requested action");
	textErrors.put(CK.CKR_DEVICE_ERROR, "UKC error");
	textErrors.put(CK.CKR_DEVICE_MEMORY, "UKC has insufficient memory to perform the requested action");
	textErrors.put(CK.CKR_DEVICE_REMOVED, "UKC was not connected during the operation");
	textErrors.put(CK.CKR_PIN_INCORRECT, "Password is incorrect");
	textErrors.put(CK.CKR_PIN_INVALID, "Password must comply with the quality settings");
	textErrors.put(CK.CKR_PIN_LEN_RANGE, "Password is too short");
	textErrors.put(CK.CKR_PIN_EXPIRED, "Password has expired. Please change password");
	textErrors.put(CK.CKR_SESSION_CLOSED, "UKC was not connected during the operation");
	textErrors.put(CK.CKR_SESSION_HANDLE_INVALID, "UKC was not connected during the operation");
	textErrors.put(CK.CKR_TOKEN_NOT_PRESENT, "UKC connection failed during the operation");
	textErrors.put(CK.CKR_TEMPLATE_INCONSISTENT, "Settings are inconsistent");
	textErrors.put(CK.CKR_ARGUMENTS_BAD, "Function has inappropriate arguments");
	textErrors.put(CK.CKR_FUNCTION_FAILED, "Operation failed");
	textErrors.put(CK.CKR_FUNCTION_CANCELED, "Function cancelled");
    textErrors.put(CK.CKR_KEY_SIZE_RANGE, "UKC does not support this key size");
    textErrors.put(CK.CKR_MECHANISM_INVALID, "Cryptographic mechanism is invalid");
    textErrors.put(CK.CKR_MECHANISM_PARAM_INVALID, "Cryptographic mechanism parameter is invalid");
    textErrors.put(CK.CKR_KEY_TYPE_INCONSISTENT, "Cryptographic key type is inconsistent with mechanism");
    textErrors.put(CK.CKR_ATTRIBUTE_SENSITIVE, "Key is sensitive and cannot be revealed");
    textErrors.put(CK.CKR_ENCRYPTED_DATA_INVALID, "Encrypted data is invalid");
    textErrors.put(CK.CKR_ENCRYPTED_DATA_LEN_RANGE, "Encrypted data length is out of range");
    textErrors.put(CK.CKR_SIGNATURE_INVALID, "Signature is invalid");
    textErrors.put(CK.CKR_SIGNATURE_LEN_RANGE, "Signature length is out of range");
    textErrors.put(CK.CKR_SLOT_ID_INVALID, "Unknown partition");
    textErrors.put(CK.CKR_UNWRAPPING_KEY_SIZE_RANGE, "Unwrapping key size is out of range");
    textErrors.put(CK.CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT, "Unwrapping key type is inconsistent with mechanism");
    textErrors.put(CK.CKR_USER_ALREADY_LOGGED_IN, "User is already logged in");
    textErrors.put(CK.CKR_USER_NOT_LOGGED_IN, "User is not logged in");
    textErrors.put(CK.CKR_USER_TYPE_INVALID, "User type is invalid");
    textErrors.put(CK.CKR_WRAPPED_KEY_INVALID, "Wrapped key is invalid");
    textErrors.put(CK.CKR_WRAPPED_KEY_LEN_RANGE, "Wrapped key length is out of range");
    textErrors.put(CK.CKR_WRAPPING_KEY_SIZE_RANGE, "Wrapping key size is out of range");
    textErrors.put(CK.CKR_KEY_FUNCTION_NOT_PERMITTED, "Key function is not permitted");
    textErrors.put(CK.CKR_KEY_NOT_WRAPPABLE, "Key is not wrappable");
    textErrors.put(CK.CKR_KEY_UNEXTRACTABLE, "Key is unextractable");
    textErrors.put(CK.CKR_TEMPLATE_INCOMPLETE, "Function has inappropriate arguments");
}
}
