/*
 * Generates Ed25519 and X25519 key pairs with the JDK's default providers and checks that the
 * classes returned by the EDDSA and XDH lookup methods accept those keys, showing the lookups
 * resolve to the JDK's key interfaces.
 */
package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

class EDDSATest {
  @Test
  void jdkEdDsaAndXdhKeyInterfacesAreFound() throws Exception {
    KeyPair ed = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    assertTrue(EDDSA.getClassEdECPrivateKey().isInstance(ed.getPrivate()));
    assertTrue(EDDSA.getClassEdECPublicKey().isInstance(ed.getPublic()));
    KeyPair x = KeyPairGenerator.getInstance("X25519").generateKeyPair();
    assertTrue(XDH.getClassXECPrivateKey().isInstance(x.getPrivate()));
    assertTrue(XDH.getClassXECPublicKey().isInstance(x.getPublic()));
  }
}
