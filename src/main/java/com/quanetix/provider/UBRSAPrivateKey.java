package com.quanetix.provider;

import com.quanetix.client.RSAPrivateKeyObject;

import java.math.BigInteger;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateKey;

/**
 * Handle to an RSA private key held in a partition. The private exponent and any encoding are
 * never exposed, so getPrivateExponent, getFormat and getEncoded throw ProviderException.
 */
public final class UBRSAPrivateKey implements RSAPrivateKey {
    /**
     * The partition object. The signature and cipher classes in this package read it directly.
     */
    final RSAPrivateKeyObject object; // package private

    UBRSAPrivateKey(RSAPrivateKeyObject object) {
        this.object = object;
    }

    /**
     * Gives the same partition object to code outside the package.
     */
    public RSAPrivateKeyObject getObject() {
        return object;
    }

    @Override
    public BigInteger getModulus() {
        // The modulus is public, so callers can read it, for example to learn the key size.
        return object.getModulus();
    }

    @Override
    public BigInteger getPrivateExponent() {
        throw new ProviderException("Function not supported");
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        throw new ProviderException("Function not supported");
    }

    @Override
    public byte[] getEncoded() {
        throw new ProviderException("Function not supported");
    }
}
