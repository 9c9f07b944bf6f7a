/*
 * Checks SHA3 digests against fixed hex answers, including that end() starts the state over and
 * that the three update overloads build one input piece by piece. It then runs HMAC's own vectors
 * and checks that an HMAC built from a Hash type matches the HMAC.SHA256 shortcut.
 */
package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import com.quanetix.common.HEX;
import org.junit.jupiter.api.Test;

class SHA3Test {
  private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

  @Test
  void sha3AndKeccakKnownAnswers() {
    SHA3 sha3 = new SHA3(256);
    // Nothing was fed yet, so this is the digest of empty input.
    assertEquals("a7ffc6f8bf1ed76651c14756a061d662f580ff4de43b49fa82d80a4b80f8434a", HEX.toString(sha3.end()));
    // end() starts over, so the next digest covers "abc" alone.
    assertEquals("3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532", HEX.toString(sha3.update(ABC).end()));
    assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470", HEX.toString(new SHA3(1256).end()));
    // The three overloads feed 'a', 'b' and 'c' one byte each, so the input is "abc".
    assertEquals("4e03657aea45a94fc7d47ba826c8d667c0d1e6e33a64a036ec44f58fa12d6c45",
        HEX.toString(new SHA3(1256).update(ABC, 0, 1).update((byte) 'b').update(new byte[] { 'c' }).end()));
  }

  @Test
  void hmacSha3KnownAnswers() {
    // HMAC's own vectors (checked by assert; Surefire enables assertions), relying on the rate.
    HMAC.main(null);
  }

  @Test
  void hmacFromHashType() {
    byte[] key = "key".getBytes(StandardCharsets.US_ASCII);
    // Both paths take the same key and message, so their hex output must match.
    assertEquals(HEX.toString(HMAC.SHA256.hmac(key, ABC)), HEX.toString(new HMAC(Hash.SHA256, key).update(ABC).end()));
  }
}
