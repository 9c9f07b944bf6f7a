// stubs/kmip-server: a small working replacement for the key-management server, for tests and trying the library.
package com.quanetix.kmipserver;

import com.quanetix.common.crypto.Chacha20;
import com.quanetix.common.crypto.DER;
import com.quanetix.common.crypto.XDH;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.CryptoParams;
import com.quanetix.kmip.attribute.MessageExt;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jcajce.interfaces.EdDSAPrivateKey;
import org.bouncycastle.jcajce.interfaces.XDHPrivateKey;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of a small working replacement for the key-management server, for tests and trying the
 * library (stubs/kmip-server): the cryptography of the operations, on the JDK providers and, for
 * EC, Ed, X keys, CCM, CMAC, GMAC and raw PSS, on BouncyCastle.
 */
final class KmipCrypto {
    static final Provider BC = new BouncyCastleProvider();
    static final SecureRandom random = new SecureRandom();

    /** A multi-part operation: Encrypt, Decrypt or MAC parts chained by a correlation value. */
    interface Stream {
        byte[] update(byte[] in) throws GeneralSecurityException;
        byte[] doFinal(byte[] in) throws GeneralSecurityException;
    }

    static byte[] random(int size) {
        byte[] out = new byte[size];
        random.nextBytes(out);
        return out;
    }

    // KEYS ======================================================================

