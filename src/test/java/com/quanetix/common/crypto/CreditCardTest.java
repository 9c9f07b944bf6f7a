package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CreditCardTest {
  @Test
  void cvvAndPinKnownAnswers() {
    // A known answer for one key and one input, both passed as hex text.
    assertEquals("659", CreditCard.CVV.calculate("9AF3B414C39599952BFC814D14AFBDF6", "60190112345678900001250000002003"));
    // The code's own vector tables; each throws AssertionError on a mismatch.
    CreditCard.CVV.test();
    CreditCard.PIN.test();
  }
}
