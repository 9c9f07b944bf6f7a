/*
 * Exposes a partition-held EC private key object through the standard ECPrivateKey interface,
 * answering only with the algorithm name and the curve parameters; the scalar, format and encoding
 * accessors each throw ProviderException.
 */
package com.quanetix.provider;

import com.quanetix.client.ECPrivateKeyObject;

import java.math.BigInteger;
import java.security.ProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public final class UBECPrivateKey implements ECPrivateKey {
    final ECPrivateKeyObject object; // package private
    
    UBECPrivateKey(ECPrivateKeyObject object) {
        this.object = object;
    }
        
    public ECPrivateKeyObject getObject() {
        return object;
    }
            
    @Override
    public BigInteger getS() {
        throw new ProviderException("Function not supported");
    }

    @Override
    public String getAlgorithm() {
        return "EC";
    }

    @Override
    public String getFormat() {
        throw new ProviderException("Function not supported");
    }

    @Override
    public byte[] getEncoded() {
        throw new ProviderException("Function not supported");
    }

    @Override
    public ECParameterSpec getParams() {
        // Parameters are read from the wrapped object's curve on each call rather than stored
        // here.
        return object.getCurve().spec;
    }

}
