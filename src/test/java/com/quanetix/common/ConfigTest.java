/*
 * Writes an INI-style file with comments starting with # and ;, a blank line and two sections,
 * then checks that Config.readFile returns every key in one flat map whatever its section. getBool
 * is then expected to be true for enabled under log and false under kmip, which has no enabled
 * key.
 */
package com.quanetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
  @Test
  void readsKeysCommentsAndSections(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("client.ini");
    // The spaces around = in the first entry are dropped when read, as the expected map shows.
    Files.writeString(file, "# servers\nUKC_SERVERS = host1:443,host2:443\n; comment\n\n"
        + "[log]\nenabled=1\n[kmip]\nUKC_PARTITION_NAME=part1\n");
    Map<String, String> map = Config.readFile(file.toString());
    assertEquals(Map.of("UKC_SERVERS", "host1:443,host2:443", "enabled", "1", "UKC_PARTITION_NAME", "part1"), map);
    assertTrue(Config.getBool("log", "enabled"));
    assertFalse(Config.getBool("kmip", "enabled"));
  }
}
