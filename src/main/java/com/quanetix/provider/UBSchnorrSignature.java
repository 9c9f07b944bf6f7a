/*
 * Signature service built on one signature operation object, created per instance and fixed to
 * Schnorr mode. Init for signing binds a partition EC key handle, init for verifying binds an EC
 * public key; both reset the operation first, and the update calls feed that operation until sign
 * or verify finishes it.
 */
package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.Partition;
import com.quanetix.client.SignatureMode;
import com.quanetix.client.SignatureOper;
import com.quanetix.client.pkcs11.PKCS11Partition;
import com.quanetix.client.pkcs11.PKCS11SignatureOper;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPublicKey;

/**
 * Schnorr signature over an EC key. The message is signed as is, without a hash, by the key
 * service; verification runs in the token of the default partition in native mode.
 */
public class UBSchnorrSignature extends SignatureSpi
{
	private final SignatureOper oper = Client.getInstance().newSignatureOperation();

	public UBSchnorrSignature() {
		oper.mode = SignatureMode.Schnorr;
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if (!(key instanceof ECPublicKey)) throw new InvalidKeyException("Invalid key type");
		// Reset comes before binding the key so state from an earlier sign or verify on this
		// instance is not carried into this one.
		oper.reset();
		oper.verifyKey = key;
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if (!(key instanceof UBECPrivateKey)) throw new InvalidKeyException("Invalid key type");
		oper.reset();
		// Cleared explicitly along with the reset, so only keyObject marks this as a signing run.
		oper.verifyKey = null;
		oper.keyObject = ((UBECPrivateKey)key).object;
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		oper.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		oper.update(b,off,len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		return oper.finalSign();
	}

	@Override
	protected boolean engineVerify(byte[] signature) throws SignatureException
	{
		// No software verifier exists for Schnorr; the token verifies the collected message.
		if (oper instanceof PKCS11SignatureOper) {
			// verifyKey passed the ECPublicKey check in engineInitVerify, so this cast holds after
			// a verify init.
			return ((PKCS11SignatureOper)oper).verifySchnorr((PKCS11Partition)Partition.getDefault(), (ECPublicKey)oper.verifyKey, signature);
		}
		// Other operation types finish verification themselves.
		return oper.finalVerify(signature);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		// Neither parameter call has anything to offer; both throw an unchecked exception rather
		// than InvalidParameterException.
		throw new UnsupportedOperationException("setParameter() not supported");
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		throw new UnsupportedOperationException("getParameter() not supported");
	}
}
