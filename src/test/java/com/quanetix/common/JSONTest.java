/*
 * Converts a map holding a Character and a BigDecimal to JSON text and back: the char is written
 * as a quoted string and the decimal as a number, and reading the text yields a String and a
 * Double.
 */
package com.quanetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class JSONTest {
  @Test
  void otherValueTypesAreWritten() {
    String json = JSON.convert((Object) Collections.singletonMap("v", Arrays.asList('x', new BigDecimal("1.5"))));
    assertEquals("{\"v\":[\"x\",1.5]}", json);
    assertEquals(Collections.singletonMap("v", Arrays.asList("x", 1.5)), JSON.convert(json));
  }
}
