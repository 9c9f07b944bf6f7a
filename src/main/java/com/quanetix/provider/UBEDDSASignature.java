/*
 * Implements EdDSA signing and verification for the JCA Signature API on one SignatureOper created
 * per instance from the shared Client. Signing requires a UBEDPrivateKey and hands its partition
 * object to the operation; verification accepts an X.509-encoded EdDSA public key and, outside
 * native mode, converts it to a platform key for software verification. Each init call resets the
 * operation before setting the new key, and the update methods feed the message into it until
 * engineSign or engineVerify finishes.
 */
package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.SignatureMode;
import com.quanetix.client.SignatureOper;
import com.quanetix.common.crypto.EDDSA;
import com.quanetix.common.crypto.SystemProvider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.X509EncodedKeySpec;

public class UBEDDSASignature extends SignatureSpi {
    private final EDDSA.Curve      curve;
    private final SignatureOper oper;

    UBEDDSASignature(EDDSA.Curve curve) {
        this.oper = Client.getInstance().newSignatureOperation();        
        this.curve = curve;
        this.oper.mode = SignatureMode.EDDSA;
    }
    
    @Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        PublicKey verifyKey = key;
        try {
            // The key is parsed only to reject anything that is not an EdDSA X.509 public key.
            // Software verification gets it as a platform key, which the platform's EdDSA accepts;
            // the native path keeps the caller's key object.
            EDDSA.Key.importPublicX509(key.getEncoded());
            if (!Client.isNative())
                verifyKey = SystemProvider.KeyFactory.getInstance("EdDSA").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid key type");
        }
        // Reset happens only after the key has passed the checks above, so a rejected key leaves
        // the operation as it was.
        this.oper.reset();
        this.oper.verifyKey = verifyKey;
        this.oper.swVerify = !Client.isNative();
    }

    @Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // Only keys produced by this provider qualify, because signing passes on their wrapped
        // partition object.
        if (!(key instanceof UBEDPrivateKey)) {
            throw new InvalidKeyException("Invalid key type");
        }
        this.oper.reset();
        this.oper.keyObject = ((UBEDPrivateKey)key).object;
    }
    
    @Override
	protected void engineUpdate(byte b) throws SignatureException {
        oper.update(b);
    }

    @Override
	protected void engineUpdate(byte[] in, int inOffset, int inLen) throws SignatureException {
        oper.update(in, inOffset, inLen);        
    }

    @Override
	protected byte[] engineSign() throws SignatureException {
        return oper.finalSign();
    }

    @Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // native mode: the buffered message is verified on the token
        return oper.swVerify ? oper.finalVerify(sigBytes) : oper.verify(oper.getBufferBytes(), sigBytes);
    }

    @Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // Both parameter methods throw UnsupportedOperationException rather than the declared
        // InvalidParameterException.
        throw new UnsupportedOperationException("setParameter() not supported");
    }

    @Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("getParameter() not supported");
    }
    
    /**
     * Public no-argument subclasses fix the curve for the package-private constructor: Eddsa
     * passes a null curve, Ed25519 and Ed448 pass their named curves.
     */
    public static final class Eddsa extends UBEDDSASignature {
        public Eddsa() {
            super(null);
        }
    }
    
    public static final class Ed25519 extends UBEDDSASignature {
        public Ed25519() {
            super(EDDSA.ED25519);
        }
    }
    
    public static final class Ed448 extends UBEDDSASignature {
        public Ed448() {
            super(EDDSA.ED448);
        }
    }
}
