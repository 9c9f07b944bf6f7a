/*
 * Wraps a partition-held EdDSA private key object as a JCA PrivateKey with no encoding: getFormat
 * returns null and getEncoded throws.
 */
package com.quanetix.provider;

import com.quanetix.client.EDPrivateKeyObject;
import com.quanetix.common.crypto.EDDSA;

import java.security.PrivateKey;
import java.security.ProviderException;

public class UBEDPrivateKey implements PrivateKey {
    final EDPrivateKeyObject object;
    
    UBEDPrivateKey(EDPrivateKeyObject object) {
        this.object = object;
    }
    
    public EDPrivateKeyObject getObject() {
        return object;
    }
    
    @Override
    public String getAlgorithm() {
        // Proprietary objects report the generic EdDSA name; others report the name of the curve
        // taken from their public key.
        if (object.isProprietary()) {
            return "EdDSA";
        } else {
            final EDDSA.Curve curve = object.getPublicKey().getCurve();
            return curve.name;
        }
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        throw new ProviderException("Function not supported");
    }
}
