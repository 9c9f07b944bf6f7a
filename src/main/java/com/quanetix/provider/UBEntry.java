/*
 * Represents one keystore entry backed by a partition object: a private key with or without its
 * certificate and CA chain, a secret key, an RSA public key or a lone certificate. The static
 * locate methods search a partition by name or by certificate value; getType classifies the main
 * object, and getKey and getKeyStoreEntry turn it into this provider's key wrappers and standard
 * KeyStore.Entry objects. CA chains are found by repeatedly looking up the certificate whose
 * subject matches the current issuer.
 */
package com.quanetix.provider;

import com.quanetix.client.BaseObject;
import com.quanetix.client.CertObject;
import com.quanetix.client.Client;
import com.quanetix.client.ECPrivateKeyObject;
import com.quanetix.client.EDPrivateKeyObject;
import com.quanetix.client.LocateParams;
import com.quanetix.client.ObjectClass;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.PrivateKeyObject;
import com.quanetix.client.PublicKeyObject;
import com.quanetix.client.RSAPrivateKeyObject;
import com.quanetix.client.RSAPublicKeyObject;
import com.quanetix.client.SecretKeyObject;
import com.quanetix.client.XDHPrivateKeyObject;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public final class UBEntry {

    /**
     * These codes are returned by getType; getKey and getKeyStoreEntry switch on them.
     */
    static final int CERT = 1;
    static final int SECRET_KEY = 2;
    static final int PRV_KEY = 3;
    static final int PUB_KEY = 4;
    /**
     * The main object: the key for key entries, or the certificate itself for certificate-only
     * entries.
     */
    protected final BaseObject object;
    /**
     * The certificate paired with a private key; null for every other kind of entry.
     */
    protected final CertObject userCert;
    /**
     * Issuer certificates ordered upward from the user certificate's issuer; null when none were
     * found or none apply.
     */
    protected final ArrayList<X509Certificate> caChain;

    UBEntry(PublicKeyObject key) {
        this.object = key;
        this.caChain = null;
        this.userCert = null;
    }

    UBEntry(PrivateKeyObject key, CertObject cert, ArrayList<X509Certificate> caChain) {
        this.object = key;
        this.userCert = cert;
        this.caChain = caChain;
    }

    UBEntry(PrivateKeyObject key) {
        this.object = key;
        this.userCert = null;
        this.caChain = null;
    }

    /**
     * Unlike the three-argument form, this one builds the CA chain itself by searching the
     * certificate's own partition.
     */
    UBEntry(PrivateKeyObject key, CertObject cert) {
        this.object = key;
        this.userCert = cert;
        this.caChain = locateCaChain(cert);
    }

    UBEntry(SecretKeyObject key) {
        this.object = key;
        this.userCert = null;
        this.caChain = null;
    }

    UBEntry(CertObject cert) {
        this.object = cert;
        this.userCert = null;
        this.caChain = null;
    }

    /**
     * Checks run secret, private, then public key; every other object type, certificates included,
     * maps to CERT.
     */
    int getType() {
        ObjectType type = this.object.getType();
        if (type.isSecretKey()) {
            return SECRET_KEY;
        }
        if (type.isPrivateKey()) {
            return PRV_KEY;
        }
        if (type.isPublicKey()) {
            return PUB_KEY;
        }
        return CERT;
    }

    String getName() {
        return this.object.getName();
    }

    Key getKey() {
        int type = this.getType();
        switch (type) {
            case SECRET_KEY: {
                return new UBSecretKey((SecretKeyObject) this.object);
            }
            case PRV_KEY: {
                // Both EDDSAPrv and EDPrv objects become UBEDPrivateKey; a private key of any
                // other type yields null.
                if (this.object.getType() == ObjectType.RSAPrv) {
                    return new UBRSAPrivateKey((RSAPrivateKeyObject) this.object);
                }
                if (this.object.getType() == ObjectType.ECPrv) {
                    return new UBECPrivateKey((ECPrivateKeyObject) this.object);
                }
                if (this.object.getType() == ObjectType.XDHPrv) {
                    return new UBXDHPrivateKey((XDHPrivateKeyObject) this.object);
                }
                if (this.object.getType() == ObjectType.EDDSAPrv) {
                    return new UBEDPrivateKey((EDPrivateKeyObject) this.object);
                }
                if (this.object.getType() == ObjectType.EDPrv) {
                    return new UBEDPrivateKey((EDPrivateKeyObject) this.object);
                }
                return null;
            }
            case PUB_KEY: {
                // Public-key entries are always treated as RSA; locate creates them only from
                // RSAPub objects.
                return new UBRSAPublicKey((RSAPublicKeyObject) this.object);
            }
        }
        return null;
    }

    KeyStore.Entry getKeyStoreEntry() {
        Key key = this.getKey();
        int type = this.getType();
        switch (type) {
            case SECRET_KEY: {
                return new KeyStore.SecretKeyEntry((SecretKey) key);
            }
            case PRV_KEY: {
                // KeyStore.PrivateKeyEntry needs a certificate chain, so a private key without a
                // certificate goes into the provider's own entry type.
                if (this.userCert == null) {
                    return new UBKeyStoreEntry((PrivateKey) key);
                }
                return new KeyStore.PrivateKeyEntry((PrivateKey) key, this.getChain());
            }
            case PUB_KEY: {
                return new UBKeyStoreEntry((PublicKey) key);
            }
            case CERT: {
                return new KeyStore.TrustedCertificateEntry(((CertObject) this.object).getCert());
            }
        }
        throw new ProviderException("Unknown entry type");
    }

    void delete() {
        this.object.getPartition().deleteObject(this.object);
        // The paired certificate is removed along with the key, through its own partition.
        if (this.userCert != null) {
            this.userCert.getPartition().deleteObject(this.userCert);
        }
    }

    void changeName(String newName) {
        this.object.getPartition().changeObjectName(this.object, newName);
        // The certificate is renamed as well so it keeps sharing the key's name.
        if (this.userCert != null) {
            this.userCert.getPartition().changeObjectName(this.userCert, newName);
        }
    }

    Certificate[] getChain() {
        if (this.userCert == null) {
            return null;
        }
        // The user certificate comes first, then the CA chain in order; a user certificate with
        // two CA certificates gives an array of three with the user certificate at index 0.
        int caChainSize = this.caChain == null ? 0 : this.caChain.size();
        Certificate[] chain = new Certificate[1 + caChainSize];
        chain[0] = this.userCert.getCert();
        if (caChainSize > 0) {
            int n = 1;
            for (final X509Certificate cert : this.caChain) {
                chain[n++] = cert;
            }
        }
        return chain;
    }

    Certificate getCertificate() {
        // A paired user certificate wins; a certificate-only entry returns its own certificate;
        // other entries give null.
        if (this.userCert != null) {
            return this.userCert.getCert();
        }
        if (this.object.getType() == ObjectType.Certificate) {
            return ((CertObject) this.object).getCert();
        }
        return null;
    }

    /**
     * Walks issuer links within the certificate's partition, each step looking up a Certificate
     * object by the current issuer as subject and appending it. The walk ends when a certificate
     * is self-issued or no issuer is found, and returns null rather than an empty list when
     * nothing was added. For a leaf issued by an intermediate that a self-issued root issued, it
     * collects the intermediate, then the root, and stops when the root's issuer equals its
     * subject.
     */
    static ArrayList<X509Certificate> locateCaChain(CertObject cert) {
        if (cert == null) {
            return null;
        }
        ArrayList<X509Certificate> caChain = null;
        final Partition partition = cert.getPartition();
        CertObject lastCert = cert;
        X500Principal subject = cert.getCert().getSubjectX500Principal();
        final LocateParams subjParams = new LocateParams();
        while (true) {
            X500Principal issuer = lastCert.getCert().getIssuerX500Principal();
            // subject holds the name lastCert was located by, so equality means lastCert is
            // self-issued.
            if (subject.equals(issuer)) {
                return caChain;
            }
            subject = issuer;
            subjParams.subject = subject;
            subjParams.objectType = ObjectType.Certificate;
            lastCert = (CertObject) partition.locateObject(subjParams);
            if (lastCert == null) {
                break;
            }
            if (caChain == null) {
                caChain = new ArrayList<>();
            }
            caChain.add(lastCert.getCert());
        }
        return caChain;
    }

    /**
     * Same issuer walk as locateCaChain, but over a given list whose entries must be CertObject or
     * null; nulls are skipped, the certificate whose issuer is sought is skipped by reference, and
     * the first match in list order wins.
     */
    static ArrayList<X509Certificate> getCaChain(X509Certificate cert, ArrayList<BaseObject> certList) {
        ArrayList<X509Certificate> caChain = null;
        X509Certificate lastCert = cert;
        X500Principal subject = cert.getSubjectX500Principal();
        while (true) {
            final X500Principal issuer = lastCert.getIssuerX500Principal();
            if (subject.equals(issuer)) {
                return caChain;
            }
            subject = issuer;
            final X509Certificate prevCert = lastCert;
            lastCert = null;
            for (final BaseObject o : certList) {
                if (o == null) {
                    continue;
                }
                final CertObject certObject = (CertObject) o;
                final X509Certificate iterCert = certObject.getCert();
                if (iterCert != prevCert && iterCert.getSubjectX500Principal().equals(issuer)) {
                    lastCert = iterCert;
                    break;
                }
            }
            if (lastCert == null) {
                return caChain;
            }
            if (caChain == null) {
                caChain = new ArrayList<>();
            }
            caChain.add(lastCert);
        }
    }

    static UBEntry locate(Partition partition, String name) {
        // Private keys are searched first, then certificates, secret keys and, when allowed, RSA
        // public keys; the first class with a match by name decides the entry.
        BaseObject key = partition.locateObject(new LocateParams(ObjectClass.PrivateKey, name));
        if (key != null) {
            UBEntry result = null;
            final LocateParams certSearch = new LocateParams();
            certSearch.privateKeyUid = key.getUid();
            certSearch.objectType = ObjectType.Certificate;
            final CertObject cert = (CertObject) partition.locateObject(certSearch);
            // A key found by name without a linked certificate ends the search with null unless
            // keys without certificates are allowed; the later classes are not tried.
            if (cert != null || UBCryptoProvider.allowedPrivateKeyWithoutCertificate) {
                result = new UBEntry((PrivateKeyObject) key, cert);
            }
            return result;
        }
        final BaseObject certObject = partition.locateObject(new LocateParams(ObjectClass.Certificate, name));
        if (certObject != null) {
            return new UBEntry((CertObject) certObject);
        }
        key = partition.locateObject(new LocateParams(ObjectClass.SecretKey, name));
        if (key != null) {
            return new UBEntry((SecretKeyObject) key);
        }

        if (UBCryptoProvider.allowedPublicKey) {
            key = partition.locateObject(new LocateParams(ObjectType.RSAPub, name));
            if (key != null) {
                return new UBEntry((RSAPublicKeyObject) key);
            }
        }
        return null;
    }

    static UBEntry locateCertEntryByValue(Partition partition, Certificate testCert) {
        final LocateParams certSearch = new LocateParams();
        certSearch.x509 = (X509Certificate) testCert;
        certSearch.objectType = ObjectType.Certificate;
        final CertObject cert = (CertObject) partition.locateObject(certSearch);
        // Null when no certificate was given or the partition has no certificate equal to it.
        if (testCert == null || cert == null) {
            return null;
        }
        // The private key is matched by a uid derived from the certificate, not by name; without a
        // match the entry is certificate-only.
        final long keyUid = Client.getCertKeyUid(certSearch.x509);
        final BaseObject key = partition.locateObject(new LocateParams(ObjectClass.PrivateKey, keyUid));
        if (key == null) {
            return new UBEntry(cert);
        }
        return new UBEntry((PrivateKeyObject) key, cert);
    }

    
}
