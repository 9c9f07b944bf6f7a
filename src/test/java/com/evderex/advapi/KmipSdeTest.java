package com.evderex.advapi;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.pkcs11.CKPRFKey;
import com.evderex.pkcs11.Slot;
import com.quanetix.client.Partition;
import com.quanetix.common.crypto.AES;
import com.quanetix.provider.KmipTestSupport;
import com.quanetix.provider.UBCryptoProvider;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Exercises SDE keys against a KMIP server. One key named "sde" is generated in the default
 * partition before any test and is shared by all of them. The tests cover lookup and destruction,
 * authenticated encryption with a hand-built ciphertext, PRF tokens, type-preserving round trips
 * and format-preserving encryption.
 */
class KmipSdeTest {
  static SDEKey key;

  @BeforeAll
  static void setUp() throws Exception {
    // The provider is built from the test configuration before any key call.
    new UBCryptoProvider(KmipTestSupport.configFile());
    key = SDEKey.generate(Partition.getDefault(), "sde");
  }

  @Test
  void keyLifeCycle() {
    assertEquals(key.getUID(), SDEKey.findKey("sde").getUID());
    // The same key is found by name alone, by partition and name, and the same two ways by UID.
    assertEquals(key.getUID(), SDEKey.findKey("test", "sde").getUID());
    assertEquals(key.getUID(), SDEKey.findKey(key.getUID()).getUID());
    assertEquals(key.getUID(), SDEKey.findKey("test", key.getUID()).getUID());
    assertNull(key.getPreviousKey());

    SDEKey other = SDEKey.generate(Partition.get("test"), "sde-other");
    assertNotEquals(key.getUID(), other.getUID());
    // The test expects a ciphertext made by one key with empty AAD to decrypt through a different
    // key back to the three zero bytes.
    assertArrayEquals(new byte[3], other.decrypt(new byte[0], key.encrypt(new byte[0], new byte[3])));
    other.destroy();
    assertNull(SDEKey.findKey("sde-other"));
    // A UID with no key behind it gives null rather than an exception.
    assertNull(SDEKey.findKey(1L));

    CKPRFKey old = CKPRFKey.generate(Slot.find("test"), "sde-old", "ECPRF");
    // A PRF key made through the PKCS#11 slot API with the name "sde-old" is visible to SDEKey
    // lookup.
    assertNotNull(SDEKey.findKey("sde-old"));
    old.destroy();
    assertNull(SDEKey.findKey("sde-old"));
  }

