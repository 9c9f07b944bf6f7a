/*
 * Runs one SDE key through each data-protection call after logging in on the default partition and
 * checks that each encrypt and decrypt pair round-trips. The key is found again by name and by
 * UID; type-preserving, credit-card and order-preserving outputs are also checked for their shape
 * or order. A one-way session key is checked to refuse an order-preserving request and is
 * destroyed in finally.
 */
package com.quanetix.client.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.advapi.SDEKey;
import com.evderex.advapi.SDESessionKey;
import com.quanetix.client.Partition;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

/** Native mode: SDE keys and the vendor data-protection mechanisms that the stand-in computes (E1-E5). */
class NativeSdeTest {
  @Test
  void dataProtectionJobs() throws Exception {
    // Logging in must happen before SDEKey.generate; provider() also resets the token, so the name
    // "sde" is new.
    NativeToken.login(NativeToken.provider());
    SDEKey key = SDEKey.generate(Partition.getDefault(), "sde");
    assertEquals(key.getUID(), SDEKey.findKey("sde").getUID());
    assertEquals(key.getUID(), SDEKey.findKey(key.getUID()).getUID());

    byte[] data = "secret value".getBytes(StandardCharsets.UTF_8);
    // data is both the plaintext and the first argument to encrypt and decrypt, and the decrypted
    // bytes must equal it.
    assertArrayEquals(data, key.decrypt(data, key.encrypt(data, data)));
    long tp = key.encryptTypePreserving("t", 1234L);
    assertNotEquals(1234L, tp);
    assertEquals(1234L, key.decryptTypePreserving("t", tp));
    String card = key.encryptCreditCard("t", "4111 1111 1111 1111");
    // The encrypted card keeps four groups of four digits separated by spaces.
    assertTrue(card.matches("\\d{4} \\d{4} \\d{4} \\d{4}"), card);
    assertEquals("4111 1111 1111 1111", key.decryptCreditCard("t", card));

    long previous = -1; // non-negative ints give non-negative longs
    // Inputs rise from 0 to Integer.MAX_VALUE and each output must exceed the one before; the
    // output for 0 only has to beat -1.
    for (int v : new int[] {0, 7, 256, 70000, Integer.MAX_VALUE}) {
      long enc = key.encryptOrderPreserving("t", v);
      assertTrue(enc > previous, v + " -> " + enc);
      assertEquals(v, key.decryptOrderPreserving("t", enc));
      previous = enc;
    }
    // The two timestamps lie 0.2 seconds apart across a year boundary; their string encodings must
    // compare in the same order and decode back exactly.
    Timestamp early = Timestamp.valueOf("1999-12-31 23:59:59.9"), late = Timestamp.valueOf("2000-01-01 00:00:00.1");
    String e1 = key.encryptOrderPreserving("t", early), e2 = key.encryptOrderPreserving("t", late);
    assertTrue(e1.compareTo(e2) < 0);
    assertEquals(early, key.decryptOrderPreservingTS("t", e1));
    assertEquals(late, key.decryptOrderPreservingTS("t", e2));

    SDESessionKey session = key.generateSessionKey(SDEKey.PURPOSE_ONE_WAY, "t");
    try {
      // The exception message is compared word for word.
      assertEquals("Invalid purpose", assertThrows(IllegalArgumentException.class, () -> session.encryptOrderPreserving(7)).getMessage());
    } finally {
      session.destroy();
    }
  }
}
