package com.quanetix.provider;

import com.quanetix.client.Partition;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.common.crypto.RSA;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Generates an RSA key pair whose private key is created inside the partition. Only the modulus
 * and public exponent are read back, and they are rebuilt as an ordinary RSA public key.
 */
public final class UBRSAKeyPairGenerator extends KeyPairGeneratorSpi {
    private final Partition partition;
    /**
     * This size is used when initialize is never called.
     */
    private int bitSize = 2048;
    /**
     * Only a KeyGenSpec sets this, and initialize with any other spec clears it. initialize(int)
     * leaves it unchanged.
     */
    private KeyParameters keyParameter = null;

    UBRSAKeyPairGenerator(Partition partition) {
        this.partition = partition;
    }

    @Override
    public void initialize(int bitSize, SecureRandom random) {
        // The random source is not used, because the partition generates the key. Key parameters
        // from an earlier KeyGenSpec are kept.
        this.bitSize = bitSize;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // A KeyGenSpec carries partition key parameters and either a bit size or the real spec.
        // Any other spec clears parameters left over from a previous call.
        if (params instanceof KeyGenSpec) {
            this.keyParameter = ((KeyGenSpec)params).getKeyParams();
            if (((KeyGenSpec)params).getOriginal() == null) {
                initialize(((KeyGenSpec)params).getBitSize(), random);
                return;
            }
            params = ((KeyGenSpec)params).getOriginal();
        } else {
            this.keyParameter = null;
        }

        if (!(params instanceof RSAKeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("RSAKeyGenParameterSpec required for RSA");
        }
        // Only the key size is passed on to the partition.
        initialize(((RSAKeyGenParameterSpec)params).getKeysize(), random);
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            // Every call creates a new private key in the partition.
            RSAPrivateKeyObject prvKey = partition.generateRsaKey(null, bitSize, keyParameter);
            PublicKey publicKey = RSA.newPublicKey(prvKey.getModulus(), prvKey.getPublicExponent());
            return new KeyPair(publicKey, new UBRSAPrivateKey(prvKey));
        } catch (Exception e) {
            // generateKeyPair declares no checked exceptions, so any partition failure is wrapped
            // in ProviderException.
            throw new ProviderException(e);
        }
    }
}
