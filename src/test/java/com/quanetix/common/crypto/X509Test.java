/*
 * Builds and checks certificates: an EC self-signed CA certificate signs a certificate from an RSA
 * PKCS#10 request that went through DER export and re-parsing, and the result is checked for
 * subject, key, issuer and a PEM round trip. A DER test builds a name by hand with a BMP string
 * and checks octet-string wrapping of 200 bytes. A third test shows that editing a signed request
 * makes its signature check throw.
 */
package com.quanetix.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class X509Test {
  @Test
  void selfSignedCaSignsCsrAndPemImports() throws Exception {
    KeyPair ca = EC.generateKeyPair(EC.P256);
    X500Principal caName = new X500Principal("CN=Test CA");
    // 30000 here and 30 below are passed as the validity argument; checkValidity shows the new
    // certificate is valid right away.
    X509Certificate caCert = X509.getSelfSignCertificate(ca.getPrivate(), ca.getPublic(), caName, 30000);
    caCert.verify(ca.getPublic());
    caCert.checkValidity();

    KeyPair client = RSA.generate(2048);
    PKCS10 csr = new PKCS10(client.getPublic());
    csr.setSubjectName("CN", "client1");
    csr.setSubjectName("OU", "part1");
    csr.setChallengePassword("activation");
    csr.setAlternativeSubjectName(new String[] { "client1" }, new InetAddress[] { InetAddress.getByName("127.0.0.1") });
    csr.sign(client.getPrivate(), "SHA256");

    // Parsing exportDer() again means the CA signs only what the encoded request holds.
    X509Certificate cert = X509.signCertificate(ca.getPrivate(), caCert, new PKCS10(csr.exportDer()), 30);
    cert.verify(ca.getPublic());
    assertEquals("client1", X509.getName(cert.getSubjectX500Principal(), "CN"));
    assertEquals("part1", X509.getName(cert.getSubjectX500Principal(), "OU"));
    // The issued certificate must carry the client's RSA key and the CA's name as issuer.
    assertEquals(client.getPublic(), cert.getPublicKey());
    assertEquals(caName, cert.getIssuerX500Principal());

    assertEquals(cert, X509.importPEM(X509.exportPEM(cert)));
  }

  @Test
  void derBmpNameAndLongOctetString() {
    byte[] name = new DER.Builder().beginSequence().beginSet().beginSequence()
        .addOid("2.5.4.3").add(DER.TAG_BMP_STRING, "Zo\u00eb \u03a9").end().end().end().toByteArray();
    assertEquals("Zo\u00eb \u03a9", X509.getName(new X500Principal(name), "CN"));

    byte[] data = new byte[200];
    // Setting the last byte means a trailing byte lost by stripOct would show.
    data[199] = 7;
    // 200 is over 127, so the length takes the long form; prependOct must match the Builder's
    // encoding and stripOct must return the data.
    byte[] oct = DER.prependOct(data);
    assertArrayEquals(new DER.Builder().add(DER.TAG_OCTET_STRING, data).toByteArray(), oct);
    assertArrayEquals(data, DER.stripOct(oct));
  }

  @Test
  void tamperedCsrIsRefused() throws Exception {
    KeyPair client = RSA.generate(2048);
    PKCS10 csr = new PKCS10(client.getPublic());
    csr.setSubjectName("CN", "client1");
    csr.sign(client.getPrivate(), "SHA256");
    byte[] der = csr.exportDer();
    // Turns the subject "client1" into "client2" after signing.
    int at = new String(der, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("client1");
    // Offset 6 is the final '1' of the seven-character "client1".
    der[at + 6] = '2';
    assertThrows(CertificateException.class, () -> new PKCS10(der).verifySignature());
  }
}
