/*
 * Builds and parses a PKCS#10 request. When building, the setters fill subjectNames,
 * challengePassword, dnsNames and ips; sign() encodes these with the public key into the
 * certificationRequestInfo, signs it, and keeps the bytes in info, sigOid and signature. The
 * parsing constructor fills the same three fields from DER, along with subject and publicKey.
 * exportDer() and verifySignature() use those three fields, so they work only after sign() or
 * after parsing.
 */
package com.quanetix.common.crypto;

import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * PKCS#10 certificate signing request (RFC 2986), RSA or EC keys, signed with SHA-256.
 * Built with new PKCS10(publicKey), the setters, sign() and exportDer(); parsed with
 * new PKCS10(der), then verifySignature(), getPublicKey() and getSubject().
 */
public final class PKCS10 {
  private static final String OID_CHALLENGE_PASSWORD = "1.2.840.113549.1.9.7";
  private static final String OID_EXTENSION_REQUEST = "1.2.840.113549.1.9.14";
  private static final String OID_SUBJECT_ALT_NAME = "2.5.29.17";

  private PublicKey publicKey;
  private X500Principal subject;
  /**
   * A LinkedHashMap keeps insertion order, so the names reach X509.encode in the order
   * setSubjectName was called. Setting the same rdn again replaces its value but keeps its first
   * position.
   */
  private Map<String, String> subjectNames = new LinkedHashMap<>();
  private String challengePassword;
  /**
   * dnsNames and ips keep the arrays passed in, so changes made to those arrays before sign()
   * change the request.
   */
  private String[] dnsNames;
  private InetAddress[] ips;

  // certificationRequestInfo, the signature algorithm and the signature, set by sign() or parsed
  private byte[] info;
  private String sigOid;
  private byte[] signature;

  public PKCS10(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  /**
   * Parses a DER-encoded request; throws IllegalArgumentException on a malformed one or a key
   * other than RSA or EC.
   */
  public PKCS10(byte[] der) {
    DER.Parser parser = new DER.Parser(der);
    parser.beginSequence();
    // The full tag, header included, is kept because the signature covers the whole encoded
    // certificationRequestInfo.
    info = parser.getFullTag();
    parser.beginSequence();
    sigOid = parser.getOid();
    // The NULL is skipped only when the algorithm sequence holds more than the OID. RSA requests
    // carry one; ECDSA requests have none.
    if (!parser.endOfBlock()) {
      parser.skipNull();
    }
    parser.end();
    signature = parser.getBitString();
    parser.end();

    parser = new DER.Parser(info);
    parser.beginSequence();
    // The version is read and discarded.
    parser.getBigInteger();
    subject = new X500Principal(parser.getFullTag());
    // The SubjectPublicKeyInfo is taken whole so the importers get a complete structure. The
    // attributes after it are not read.
    byte[] spki = parser.getFullTag();

    // This parser only reads the algorithm OID to pick the importer; the importer then reads spki
    // from its start.
    parser = new DER.Parser(spki);
    parser.beginSequence();
    parser.beginSequence();
    String keyOid = parser.getOid();
    if (keyOid.equals(X509.OID_RSA_ENCRYPTION)) {
      publicKey = X509.importRSAPublicKey(spki);
    } else if (keyOid.equals(X509.OID_ECC)) {
      publicKey = X509.importECPublicKey(spki);
    } else {
      throw new IllegalArgumentException("Unsupported key algorithm " + keyOid);
    }
  }

  public void setSubjectName(String rdn, String value) {
    subjectNames.put(rdn, value);
  }

  /**
   * A null password leaves the attribute out.
   */
  public void setChallengePassword(String password) {
    challengePassword = password;
  }

  /**
   * DNS names and IP addresses (ips may be null) for the subjectAltName extension request.
   */
  public void setAlternativeSubjectName(String[] dnsNames, InetAddress[] ips) {
    this.dnsNames = dnsNames;
    this.ips = ips;
  }

  /**
   * @param hashName only "SHA256"
   */
  public void sign(PrivateKey key, String hashName) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    if (!hashName.equals("SHA256")) {
      throw new NoSuchAlgorithmException("Unsupported hash " + hashName);
    }
    // Any algorithm name other than RSA, in any case, selects ECDSA with SHA-256.
    boolean rsa = key.getAlgorithm().equalsIgnoreCase("RSA");
    sigOid = rsa ? X509.OID_RSA_WITH_SHA256 : X509.OID_ECDSA_WITH_SHA256;

    DER.Builder der = new DER.Builder().beginSequence().addInteger(0);
    X509.encode(der, subjectNames).add(publicKey.getEncoded());
    // The [0] attributes block is written even when it stays empty.
    der.begin((byte) 0xA0);     // attributes
    if (challengePassword != null) {
      der.beginSequence().addOid(OID_CHALLENGE_PASSWORD).beginSet().add(challengePassword).end().end();
    }
    // Nesting: the attribute sequence, its value set, Extensions, one Extension, an OCTET STRING,
    // then GeneralNames. The six end() calls below close these in reverse.
    if (dnsNames != null || ips != null) {
      der.beginSequence().addOid(OID_EXTENSION_REQUEST).beginSet().beginSequence()
          .beginSequence().addOid(OID_SUBJECT_ALT_NAME).beginOctetString().beginSequence();
      // The null check sits in the loop condition, so either list may be null on its own.
      for (int i = 0; dnsNames != null && i < dnsNames.length; i++) {
        der.add((byte) 0x82, dnsNames[i]);                // dNSName [2]
      }
      for (int i = 0; ips != null && i < ips.length; i++) {
        // getAddress() gives 4 bytes for IPv4 and 16 for IPv6, written raw.
        der.add((byte) 0x87, ips[i].getAddress());        // iPAddress [7]
      }
      der.end().end().end().end().end().end();
    }
    // These two end() calls close the attributes and the request info sequence.
    info = der.end().end().toByteArray();

    // signatureName maps back from the OID chosen above, so the JCA algorithm matches the OID
    // written into the request.
    Signature s = SystemProvider.Signature.getInstance(signatureName(sigOid));
    s.initSign(key);
    s.update(info);
    signature = s.sign();
  }

  public byte[] exportDer() {
    // The stored info bytes are inserted as they are, so the export carries exactly the bytes that
    // were signed.
    DER.Builder der = new DER.Builder().beginSequence().add(info).beginSequence().addOid(sigOid);
    if (sigOid.equals(X509.OID_RSA_WITH_SHA256)) {
      der.addNull();
    }
    return der.end().addBitString(signature).end().toByteArray();
  }

  /**
   * @throws CertificateException when the signature does not match
   */
  public void verifySignature() throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateException {
    Signature s = SystemProvider.Signature.getInstance(signatureName(sigOid));
    s.initVerify(publicKey);
    // The check runs over the received info bytes, not a re-encoding.
    s.update(info);
    if (!s.verify(signature)) {
      throw new CertificateException("Invalid CSR signature");
    }
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public X500Principal getSubject() {
    return subject;
  }

  /**
   * A request with any other algorithm still parses, but verifySignature then throws
   * NoSuchAlgorithmException.
   */
  private static String signatureName(String oid) throws NoSuchAlgorithmException {
    if (oid.equals(X509.OID_RSA_WITH_SHA256)) {
      return "SHA256withRSA";
    }
    if (oid.equals(X509.OID_ECDSA_WITH_SHA256)) {
      return "SHA256withECDSA";
    }
    throw new NoSuchAlgorithmException("Unsupported signature algorithm " + oid);
  }
}
