package com.quanetix.provider;

import com.quanetix.client.Partition;
import com.quanetix.common.crypto.SystemProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Imports EC private keys into the partition. Public keys stay software keys of the platform
 * provider.
 */
public final class UBECKeyFactory extends KeyFactorySpi {
    /**
     * The partition that receives every imported private key.
     */
    private final Partition partition;

    /**
     * Package-private, so only code in this package creates the factory with its partition.
     */
    UBECKeyFactory(Partition partition) {
        this.partition = partition;
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        return SystemProvider.KeyFactory.getInstance("EC").generatePublic(keySpec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // A KeyFactorySpec carries partition key parameters and wraps the real key spec.
        KeyParameters keyParameter = null;
        if (keySpec instanceof KeyFactorySpec) {
            keyParameter = ((KeyFactorySpec)keySpec).getKeyParams();
            keySpec = ((KeyFactorySpec)keySpec).getOriginal();
        }
        // The system EC factory parses the spec first, so a spec it rejects throws before anything
        // is imported.
        PrivateKey key = SystemProvider.KeyFactory.getInstance("EC").generatePrivate(keySpec);
        // The cast holds because the system EC factory returns an EC private key, and keyParameter
        // is null unless a KeyFactorySpec was given.
        return new UBECPrivateKey(partition.importEcKey(null, (ECPrivateKey)key, keyParameter));
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        // Only software (public) keys have a spec; a partition private key is refused there.
        return SystemProvider.KeyFactory.getInstance("EC").getKeySpec(key, keySpec);
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // A key already in the partition is returned unchanged, so translating never imports it
        // twice.
        if (key instanceof UBECPrivateKey) {
            return key;
        }
        if (key instanceof ECPrivateKey) {
            // Any other EC private key is imported without key parameters.
            return new UBECPrivateKey(partition.importEcKey(null, (ECPrivateKey)key, null));
        }
        // Public and other keys are translated by the system EC factory.
        return SystemProvider.KeyFactory.getInstance("EC").translateKey(key);
    }
}
