package com.quanetix.provider;

import com.quanetix.client.SecretKeyObject;

import javax.crypto.SecretKey;

/**
 * Handle to a secret key held in a partition. The key value is never exposed, so the key has no
 * encoding: getFormat and getEncoded return null (getFormat must not throw, because the provider
 * framework reads it when matching keys to services).
 */
public final class UBSecretKey implements SecretKey {
    /**
     * The partition object, read directly by the cipher when wrapping.
     */
    final SecretKeyObject object; // package private

    UBSecretKey(SecretKeyObject object) {
        this.object = object;
    }

    public SecretKeyObject getObject() {
        return object;
    }

    @Override
    public String getAlgorithm() {
        // The name follows the key object's type, not the cipher that uses the key.
        return object.getType().getAlgName();
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
