package com.quanetix.common.crypto;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/** Utility class to perform common X.509 operations; for more complex tasks you are encouraged to use the standard
 * JCA classes; the ASN.1 parser provided by {@link com.quanetix.common.crypto.DER} is very light.
 */
public final class X509 {

  private X509() {
  }

  /**
   * OIDs for signature and key algorithms
   */
  public static String OID_RSA_WITH_SHA1 = "1.2.840.113549.1.1.5";

  public static String OID_RSA_WITH_SHA256 = "1.2.840.113549.1.1.11";

  public static String OID_RSA_ENCRYPTION = "1.2.840.113549.1.1.1";

  public static String OID_ECDSA_WITH_SHA1 = "1.2.840.10045.4.1";

  public static String OID_ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2";

  public static String OID_ECC = "1.2.840.10045.2.1";

  /**
   * Parses a DER-encoded certificate
   *
   * @param value The DER-encoded X.509 certificate
   * @return The parsed certificate
   * @throws CertificateException On any parsing error
   */
  public static X509Certificate get(byte[] value) throws CertificateException {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(value));
  }

  /**
   * Convenience method to convert from RDN name to OID
   *
   * @param rdn The textual description
   * @return The OID as a string
   */
  public static String getOidFromRdn(String rdn) {
    // The lookup is exact and case-sensitive. Several aliases map to one OID, such as ST, SP and
    // S, and an unknown name returns null.
    if (rdn.equals("CN")) {
      return "2.5.4.3";
    } else if (rdn.equals("SN")) {
      return "2.5.4.4";
    } else if (rdn.equals("SERIALNUMBER")) {
      return "2.5.4.5";
    } else if (rdn.equals("C")) {
      return "2.5.4.6";
    } else if (rdn.equals("L")) {
      return "2.5.4.7";
    } else if (rdn.equals("ST") | rdn.equals("SP") | rdn.equals("S")) {
      return "2.5.4.8";
    } else if (rdn.equals("STREET")) {
      return "2.5.4.9";
    } else if (rdn.equals("O")) {
      return "2.5.4.10";
    } else if (rdn.equals("OU")) {
      return "2.5.4.11";
    } else if (rdn.equals("T") | rdn.equals("TITLE")) {
      return "2.5.4.12";
    } else if (rdn.equals("G") | rdn.equals("GN")) {
      return "2.5.4.42";
    } else if (rdn.equals("E") | rdn.equals("MAIL")) {
      return "1.2.840.113549.1.9.1";
    } else if (rdn.equals("UNSTRUCTUREDNAME")) {
      return "1.2.840.113549.1.9.2";
    } else if (rdn.equals("UNSTRUCTUREDADDRESS")) {
      return "1.2.840.113549.1.9.8";
    } else if (rdn.equals("UID")) {
      return "0.9.2342.19200300.100.1.1";
    } else if (rdn.equals("DC")) {
      return "0.9.2342.19200300.100.1.25";
    }
    return null;
  }

  /**
   * Convenience method to convert from OID to RDN name
   *
   * @param oid The string OID, like 1.2.840.113549.1.9.1
   * @return The RDN, like MAIL. Returns null if not known.
   */
  public static String getRdnFromOid(String oid) {
    // Where a name has aliases, the reverse lookup returns only one spelling, for example ST,
    // TITLE, GN and MAIL. A round trip from S gives back ST.
    if (oid.equals("2.5.4.3")) {
      return "CN";
    } else if (oid.equals("2.5.4.4")) {
      return "SN";
    } else if (oid.equals("2.5.4.5")) {
      return "SERIALNUMBER";
    } else if (oid.equals("2.5.4.6")) {
      return "C";
    } else if (oid.equals("2.5.4.7")) {
      return "L";
    } else if (oid.equals("2.5.4.8")) {
      return "ST";
    } else if (oid.equals("2.5.4.9")) {
      return "STREET";
    } else if (oid.equals("2.5.4.10")) {
      return "O";
    } else if (oid.equals("2.5.4.11")) {
      return "OU";
    } else if (oid.equals("2.5.4.12")) {
      return "TITLE";
    } else if (oid.equals("2.5.4.42")) {
      return "GN";
    } else if (oid.equals("1.2.840.113549.1.9.1")) {
      return "MAIL";
    } else if (oid.equals("1.2.840.113549.1.9.2")) {
      return "UNSTRUCTUREDNAME";
    } else if (oid.equals("1.2.840.113549.1.9.8")) {
      return "UNSTRUCTUREDADDRESS";
    } else if (oid.equals("0.9.2342.19200300.100.1.1")) {
      return "UID";
    } else if (oid.equals("0.9.2342.19200300.100.1.25")) {
      return "DC";
    }
    return null;
  }

  /** Locates a specific identity attribute in the distinguished name.
   * @param principal The parsed X.500 name
   * @param type      The attribute type; either the RDN or the OID can be used
   * @return The extracted value, as a string
   */
  public static String getName(X500Principal principal, String type) {
    // rdnOid is null when type is already an OID. The comparison below then matches on type alone.
    String rdnOid = getOidFromRdn(type);
    DER.Parser parser = new DER.Parser(principal.getEncoded());
    parser.beginSequence();
    // The loop reads each RDN SET as holding a single attribute. It returns the first match and
    // closes both the SET and the SEQUENCE before moving on to the next one.
    do {
      parser.beginSet();
      parser.beginSequence();
      String oid = parser.getOid();
      String value = parser.getString();
      if (oid.equals(type) || oid.equals(rdnOid)) {
        return value;
      }
      parser.end();
      parser.end();
    } while (!parser.endOfBlock());
    return null;
  }

  /** Encodes a simple X.500 name from a map of attributes.
   * @param der The DER encoder to use
   * @param map The details, using the RDN to uniquely identify the different attributes (CN, O, C etc).
   * @return The DER encoder
   */
  public static DER.Builder encode(DER.Builder der, Map<String, String> map) {
    der.beginSequence();
    // Entries follow the map's iteration order. An unknown key produces a null OID and goes to
    // addOid as it stands.
    for (Map.Entry<String, String> entry : map.entrySet()) {
      der.beginSet().
          beginSequence().
          addOid(getOidFromRdn(entry.getKey())).
          add(entry.getValue()).
          end().
          end();
    }
    return der.end();
  }

  /**
   * Builds the to-be-signed part of a certificate
   */
  private static byte[] buildToBeSignedDER(PublicKey pubkey, PrivateKey signer, X500Principal subject, X500Principal issuer, int days) {
    // Validity runs from the current second for the given number of days; for example, days = 30
    // sets exp = now + 2,592,000.
    long now = (System.currentTimeMillis()) / 1000;
    long exp = now + days * 24L * 60 * 60;
    String signOid;
    // Any key algorithm other than "RSA", compared without case, is given the ECDSA-with-SHA256
    // OID. Only RSA and EC keys produce a consistent certificate.
    if (signer.getAlgorithm().equalsIgnoreCase("RSA")) {
      signOid = OID_RSA_WITH_SHA256;
    } else {
      signOid = OID_ECDSA_WITH_SHA256;
    }
    BigInteger sn;
    try {
      // Random 128-bit serial number
      sn = new BigInteger(128, SecureRandom.getInstanceStrong());
    } catch (NoSuchAlgorithmException e) {
      throw new ProviderException(e);
    }
    // Field order follows the X.509 TBSCertificate: version, serial, signature algorithm, issuer,
    // validity, subject, key. The [0] tagged integer 1 encodes version 2, and no extensions are
    // written.
    DER.Builder tbs = new DER.Builder().
        beginSequence().
        begin((byte) 0xA0). // version
        addInteger(1L).
        end().
        add(sn). // serial number
        beginSequence(). // signature alg
        addOid(signOid).
        addNull(). // Null
        end().
        add(issuer.getEncoded()).
        beginSequence().
        addTime(now).
        addTime(exp).
        end().
        add(subject.getEncoded()).
        add(pubkey.getEncoded()).
        end();
    return tbs.toByteArray();
  }

  /**
   * The algorithm here must match the one in buildToBeSignedDER, because a parser rejects a
   * certificate whose outer and inner signature algorithms differ.
   */
  private static byte[] buildCertDER(byte[] toBeSigned, PrivateKey signer, byte[] sig) {
    // Wraps the to-be-signed part, the signature algorithm and the signature into the full certificate DER
    String signOid;
    if (signer.getAlgorithm().equalsIgnoreCase("RSA")) {
      signOid = OID_RSA_WITH_SHA256;
    } else {
      signOid = OID_ECDSA_WITH_SHA256;
    }
    DER.Builder cert = new DER.Builder().
        beginSequence().
        add(toBeSigned).
        beginSequence().
        addOid(signOid).
        addNull().
        end().
        add(DER.TAG_BIT_STRING, sig).
        end();
    return cert.toByteArray();
  }

  /**
   * Generates a self-signed certificate from an RSA or ECC keypair
   *
   * @param prvkey  The key signing the created certificate
   * @param pubkey  The key to embed in the certificate, and to which the subject is enrolled
   * @param subject The X.500 name of the subject
   * @param days    The number of days validity for the newly created certificate
   * @return The newly created certificate
   * @throws NoSuchAlgorithmException On unsupported or unknown public key algorithm
   * @throws InvalidKeyException      On any problem using the keys, including corrupt etc
   * @throws SignatureException      On signing problems
   * @throws CertificateException    On any problem creating the certificate
   */
  public static X509Certificate getSelfSignCertificate(PrivateKey prvkey, PublicKey pubkey, X500Principal subject, int days) throws
      NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateException {
    // Issuer and subject are the same name, which is what makes the certificate self-issued.
    byte[] toBeSigned = buildToBeSignedDER(pubkey, prvkey, subject, subject, days);
    String sigName;
    String alg = prvkey.getAlgorithm();
    // The signature name and the OIDs in the certificate come from the signing key.
    sigName = "SHA256With" + (alg.equalsIgnoreCase("RSA") ? "RSA" : "ECDSA");
    Signature gen = Signature.getInstance(sigName);
    gen.initSign(prvkey);
    gen.update(toBeSigned);
    byte[] sig = gen.sign();
    byte[] certEncoded = buildCertDER(toBeSigned, prvkey, sig);
    // Re-parsing through CertificateFactory catches any malformed encoding before the certificate
    // is returned.
    return get(certEncoded);
  }

  /**
   * Signs a CSR and generates a certificate
   *
   * @param prv  The private key used to sign the resulting certificate. Note that typically this ought be a CA.
   * @param ca   The CA certificate; used to extract ISSUER X.500
   * @param csr  The CSR to be signed
   * @param days The number of days validity for the resulting certificate
   * @return The newly generated certificate
   * @throws NoSuchAlgorithmException On unknown/incompatible CSR or CA keys
   * @throws InvalidKeyException      On any problem parsing or using the keys
   * @throws SignatureException       Probably won't happen
   * @throws CertificateException     If signature of CSR fails; or when parsing complete certificate
   */
  public static X509Certificate signCertificate(PrivateKey prv, X509Certificate ca, PKCS10 csr, int days) throws
      NoSuchAlgorithmException, InvalidKeyException, SignatureException, CertificateException {
    /* Verify signature of PKCS10 first */
    csr.verifySignature();
    // The subject and key come from the CSR, and only the issuer name comes from the CA
    // certificate.
    byte[] toBeSigned = buildToBeSignedDER(csr.getPublicKey(), prv, csr.getSubject(), ca.getSubjectX500Principal(), days);
    String sigName;
    String alg = prv.getAlgorithm();
    sigName = "SHA256With" + (alg.equalsIgnoreCase("RSA") ? "RSA" : "ECDSA");
    Signature gen = Signature.getInstance(sigName);
    gen.initSign(prv);
    gen.update(toBeSigned);
    byte[] sig = gen.sign();
    byte[] certEncoded = buildCertDER(toBeSigned, prv, sig);
    return get(certEncoded);
  }

  /**
   * Converts from PEM format
   *
   * @param pem The PEM, in a byte array
   * @return The parsed certificate
   * @throws CertificateException If not possible to convert from PEM
   */
  public static X509Certificate importPEM(byte[] pem) throws CertificateException {
    return get(PEM.get(PEM.CERTIFICATE, pem));
  }

  /**
   * Exports the certificate to PEM format
   *
   * @return The certificate in PEM format
   */
  public static byte[] exportPEM(X509Certificate x509) {
    try {
      return PEM.create(PEM.CERTIFICATE, x509.getEncoded());
    } catch (CertificateEncodingException e) {
      throw new ProviderException(e);
    }
  }

  /**
   * Exports an ECC public key to DER format
   *
   * @return The DER
   */
  public static byte[] exportECPublicKey(ECPublicKey ec) {
    return ec.getEncoded();
  }

  /**
   * Imports an ECC public key from X.509 DER format
   *
   * @return The ECC public key
   */
  public static ECPublicKey importECPublicKey(byte[] der) {
    try {
      return (ECPublicKey) SystemProvider.KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
    } catch (InvalidKeySpecException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Exports a Java RSA public key to an DER format
   *
   * @param rsa The RSA public key
   * @return The DER
   */
  public static byte[] exportRSAPublicKey(RSAPublicKey rsa) {
    return rsa.getEncoded();
  }

  /**
   * Imports a Java RSA public key from a DER format
   *
   * @param der The DER
   * @return The RSA public key
   */
  public static RSAPublicKey importRSAPublicKey(byte[] der) {
    try {
      return (RSAPublicKey) SystemProvider.KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    } catch (InvalidKeySpecException e) {
      throw new IllegalArgumentException(e);
    }
  }

}
