/*
 * Pairs a parsed XDH public key with its partition; getEncoded re-exports on each call, and the
 * key agreement accepts it by parsing those bytes back.
 */
package com.quanetix.provider;

import com.quanetix.client.Partition;
import com.quanetix.common.crypto.XDH;

import java.security.PublicKey;

/**
 * Software-side XDH public key. Its encoding is X.509 SubjectPublicKeyInfo from
 * exportPublicX509, which matches getFormat.
 */
public class UBXDHPublicKey implements PublicKey {
    public final XDH.Key xdhKey;
    public final Partition partition;

    UBXDHPublicKey(Partition partition, XDH.Key xdhKey) {
        this.partition = partition;
        this.xdhKey = xdhKey;
    }

    @Override
    public String getAlgorithm() {
        return "XDH";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        return xdhKey.exportPublicX509();
    }
}
