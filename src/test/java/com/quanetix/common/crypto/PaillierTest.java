/*
 * Checks a 1024-bit Paillier key shared by both tests: decryption inverts encryption, multiplying
 * two ciphertexts modulo getNN() decrypts to the sum of their plaintexts, and a copy rebuilt
 * through Converter decrypts a value encrypted under the original.
 */
package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import com.quanetix.common.Converter;
import org.junit.jupiter.api.Test;

class PaillierTest {
  private static final Paillier KEY = Paillier.generate(1024);

  @Test
  void roundTripAndAdditiveProperty() {
    BigInteger a = BigInteger.valueOf(123456789), b = BigInteger.valueOf(987654321);
    BigInteger ea = KEY.encrypt(a), eb = KEY.encrypt(b);
    assertEquals(a, KEY.decrypt(ea));
    // 123456789 + 987654321 gives 1111111110, which the product of the two ciphertexts must
    // decrypt to.
    assertEquals(a.add(b), KEY.decrypt(ea.multiply(eb).mod(KEY.getNN())));
  }

  @Test
  void serializedKeyStillDecrypts() {
    // BigInteger.ONE only builds an object for Converter to fill; the test needs every field it
    // decrypts with to be overwritten.
    Paillier copy = new Paillier(BigInteger.ONE);
    Converter.convert(Converter.convert(KEY), copy);
    assertEquals(BigInteger.TEN, copy.decrypt(KEY.encrypt(BigInteger.TEN)));
  }
}
