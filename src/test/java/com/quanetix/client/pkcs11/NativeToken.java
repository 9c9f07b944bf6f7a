package com.quanetix.client.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanetix.provider.UBCryptoProvider;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.stream.Stream;

/** A fresh softhsm2 token for one test class (one JVM), set up before the first Client use. */
final class NativeToken {
  static final char[] PIN = "1234".toCharArray();

  /** Writes SOFTHSM2_CONF, empties its token folder and initialises the token "native". */
  static UBCryptoProvider provider() throws Exception {
    // SOFTHSM2_CONF must be set; Path.of throws on null.
    Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
    Path tokens = conf.resolveSibling("softhsm2-tokens");
    if (Files.exists(tokens)) {
      try (Stream<Path> files = Files.walk(tokens)) {
        // Reverse order deletes files before their folders. Results of delete are ignored.
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
    Files.createDirectories(tokens);
    // The config is rewritten every time and points at the emptied folder beside it.
    Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
    // --free takes the first uninitialised slot.
    Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "native",
        "--pin", new String(PIN), "--so-pin", "5678").redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so a full pipe cannot stall the process. It
    // becomes the failure message.
    String out = new String(init.getInputStream().readAllBytes());
    assertEquals(0, init.waitFor(), out);
    // The provider is made only after the token exists.
    return new UBCryptoProvider();
  }

  /** The provider's key store, logged in. */
  static KeyStore login(UBCryptoProvider provider) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS11", provider);
    // The null stream means only the PIN is used to load the store.
    ks.load(null, PIN);
    return ks;
  }
}
