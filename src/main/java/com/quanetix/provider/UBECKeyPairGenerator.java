/*
 * Generates EC key pairs inside a partition for the JCA KeyPairGenerator API. An initialize call
 * must first choose the curve, from a bit size or from an ECParameterSpec or ECGenParameterSpec,
 * optionally wrapped in a KeyGenSpec that also carries key parameters. generateKeyPair then has
 * the partition create the private key on that curve, rebuilds the public key in software from the
 * returned point, and pairs it with a UBECPrivateKey wrapping the partition object.
 */
package com.quanetix.provider;

import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.Partition;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.SystemProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

public final class UBECKeyPairGenerator extends KeyPairGeneratorSpi {    
    private final Partition partition;
    /**
     * Null until an initialize call succeeds; a failed size lookup in initialize(int, ...) leaves
     * it null because it is assigned before the check.
     */
    private EC.Curve curve;
    /**
     * Key parameters from a KeyGenSpec; initialize(int, ...) does not touch it, so it keeps
     * whatever an earlier spec-based call set.
     */
    private KeyParameters keyParameter = null;
    
    UBECKeyPairGenerator(Partition partition) {
        this.partition = partition;
    }
    
    @Override
	public void initialize(int bitSize, SecureRandom random) {
        this.curve = EC.getCurveBySize(bitSize);
        if (curve == null) {
            throw new InvalidParameterException("Unsupported EC key size " + bitSize);
        }
    }

    @Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
    	// A KeyGenSpec is unwrapped so the curve checks below run on the spec it carries.
    	if (params instanceof KeyGenSpec) {
            this.keyParameter = ((KeyGenSpec)params).getKeyParams();
            params = ((KeyGenSpec)params).getOriginal();
        } else {
            this.keyParameter = null;
        }
    	
        ECParameterSpec spec;
        if (params instanceof ECParameterSpec) {
            spec = (ECParameterSpec)params;
        } else if (params instanceof ECGenParameterSpec) {
            try {
                // A named curve is turned into explicit parameters through the platform's EC
                // AlgorithmParameters, so both spec kinds reach EC.getCurve in the same form.
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                parameters.init(params);
                spec = parameters.getParameterSpec(ECParameterSpec.class);
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Unsupported EC curve", e);
            }
        } else {
            throw new InvalidAlgorithmParameterException("ECParameterSpec or ECGenParameterSpec required for EC");
        }
        this.curve = EC.getCurve(spec);
        if (curve == null) {
            throw new InvalidAlgorithmParameterException("Unsupported EC curve");
        }
    }

    @Override
    public KeyPair generateKeyPair() {
    	
        try {
            ECPrivateKeyObject prvKey = partition.generateEcKey(null, curve, keyParameter);
            ECPoint point=prvKey.getPoint();
            // The public key comes from the platform EC key factory, so it is an ordinary software
            // key, not a partition object.
            PublicKey publicKey = SystemProvider.KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point,curve.spec));
            return new KeyPair(publicKey, new UBECPrivateKey(prvKey));
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    
}
