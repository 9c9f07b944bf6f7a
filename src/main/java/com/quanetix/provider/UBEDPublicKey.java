/*
 * Holds an EdDSA public key together with the partition it came from, and serves its X.509
 * encoding as the standard PublicKey encoding, exported afresh on each getEncoded call.
 */
package com.quanetix.provider;

import com.quanetix.client.Partition;
import com.quanetix.common.crypto.EDDSA;

import java.security.PublicKey;

public class UBEDPublicKey implements PublicKey {
    public final EDDSA.Key edKey;
    public final Partition partition;
    
    UBEDPublicKey(Partition partition, EDDSA.Key edKey) {
        this.partition = partition;
        this.edKey = edKey;
    }

    @Override
    public String getAlgorithm() {
        return "EDDSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {        
        return edKey.exportPublicX509();
    }
}
