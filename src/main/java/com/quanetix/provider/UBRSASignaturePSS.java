/*
 * Signs with RSA-PSS through the key service and verifies through the system provider's RSASSA-PSS
 * signature. Hash, MGF1 hash and salt length default to SHA-1, SHA-1 and 20, and
 * engineSetParameter replaces all three and keeps the spec. engineInitSign copies the current
 * values into the key-service operation, while engineInitVerify hands the spec to a new system
 * verifier. Update calls feed whichever side the last init chose, based only on whether
 * pubSignature is set.
 */
package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.HashType;
import com.quanetix.client.SignatureMode;
import com.quanetix.client.SignatureOper;
import com.quanetix.common.crypto.SystemProvider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class UBRSASignaturePSS extends SignatureSpi {

        /**
         * Non-null only after engineInitVerify; engineInitSign clears it, which sends later
         * updates to the signing operation.
         */
        private Signature pubSignature = null;
        private final SignatureOper oper = Client.getInstance().newSignatureOperation();
        /**
         * Null until engineSetParameter or engineInitVerify sets it; engineGetParameters needs it.
         */
        private PSSParameterSpec pss = null;

	/**
	 * These defaults match the SHA-1, MGF1-SHA-1, 20-byte-salt spec that engineInitVerify falls
	 * back to, so signer and verifier agree when no parameters are given.
	 */
	private int saltLen = 20;
	private HashType hash = HashType.SHA1;
	private HashType mgfHash = HashType.SHA1;
	
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

                if (publicKey instanceof RSAPublicKey == false)
                        throw new InvalidKeyException("Invalid key type");
                try {
                        // The system verifier gets its parameters before initVerify; any failure
                        // in creating or configuring it becomes InvalidKeyException.
                        pubSignature = SystemProvider.Signature.getInstance("RSASSA-PSS");
                        if(pss == null) {
                            pss = new PSSParameterSpec("SHA-1", "MGF1", null, 20, 1); 
                        }
                        pubSignature.setParameter(pss);
                } catch (Throwable e) {
                        throw new InvalidKeyException("engineInitVerify failed");
                }
                pubSignature.initVerify(publicKey);	
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {

                if (privateKey instanceof UBRSAPrivateKey == false)
                        throw new InvalidKeyException("Invalid key type");
                pubSignature = null;

                // reset discards data from an earlier signature, and all PSS settings are then
                // copied in, so parameters set before this call take effect.
                oper.reset();
                oper.keyObject = ((UBRSAPrivateKey)privateKey).object;
                oper.mode = SignatureMode.RSA_PSS;
                oper.hashType = hash;
                oper.mgfHashType = mgfHash;
                oper.pssSaltLen = saltLen;
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {

                if (pubSignature != null) {
                        pubSignature.update(b);
                        return;
                }

                byte[] in = new byte[] { b };
                engineUpdate(in, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] in, int inOfs, int inLen) throws SignatureException {

                if (pubSignature != null) {
                        pubSignature.update(in, inOfs, inLen);
                        return;
                }

		oper.update(in, inOfs, inLen);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {

                // The operation hashes the data and the key service signs the digest with the
                // hashes for digest and MGF1, together with the salt length.
                return oper.finalSign();
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

		return pubSignature.verify(sigBytes);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {

		throw new UnsupportedOperationException("setParameter() not supported");
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {

        if (params == null) {
            throw new InvalidAlgorithmParameterException("Parameters cannot be null");
        }
        if (!(params instanceof PSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException("parameters must be type PSSParameterSpec");
        }
        PSSParameterSpec pss = (PSSParameterSpec) params;
        if (!pss.getMGFAlgorithm().equalsIgnoreCase("MGF1")) {
            throw new InvalidAlgorithmParameterException("Only supports MGF1");
        }
        if (pss.getTrailerField() != 1) {
            throw new InvalidAlgorithmParameterException("Only supports TrailerFieldBC(1)");
        }
        saltLen = pss.getSaltLength();
		// The MGF1 hash follows the message hash unless MGF1 parameters are given: SHA-256 with
		// MGF1ParameterSpec.SHA512 and salt 32 yields hash SHA-256, mgfHash SHA-512 and saltLen
		// 32.
		mgfHash = hash = HashType.getFromName(pss.getDigestAlgorithm());
		AlgorithmParameterSpec mgfParams = pss.getMGFParameters();
		if(mgfParams != null) {
			mgfHash = HashType.getFromName(((MGF1ParameterSpec)mgfParams).getDigestAlgorithm());
        }
        // The stored spec is also what a later initVerify hands to the system verifier, so both
        // directions use the same parameters; an operation already initialised takes them now.
        this.pss = pss;
        oper.hashType = hash;
        oper.mgfHashType = mgfHash;
        oper.pssSaltLen = saltLen;
        if (pubSignature != null)
                pubSignature.setParameter(pss);
	}

	@Override
	protected Object engineGetParameter(String param)throws InvalidParameterException {

		throw new UnsupportedOperationException("getParameter() not supported");
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// Throws rather than reporting the defaults when neither engineSetParameter nor
		// engineInitVerify has stored a spec.
		if (pss == null) {
            throw new ProviderException("Missing required PSS parameters");
        }
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("RSASSA-PSS");
            ap.init(pss);
            return ap;
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
	}

}
