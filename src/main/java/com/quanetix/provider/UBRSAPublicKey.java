package com.quanetix.provider;

import com.quanetix.client.RSAPublicKeyObject;
import com.quanetix.common.crypto.RSA;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA public key held in a partition. Its values are public, so it is encoded as X.509
 * SubjectPublicKeyInfo like a software key.
 */
public final class UBRSAPublicKey implements RSAPublicKey {
    /**
     * The partition object that supplies the modulus and public exponent.
     */
    final RSAPublicKeyObject object; // package private

    UBRSAPublicKey(RSAPublicKeyObject object) {
        this.object = object;
    }

    @Override
    public BigInteger getModulus() {
        return object.getModulus();
    }

    @Override
    public BigInteger getPublicExponent() {
        return object.getPublicExponent();
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        // Each call rebuilds a software key to obtain the encoding, so equal values always give
        // equal bytes.
        return RSA.newPublicKey(getModulus(), getPublicExponent()).getEncoded();
    }
}