  @Test
  void aeadAndTokens() {
    byte[] aad = "row 7".getBytes(StandardCharsets.UTF_8);
    // The empty string is included so that a zero-length plaintext also round-trips.
    for (String v : new String[] {"", "secret value"}) {
      byte[] in = v.getBytes(StandardCharsets.UTF_8);
      byte[] enc = key.encrypt(aad, in);
      assertArrayEquals(in, key.decrypt(aad, enc));
      // Two encryptions of the same input with the same AAD must differ.
      assertFalse(Arrays.equals(enc, key.encrypt(aad, in)));
      // Decryption with changed AAD must fail with SecurityException.
      assertThrows(SecurityException.class, () -> key.decrypt("row 8".getBytes(StandardCharsets.UTF_8), enc));
    }
    // UID, tweak, then GCM under the key and IV that the session key makes of the blocks counting 0, 1, 2
    SDESessionKey tweaked = key.generateSessionKey(SDEKey.PURPOSE_ONE_WAY, "sixteen byte twk");
    byte[] blocks = new byte[48];
    // Setting byte 31 and byte 47 leaves the three 16-byte blocks with counters 0, 1 and 2 in
    // their last bytes; the 48-byte result gives 32 bytes of key and 16 of IV.
    blocks[31] = 1;
    blocks[47] = 2;
    byte[] kiv = new AES(tweaked.getKeyMaterial()).encrypt(blocks);
    tweaked.destroy();
    // The 39 bytes are the 8-byte UID, the 16-byte tweak, and the GCM output of 3 plaintext bytes
    // plus 12 more, matching the 12 passed to encrypt.
    ByteBuffer made = ByteBuffer.allocate(8 + 16 + 3 + 12).putLong(key.getUID()).put("sixteen byte twk".getBytes(StandardCharsets.UTF_8))
        .put(AES.GCM.encrypt(Arrays.copyOf(kiv, 32), Arrays.copyOfRange(kiv, 32, 48), aad, 12, new byte[] {1, 2, 3}));
    assertArrayEquals(new byte[] {1, 2, 3}, key.decrypt(aad, made.array()));

    byte[] data = "4111111111111111".getBytes(StandardCharsets.UTF_8);
    byte[] token = key.encryptPRF("t1", data);
    // A 16-byte input yields a 32-byte token, the same for the same tweak and different for
    // another tweak.
    assertEquals(32, token.length);
    assertArrayEquals(token, key.encryptPRF("t1", data));
    assertFalse(Arrays.equals(token, key.encryptPRF("t2", data)));
    SDESessionKey session = key.generateSessionKey(SDEKey.PURPOSE_ONE_WAY, "t1");
    try {
      assertArrayEquals(token, session.encryptPRF(data));
      // A session key derived for PRF use refuses type-preserving encryption.
      assertThrows(IllegalArgumentException.class, () -> session.encryptTypePreserving(data));
    } finally {
      session.destroy();
    }
  }

  @Test
  void typePreserving() throws Exception {
    String t = "col";
    for (byte[] v : new byte[][] {{1, 2, 3, 4, 5, 6}, new byte[20]}) {
      byte[] enc = key.encryptTypePreserving(t, v);
      // The output length equals the input length for byte arrays, including the 20-byte all-zero
      // case.
      assertEquals(v.length, enc.length);
      assertFalse(Arrays.equals(v, enc));
      assertArrayEquals(enc, key.encryptTypePreserving(t, v));
      assertArrayEquals(v, key.decryptTypePreserving(t, enc));
    }
    for (String v : new String[] {"Hello", "Grüße, 世界"}) {
      String enc = key.encryptTypePreserving(t, v);
      // String length is kept in chars, including the non-ASCII sample.
      assertEquals(v.length(), enc.length());
      assertEquals(v, key.decryptTypePreserving(t, enc));
    }
    for (long v : new long[] {0, -1234567890123L}) {
      long enc = key.encryptTypePreserving(t, v);
      assertEquals(enc, key.encryptTypePreserving(t, v));
      // Type-preserving encryption is deterministic per tweak and depends on the tweak.
      assertNotEquals(enc, key.encryptTypePreserving("other", v));
      assertEquals(v, key.decryptTypePreserving(t, enc));
    }
    for (int v : new int[] {7, Integer.MIN_VALUE}) assertEquals(v, key.decryptTypePreserving(t, key.encryptTypePreserving(t, v)));
    for (short v : new short[] {7, -300}) assertEquals(v, key.decryptTypePreserving(t, key.encryptTypePreserving(t, v)));
    for (float v : new float[] {1.5f, Float.NEGATIVE_INFINITY}) assertEquals(v, key.decryptTypePreserving(t, key.encryptTypePreserving(t, v)));
    for (double v : new double[] {0.0, -2.5e300}) assertEquals(v, key.decryptTypePreserving(t, key.encryptTypePreserving(t, v)));
    for (boolean v : new boolean[] {true, false}) assertEquals(v, key.decryptTypePreserving(t, key.encryptTypePreserving(t, v)));
    for (String v : new String[] {"1970-01-02", "2024-02-29"}) {
      Date d = Date.valueOf(v);
      assertEquals(d, key.decryptTypePreserving(t, key.encryptTypePreserving(t, d)));
    }
    for (String v : new String[] {"00:00:00", "23:59:59"}) {
      Time d = Time.valueOf(v);
      assertEquals(d, key.decryptTypePreserving(t, key.encryptTypePreserving(t, d)));
    }
    for (String v : new String[] {"1999-12-31 23:59:59.123", "2030-06-01 08:00:00.0"}) {
      Timestamp d = Timestamp.valueOf(v);
      assertEquals(d, key.decryptTypePreserving(t, key.encryptTypePreserving(t, d)));
    }
    for (String v : new String[] {"-12345.678", "0.01"}) {
      BigDecimal d = new BigDecimal(v);
      BigDecimal enc = key.encryptTypePreserving(t, d);
      // The BigDecimal ciphertext keeps the scale, so 0.01 stays at scale 2.
      assertEquals(d.scale(), enc.scale());
      assertEquals(d, key.decryptTypePreserving(t, enc));
    }
    byte[] blob = {9, 8, 7, 6};
    SerialBlob encBlob = (SerialBlob) key.encryptTypePreserving(t, new SerialBlob(blob));
    // Blob and clob positions are 1-based, so getBytes(1, 4) reads the whole 4-byte blob.
    assertArrayEquals(blob, key.decryptTypePreserving(t, encBlob).getBytes(1, 4));
    SerialClob encClob = (SerialClob) key.encryptTypePreserving(t, new SerialClob("clob text".toCharArray()));
    assertEquals("clob text", key.decryptTypePreserving(t, encClob).getSubString(1, 9));

    // Negative zero float is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> key.encryptTypePreserving(t, -0.0f));
  }

