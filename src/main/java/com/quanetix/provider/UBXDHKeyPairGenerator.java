/*
 * Implements a JCA key pair generator for XDH keys that are created through a Partition. Either
 * initialize call picks the curve, 25519 for 256 bits or 448 for 448 bits. The spec form also
 * stores key parameters from a KeyGenSpec. generateKeyPair then passes the chosen curve and
 * parameters to the partition and wraps the result as a public and a private key.
 */
package com.quanetix.provider;

import com.quanetix.client.Partition;
import com.quanetix.client.XDHPrivateKeyObject;
import com.quanetix.common.crypto.XDH;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class UBXDHKeyPairGenerator extends KeyPairGeneratorSpi {
    private final Partition partition;
    private KeyParameters keyParameter = null;
    private XDH.Curve curve;

    public UBXDHKeyPairGenerator(Partition partition) {
        this.partition = partition;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // The instanceof test also turns away a null spec, since null is never an instance of
        // KeyGenSpec.
        if (!(params instanceof KeyGenSpec))
            throw new InvalidAlgorithmParameterException("Not supported algorithm parameter spec");
        this.keyParameter = ((KeyGenSpec)params).getKeyParams();
        initialize(((KeyGenSpec)params).getBitSize(), random);
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // Once a curve is chosen, later calls must ask for the same key size
        if (this.curve == null) {
            // For example, a first call with 256 fixes XDH25519, and a later call with 448 then
            // fails because 448 differs from that curve's bits field.
            if (keysize == 256)
                this.curve = XDH.XDH25519;
            else if (keysize == 448)
                this.curve = XDH.XDH448;
            else
                throw new ProviderException("Invalid key size");
        } else if (keysize != this.curve.bits)
            throw new ProviderException("Invalid key size");
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            XDHPrivateKeyObject object = this.partition.generateXdhKey(null, this.curve,
                this.keyParameter);
            XDH.Key pubKey = object.getPublicKey();
            return new KeyPair(new UBXDHPublicKey(this.partition, pubKey),
                    new UBXDHPrivateKey(object));
        } catch (Exception e) {
            // Any failure, checked or unchecked, comes back as a ProviderException, because
            // generateKeyPair cannot declare checked exceptions.
            throw new ProviderException(e);
        }
    }
}
