/*
 * Generates EdDSA key pairs inside a partition for the JCA KeyPairGenerator API, with the curve
 * fixed at construction and null for the generic Eddsa variant. Initialization only validates the
 * requested size and, through a KeyGenSpec, records key parameters; generateKeyPair then has the
 * partition create the private key and wraps it together with its public key.
 */
package com.quanetix.provider;

import com.quanetix.client.EDPrivateKeyObject;
import com.quanetix.client.Partition;
import com.quanetix.common.crypto.EDDSA;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class UBEDKeyPairGenerator extends KeyPairGeneratorSpi {
    private final EDDSA.Curve curve;
    private KeyParameters keyParameter = null;
    private final Partition partition;
    
    public UBEDKeyPairGenerator(EDDSA.Curve curve, Partition partition) {
        this.curve = curve;
        this.partition = partition;
    }
    
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Only KeyGenSpec is accepted; its bit size is checked by the size-based initialize after
        // its key parameters have already been stored.
        if (!(params instanceof KeyGenSpec)) {
            throw new InvalidAlgorithmParameterException("Not supported algorithm parameter spec");
        }
        keyParameter = ((KeyGenSpec)params).getKeyParams();
        initialize(((KeyGenSpec)params).getBitSize(), random);
    }
    
    @Override
	public void initialize(int keysize, SecureRandom random) {
        // The expected size is 256 when no curve is set, otherwise the curve's bits, and a keysize
        // of 0 skips the check. For the generic Eddsa variant a request for 256 passes and 448
        // throws ProviderException.
        int keyBits = 256; 
        if (curve != null) {
            keyBits = curve.bits;
        }
        if (keysize != 0 && keysize != keyBits) {
            throw new ProviderException("Invalid key size");
        }
    }

    @Override
    public KeyPair generateKeyPair() {        
        try {
            EDPrivateKeyObject prvKey = partition.generateEddsaKey(null, curve, keyParameter);
            EDDSA.Key pubKey = prvKey.getPublicKey();
            return new KeyPair(new UBEDPublicKey(partition, pubKey), new UBEDPrivateKey(prvKey));
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    public static final class Eddsa extends UBEDKeyPairGenerator {
        public Eddsa(Partition partition) {
            super(null, partition);
        }
    }
    
    public static final class Ed25519 extends UBEDKeyPairGenerator {
        public Ed25519(Partition partition) {
            super(EDDSA.ED25519, partition);
        }
    }
    
    public static final class Ed448 extends UBEDKeyPairGenerator {
        public Ed448(Partition partition) {
            super(EDDSA.ED448, partition);
        }
    }
}
