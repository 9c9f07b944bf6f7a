package com.quanetix.common.crypto;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Base64;

/**
 * PEM text (RFC 7468) to and from DER. Type 1 is "CERTIFICATE", the only type known.
 */
public final class PEM {
  public static final int CERTIFICATE = 1;

  private static String label(int type) {
    if (type != CERTIFICATE) {
      throw new IllegalArgumentException("Unknown PEM type " + type);
    }
    return "CERTIFICATE";
  }

  /**
   * @return the DER of the first block of the type
   * @throws CertificateException when no such block is found or its Base64 is invalid
   */
  public static byte[] get(int type, byte[] pem) throws CertificateException {
    String text = new String(pem, StandardCharsets.US_ASCII);
    String begin = "-----BEGIN " + label(type) + "-----";
    String end = "-----END " + label(type) + "-----";
    int b = text.indexOf(begin);
    // Searching for END from the BEGIN position ignores an END that comes before it; with no
    // BEGIN, e stays -1, so one exception covers both cases.
    int e = b < 0 ? -1 : text.indexOf(end, b);
    if (e < 0) {
      throw new CertificateException("No PEM " + label(type) + " found");
    }
    try {
      // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
      // the wrapped body between the markers decodes as is.
      return Base64.getMimeDecoder().decode(text.substring(b + begin.length(), e));
    } catch (IllegalArgumentException ex) {
      throw new CertificateException(ex);
    }
  }

  /**
   * @return the PEM text, Base64 in lines of 64 characters
   */
  public static byte[] create(int type, byte[] der) {
    // The encoder puts no separator after the last line, so the text adds the "\n" before END.
    String body = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der);
    String text = "-----BEGIN " + label(type) + "-----\n" + body + "\n-----END " + label(type) + "-----\n";
    return text.getBytes(StandardCharsets.US_ASCII);
  }
}