  @Test
  void formatPreserving() {
    String t = "fpe";
    for (String v : new String[] {"4111 1111 1111 1111", "378282246310005"}) {
      String enc = key.encryptCreditCard(t, v);
      assertEquals(enc, key.encryptCreditCard(t, v));
      assertNotEquals(enc, key.encryptCreditCard("other", v));
      // Card numbers with spaces and of 15 digits both round-trip, deterministic per tweak.
      assertEquals(v, key.decryptCreditCard(t, enc));
    }
    String card = key.encryptCreditCard(t, "5555-5555-5555-4444", "####-####-####-####");
    // With a mask, each '#' becomes a digit and the dashes stay in place.
    assertTrue(card.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"));
    assertEquals("5555-5555-5555-4444", key.decryptCreditCard(t, card, "####-####-####-####"));
    // A number differing only in its last digit from the accepted 4111111111111111 is refused.
    assertThrows(IllegalArgumentException.class, () -> key.encryptCreditCard(t, "4111111111111112"));

    for (String v : new String[] {"(212) 555-0100", "(800) 234-5678"}) {
      String enc = key.encryptUSPhone(t, v, "(###) ###-####");
      // The encrypted phone keeps a first digit of 2 to 9 in both the area code and the exchange.
      assertTrue(enc.matches("\\([2-9]\\d\\d\\) [2-9]\\d\\d-\\d{4}"), enc);
      assertEquals(v, key.decryptUSPhone(t, enc, "(###) ###-####"));
    }
    for (String v : new String[] {"123-45-6789", "899-01-0001"}) {
      String enc = key.encryptSSN(t, v, "###-##-####");
      assertNotEquals(v, enc);
      assertEquals(v, key.decryptSSN(t, enc, "###-##-####"));
    }
    // The encryptor refuses this SSN with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> key.encryptSSN(t, "666-12-3456", "###-##-####"));
    for (String v : new String[] {"john.doe@example.com", "a@b.org"}) {
      String enc = key.encryptEMailAddress(t, v, 64);
      // The encrypted address keeps the suffix from the last '.', such as ".com".
      assertTrue(enc.endsWith(v.substring(v.lastIndexOf('.'))), enc);
      assertEquals(v, key.decryptEMailAddress(t, enc));
    }
  }
}