    /**
     * RSA (algorithm 4) of the given size, EC on RecommendedCurve 7/10/13/25, Ed or X on curve
     * 69/70 (Ed when sign), or an ECPRF key (algorithm 0x80000001) on P-256.
     */
    static KeyPair generate(int alg, int curve, int bits, boolean sign) throws GeneralSecurityException {
        if (alg == KMIP.CryptographicAlgorithm.RSA) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(bits > 0 ? bits : 2048);
            return g.generateKeyPair();
        }
        if (alg == KMIP.CryptographicAlgorithm.DyPRF) {
            curve = KMIP.RecommendedCurve.P_256;
        }
        if (curve == 69 || curve == 70) {
            String name = (sign ? "Ed" : "X") + (curve == 69 ? "25519" : "448");
            return KeyPairGenerator.getInstance(name, BC).generateKeyPair();
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec(curveName(curve)));
        return g.generateKeyPair();
    }

    static String curveName(int curve) throws NoSuchAlgorithmException {
        switch (curve) {
        case 7:  return "secp256r1";
        case 10: return "secp384r1";
        case 13: return "secp521r1";
        case 25: return "secp256k1";
        }
        throw new NoSuchAlgorithmException("Unsupported curve " + curve);
    }

    /** RecommendedCurve code of an EC, Ed or X key, or -1 for RSA. */
    static int curveCode(Key key) {
        String alg = key.getAlgorithm();
        if (key instanceof java.security.interfaces.ECKey) {
            int bits = ((java.security.interfaces.ECKey) key).getParams().getOrder().bitLength();
            boolean k1 = ((java.security.interfaces.ECKey) key).getParams().getCurve().getA().signum() == 0;
            return bits == 256 ? (k1 ? 25 : 7) : bits == 384 ? 10 : 13;
        }
        if (alg.contains("25519")) return 69;
        if (alg.contains("448")) return 70;
        return -1;
    }

    static PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        for (String alg : new String[] { "RSA", "EC", "Ed25519", "Ed448", "X25519", "X448" }) {
            try {
                KeyFactory kf = alg.equals("RSA") ? KeyFactory.getInstance(alg) : KeyFactory.getInstance(alg, BC);
                return kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            }
            catch (GeneralSecurityException | RuntimeException e) {
                // not this algorithm
            }
        }
        throw new InvalidKeySpecException("Unsupported private key");
    }

    static PublicKey publicKey(byte[] spki) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
    }

    static PublicKey publicOf(PrivateKey prv) throws GeneralSecurityException {
        if (prv instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) prv;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
        }
        if (prv instanceof EdDSAPrivateKey) {
            return ((EdDSAPrivateKey) prv).getPublicKey();
        }
        if (prv instanceof XDHPrivateKey) {
            return ((XDHPrivateKey) prv).getPublicKey();
        }
        ECParameterSpec spec = ((org.bouncycastle.jce.interfaces.ECPrivateKey) prv).getParameters();
        ECPoint q = spec.getG().multiply(((ECPrivateKey) prv).getS()).normalize();
        return KeyFactory.getInstance("EC", BC).generatePublic(new org.bouncycastle.jce.spec.ECPublicKeySpec(q, spec));
    }

    // CIPHERS ===================================================================

    private static String hashName(Integer code) throws NoSuchAlgorithmException {
        switch (code == null ? KMIP.HashingAlgorithm.SHA_1 : code) {
        case 4:  return "SHA-1";
        case 5:  return "SHA-224";
        case 6:  return "SHA-256";
        case 7:  return "SHA-384";
        case 8:  return "SHA-512";
        case 15: return "SHA3-256";
        case 16: return "SHA3-384";
        case 17: return "SHA3-512";
        }
        throw new NoSuchAlgorithmException("Unsupported hash " + code);
    }

    private static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static Stream stream(Cipher c) {
        return new Stream() {
            public byte[] update(byte[] in) {
                byte[] out = in == null ? null : c.update(in);
                return out == null ? new byte[0] : out;
            }
            public byte[] doFinal(byte[] in) throws GeneralSecurityException {
                return c.doFinal(in == null ? new byte[0] : in);
            }
        };
    }

    /**
     * Encryption or decryption with the key for the parameters of the request: the IV comes from
     * the request or the extension, the AAD (or OAEP label) from the extension's auth, the OAEP MGF
     * hash from its mgf. AEAD output is ciphertext||tag.
     */
    static Stream cipher(KmipObject key, boolean enc, CryptoParams p, MessageExt ext, byte[] iv) throws GeneralSecurityException {
        int alg = p.cryptoAlg != null ? p.cryptoAlg : key.get(KMIP.Tag.CryptographicAlgorithm, -1);
        if (iv == null && ext != null) {
            iv = ext.iv;
        }
        byte[] auth = ext == null || ext.auth == null ? null : concat(ext.auth);
        int mode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        if (alg == KMIP.CryptographicAlgorithm.ChaCha20) {
            Chacha20 chacha = new Chacha20();
            chacha.init(key.secret, iv);
            return new Stream() {
                public byte[] update(byte[] in) {
                    byte[] out = new byte[in == null ? 0 : in.length];
                    chacha.update(in, 0, out.length, out, 0);
                    return out;
                }
                public byte[] doFinal(byte[] in) {
                    return update(in);
                }
            };
        }
        if (alg == KMIP.CryptographicAlgorithm.RSA) {
            int padding = p.padding == null ? KMIP.PaddingMethod.PKCS1_V1_5 : p.padding;
            Key k = enc ? key.pub : key.prv;
            if (padding == KMIP.PaddingMethod.OAEP) {
                String hash = hashName(p.hashingAlg);
                String mgf = hashName(ext != null && ext.mgf != null ? ext.mgf : p.hashingAlg);
                Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
                c.init(mode, k, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(mgf),
                    auth == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(auth)));
                return stream(c);
            }
            Cipher c = Cipher.getInstance(padding == KMIP.PaddingMethod.None ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
            c.init(mode, k);
            return stream(c);
        }
        if (alg == KMIP.CryptographicAlgorithm.ChaCha20Poly1305) {
            Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
            c.init(mode, new SecretKeySpec(key.secret, "ChaCha20"), new IvParameterSpec(iv));
            if (auth != null) {
                c.updateAAD(auth);
            }
            return stream(c);
        }

        String name = alg == KMIP.CryptographicAlgorithm.AES ? "AES" : alg == KMIP.CryptographicAlgorithm.DES3 ? "DESede"
            : alg == KMIP.CryptographicAlgorithm.DES ? "DES" : null;
        int blockMode = p.mode == null ? -1 : p.mode;
        String modeName = blockMode == 1 ? "CBC" : blockMode == 2 ? "ECB" : blockMode == 4 ? "CFB" : blockMode == 5 ? "OFB"
            : blockMode == 6 ? "CTR" : blockMode == 8 ? "CCM" : blockMode == 9 ? "GCM" : blockMode == 12 ? "KWP"
            : blockMode == 13 ? "KW" : null;
        if (name == null || modeName == null) {
            throw new NoSuchAlgorithmException("Unsupported cipher " + alg + " mode " + blockMode);
        }
        String padding = p.padding != null && p.padding == KMIP.PaddingMethod.PKCS5 ? "PKCS5Padding" : "NoPadding";
        String transformation = name + "/" + modeName + "/" + padding;
        Cipher c = blockMode == 8 ? Cipher.getInstance(transformation, BC) : Cipher.getInstance(transformation);
        AlgorithmParameterSpec spec = null;
        if (blockMode == 8 || blockMode == 9) {
            spec = new GCMParameterSpec((p.tagLength == null ? 16 : p.tagLength) * 8, iv);
        }
        else if (blockMode != 2 && iv != null) {
            spec = new IvParameterSpec(iv);
        }
        c.init(mode, new SecretKeySpec(key.secret, name), spec);
        if ((blockMode == 8 || blockMode == 9) && auth != null) {
            c.updateAAD(auth);
        }
        return stream(c);
    }

    /**
     * HMAC (algorithm code of the HMAC with its hash), CMAC (block mode 7) or GMAC (block mode
     * 0x80000002, IV from the extension, 12 zero bytes by default); a TagLength above zero
     * truncates the MAC.
     */
    static Stream mac(KmipObject key, CryptoParams p, MessageExt ext) throws GeneralSecurityException {
        Mac m;
        if (p.mode == null) {
            String name;
            switch (p.cryptoAlg == null ? -1 : p.cryptoAlg) {
            case 7:  name = "HmacSHA1"; break;
            case 9:  name = "HmacSHA256"; break;
            case 10: name = "HmacSHA384"; break;
            case 11: name = "HmacSHA512"; break;
            case 36: name = "HmacSHA3-256"; break;
            case 37: name = "HmacSHA3-384"; break;
            case 38: name = "HmacSHA3-512"; break;
            default: throw new NoSuchAlgorithmException("Unsupported MAC " + p.cryptoAlg);
            }
            m = Mac.getInstance(name);
            m.init(new SecretKeySpec(key.secret, name));
        }
        else if (p.mode == KMIP.BlockCipherMode.CMAC) {
            boolean des3 = p.cryptoAlg != null && p.cryptoAlg == KMIP.CryptographicAlgorithm.DES3;
            m = Mac.getInstance(des3 ? "DESEDECMAC" : "AESCMAC", BC);
            m.init(new SecretKeySpec(key.secret, des3 ? "DESede" : "AES"));
        }
        else {
            m = Mac.getInstance("AES-GMAC", BC);
            m.init(new SecretKeySpec(key.secret, "AES"), new IvParameterSpec(ext != null && ext.iv != null ? ext.iv : new byte[12]));
        }
        int tagLength = p.tagLength == null ? 0 : p.tagLength;
        return new Stream() {
            public byte[] update(byte[] in) {
                if (in != null) {
                    m.update(in);
                }
                return null;
            }
            public byte[] doFinal(byte[] in) {
                update(in);
                byte[] out = m.doFinal();
                return tagLength > 0 && tagLength < out.length ? Arrays.copyOf(out, tagLength) : out;
            }
        };
    }

    // SIGN ======================================================================

    private static final String[][] digestOids = {
        { "SHA-1", "1.3.14.3.2.26" }, { "SHA-224", "2.16.840.1.101.3.4.2.4" }, { "SHA-256", "2.16.840.1.101.3.4.2.1" },
        { "SHA-384", "2.16.840.1.101.3.4.2.2" }, { "SHA-512", "2.16.840.1.101.3.4.2.3" },
        { "SHA3-256", "2.16.840.1.101.3.4.2.8" },
        { "SHA3-384", "2.16.840.1.101.3.4.2.9" }, { "SHA3-512", "2.16.840.1.101.3.4.2.10" } };

    /**
     * Signs data, which is the digest when a HashingAlgorithm is given: RSA PKCS#1 (DigestInfo of
     * the digest) or PSS, ECDSA as raw r||s of twice the curve size, EdDSA, or Schnorr (BIP-340 on
     * secp256k1) when the algorithm is 0x8000000a.
     */
    static byte[] sign(KmipObject key, CryptoParams p, MessageExt ext, byte[] data) throws GeneralSecurityException, IOException, CryptoException {
        PrivateKey prv = key.prv;
        if (p.cryptoAlg != null && p.cryptoAlg == KMIP.CryptographicAlgorithm.DySchnorr) {
            return schnorr((ECPrivateKey) prv, data);
        }
        if (prv instanceof RSAPrivateKey) {
            if (p.padding != null && p.padding == KMIP.PaddingMethod.PSS) {
                String hash = hashName(p.hashingAlg);
                int salt = ext != null && ext.pssSaltSize != null ? ext.pssSaltSize : MessageDigest.getInstance(hash).getDigestLength();
                // BouncyCastle's signature engine wants one digest for content and MGF; its signer takes two.
                PSSSigner s = PSSSigner.createRawSigner(new RSABlindedEngine(), DigestFactory.getDigest(hash),
                    DigestFactory.getDigest(hashName(ext != null && ext.mgf != null ? ext.mgf : p.hashingAlg)), salt, PSSSigner.TRAILER_IMPLICIT);
                s.init(true, PrivateKeyFactory.createKey(prv.getEncoded()));
                s.update(data, 0, data.length);
                return s.generateSignature();
            }
            if (p.hashingAlg != null) {
                String hash = hashName(p.hashingAlg);
                for (String[] oid : digestOids) {
                    if (oid[0].equals(hash)) {
                        data = new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid[1]), DERNull.INSTANCE), data).getEncoded();
                    }
                }
            }
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(prv);
            s.update(data);
            return s.sign();
        }
        if (prv instanceof ECPrivateKey) {
            Signature s = Signature.getInstance("NONEwithECDSA", BC);
            s.initSign(prv);
            s.update(data);
            ASN1Sequence seq = ASN1Sequence.getInstance(s.sign());
            int size = (((ECPrivateKey) prv).getParams().getCurve().getField().getFieldSize() + 7) / 8;
            byte[] out = new byte[2 * size];
            for (int i = 0; i < 2; i++) {
                BigInteger v = ASN1Integer.getInstance(seq.getObjectAt(i)).getValue();
                System.arraycopy(BigIntegers.asUnsignedByteArray(size, v), 0, out, i * size, size);
            }
            return out;
        }
        Signature s = Signature.getInstance("EdDSA", BC);
        s.initSign(prv);
        s.update(data);
        return s.sign();
    }

    private static byte[] taggedHash(String tag, byte[]... parts) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] t = md.digest(tag.getBytes());
        md.update(t);
        md.update(t);
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    /** BIP-340 Schnorr signature of the message: R.x || s, 64 bytes. */
    private static byte[] schnorr(ECPrivateKey prv, byte[] msg) throws GeneralSecurityException {
        org.bouncycastle.asn1.x9.X9ECParameters curve = CustomNamedCurves.getByName("secp256k1");
        BigInteger n = curve.getN();
        BigInteger d = prv.getS();
        ECPoint P = curve.getG().multiply(d).normalize();
        if (P.getAffineYCoord().toBigInteger().testBit(0)) {
            d = n.subtract(d);
        }
        byte[] px = BigIntegers.asUnsignedByteArray(32, P.getAffineXCoord().toBigInteger());
        byte[] t = BigIntegers.asUnsignedByteArray(32, d.xor(new BigInteger(1, taggedHash("BIP0340/aux", random(32)))));
        BigInteger k = new BigInteger(1, taggedHash("BIP0340/nonce", t, px, msg)).mod(n);
        ECPoint R = curve.getG().multiply(k).normalize();
        if (R.getAffineYCoord().toBigInteger().testBit(0)) {
            k = n.subtract(k);
        }
        byte[] rx = BigIntegers.asUnsignedByteArray(32, R.getAffineXCoord().toBigInteger());
        BigInteger e = new BigInteger(1, taggedHash("BIP0340/challenge", rx, px, msg)).mod(n);
        byte[] out = Arrays.copyOf(rx, 64);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, k.add(e.multiply(d)).mod(n)), 0, out, 32, 32);
        return out;
    }

    // DERIVE ====================================================================

    /**
     * ECDH with the peer point given as DER OCTET STRING(04||X||Y): the curve-size shared secret
     * (for an X25519 / X448 key the peer's raw public value in the OCTET STRING); or ECPRF:
     * HKDF-Expand (HMAC-SHA256) keyed by the private scalar over data (purpose||tweak), size
     * bytes, the same for the same key and data.
     */
    static byte[] derive(KmipObject key, CryptoParams p, byte[] data, Integer size) throws GeneralSecurityException {
        int alg = p == null || p.cryptoAlg == null ? -1 : p.cryptoAlg;
        if (alg == KMIP.CryptographicAlgorithm.ECDH && key.prv instanceof XDHPrivateKey) {
            XDH.Key peer = XDH.Key.newPublicFromDer(key.prv.getAlgorithm().contains("25519") ? XDH.XDH25519 : XDH.XDH448, data);
            KeyAgreement ka = KeyAgreement.getInstance("XDH", BC);
            ka.init(key.prv);
            ka.doPhase(KeyFactory.getInstance("XDH", BC).generatePublic(new X509EncodedKeySpec(peer.exportPublicX509())), true);
            return ka.generateSecret();
        }
        ECPrivateKey prv = (ECPrivateKey) key.prv;
        if (alg == KMIP.CryptographicAlgorithm.ECDH) {
            byte[] point = org.bouncycastle.asn1.ASN1OctetString.getInstance(data).getOctets();
            int n = (point.length - 1) / 2;
            java.security.spec.ECPoint w = new java.security.spec.ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + n)),
                new BigInteger(1, Arrays.copyOfRange(point, 1 + n, point.length)));
            PublicKey peer = KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(w, prv.getParams()));
            KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
            ka.init(prv);
            ka.doPhase(peer, true);
            return ka.generateSecret();
        }
        if (alg == KMIP.CryptographicAlgorithm.DyPRF) {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(BigIntegers.asUnsignedByteArray(32, prv.getS()), "HmacSHA256"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] t = new byte[0];
            for (int i = 1; out.size() < (size == null ? 32 : size); i++) {
                m.update(t);
                m.update(data);
                t = m.doFinal(new byte[] { (byte) i });
                out.writeBytes(t);
            }
            return Arrays.copyOf(out.toByteArray(), size == null ? 32 : size);
        }
        throw new NoSuchAlgorithmException("Unsupported derivation " + alg);
    }
}
