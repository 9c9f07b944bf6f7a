/*
 * Presents an XDH private key object from the client as a JCA PrivateKey with algorithm name XDH.
 * The key is reachable only through getObject.
 */
package com.quanetix.provider;

import com.quanetix.client.XDHPrivateKeyObject;

import java.security.PrivateKey;
import java.security.ProviderException;

public class UBXDHPrivateKey implements PrivateKey {
    final XDHPrivateKeyObject object;

    UBXDHPrivateKey(XDHPrivateKeyObject object) {
        this.object = object;
    }

    public XDHPrivateKeyObject getObject() {
        return this.object;
    }
  
    @Override
    public String getAlgorithm() {
        return "XDH";
    }

    @Override
    public String getFormat() {
        // Format and encoding both throw, so no raw key bytes can be exported through this
        // interface.
        throw new ProviderException("Function not supported");
    }

    @Override
    public byte[] getEncoded() {
        throw new ProviderException("Function not supported");
    }
}
