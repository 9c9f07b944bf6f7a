/*
 * Turns key specs into keys bound to one partition. Public keys are parsed into UBXDHPublicKey
 * objects in software. Private keys are parsed from PKCS#8 and imported into the partition through
 * a session that is acquired and released on each call. Translation returns keys of this provider
 * unchanged and routes other keys through the same two spec paths by re-encoding them.
 */
package com.quanetix.provider;

import com.quanetix.client.Partition;
import com.quanetix.client.Session;
import com.quanetix.common.crypto.XDH;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Imports XDH private keys (PKCS#8) into the partition and reads public keys (X.509) as
 * UBXDHPublicKey.
 */
public class UBXDHKeyFactory extends KeyFactorySpi {
    private final Partition partition;

    public UBXDHKeyFactory(Partition partition) {
        this.partition = partition;
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof X509EncodedKeySpec)) {
            throw new InvalidKeySpecException("X509EncodedKeySpec required");
        }
        // Keys made here carry the factory's partition.
        return new UBXDHPublicKey(partition, XDH.Key.importPublicX509(((X509EncodedKeySpec)keySpec).getEncoded()));
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // A KeyFactorySpec carries partition key parameters and wraps the real key spec.
        KeyParameters keyParameter = null;
        if (keySpec instanceof KeyFactorySpec) {
            keyParameter = ((KeyFactorySpec)keySpec).getKeyParams();
            // The wrapper is removed before the PKCS#8 check, so a KeyFactorySpec around a
            // PKCS8EncodedKeySpec passes and its key parameters go to the import.
            keySpec = ((KeyFactorySpec)keySpec).getOriginal();
        }
        if (!(keySpec instanceof PKCS8EncodedKeySpec)) {
            throw new InvalidKeySpecException("PKCS8EncodedKeySpec required");
        }
        XDH.Key key = XDH.Key.importPrivatePKCS8(((PKCS8EncodedKeySpec)keySpec).getEncoded());
        Session session = partition.acquireSession();
        try {
            return new UBXDHPrivateKey(session.importXdhKey(null, key, keyParameter));
        } finally {
            // Released in finally so a failed import does not hold the session.
            Session.release(session);
        }
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        // Only public keys yield a spec here, and isAssignableFrom also accepts a request for a
        // superclass such as KeySpec; any private key is refused.
        if (key instanceof UBXDHPublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
            return keySpec.cast(new X509EncodedKeySpec(key.getEncoded()));
        }
        throw new InvalidKeySpecException("Unsupported key spec");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            // Keys of this provider are returned as the same instance.
            if (key instanceof UBXDHPublicKey || key instanceof UBXDHPrivateKey) {
                return key;
            }
            if (key instanceof PublicKey) {
                return engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
            }
            // Any key that is not a PublicKey is treated as private and imported through PKCS#8,
            // so translating a foreign private key creates a new partition key with no key
            // parameters.
            return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        } catch (InvalidKeySpecException e) {
            // Spec errors from either path are rethrown as InvalidKeyException.
            throw new InvalidKeyException(e);
        }
    }
}
