/*
 * Implements the client over a PKCS#11 library. Class loading initialises the library, registers a
 * partition for each slot with a token, sets provider flags and creates the singleton, in that
 * order. The factory methods return the PKCS#11 operation classes, and partitions are found by
 * name. selfSign runs a library call on a session borrowed from the key's partition and parses the
 * returned bytes as an X.509 certificate. The clientless initProvider variants and initProviders
 * always throw.
 */
package com.quanetix.client.pkcs11;

import com.evderex.cryptoki.CKR_Exception;
import com.evderex.cryptoki.Library;
import com.quanetix.client.CipherOper;
import com.quanetix.client.Client;
import com.quanetix.client.DeriveOper;
import com.quanetix.client.HashType;
import com.quanetix.client.MacOper;
import com.quanetix.client.Partition;
import com.quanetix.client.PrivateKeyObject;
import com.quanetix.client.SignatureOper;
import com.quanetix.common.Log;
import com.quanetix.provider.UBCryptoProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;

/** {@link Client} implementation for a PKCS#11 provider */
public final class PKCS11Client extends Client {

    static {
        // Runs once, when the class loads. It initialises the library and registers a partition
        // for each slot that has a token present. A CKR failure fails the class's initialisation,
        // with the library's error as its cause.
        try {
            // C_Initialize must come before any other library call, including the slot query
            // below.
            Library.C_Initialize();
            // Passing true limits the list to slots that have a token present.
            int availableSlots[] = Library.C_GetSlotList(true);
            // Every registered partition gets the same groups, from getGroups(null).
            for (int slot : availableSlots)
                PKCS11Partition.register(slot, getGroups(null));

            // These flags let the provider accept a private key that has no certificate, and a
            // bare public key.
            UBCryptoProvider.allowPrivateKeyWithoutCertificate(true);
            UBCryptoProvider.allowPublicKey(true);
        } catch (CKR_Exception e) {
            throw new ProviderException(e);
        }
    }

    /** Singleton instance for the client */
    private static PKCS11Client instance = null;

    static {
        // This block comes after the initialising block, so the library is set up before the
        // instance exists.
        instance = new PKCS11Client();
    }

    /**
     * Returns the instance created in the second static block, which is set once the class has
     * loaded.
     */
    public static Client getInstance() {
        return instance;
    }

    @Override
    public X509Certificate selfSign(PrivateKeyObject key, String hashAlg, String subject, BigInteger serialNumber, int days)
            throws CertificateException {
        final Log log = Log.func("PKCS11Client.selfSign").log("subject", subject).end();

        try {
            // SHA-256 is the default when hashAlg is null or empty.
            HashType ht = HashType.SHA256;
            if (hashAlg != null && !hashAlg.isEmpty())
                ht = HashType.getFromName(hashAlg);

            char subj[] = subject.toCharArray();
            // toByteArray gives the big-endian two's-complement form, and a null serial number is
            // passed to the library as null.
            byte sn[] = (serialNumber == null) ? null : serialNumber.toByteArray();
            PKCS11Partition partition = (PKCS11Partition) key.getPartition();
            byte encoded[] = null;
            PKCS11Session session = null;

            try {
                // The session comes from the key's own partition. The finally returns it even when
                // acquireSession throws, in which case releaseSession receives null.
                session = (PKCS11Session) partition.acquireSession();
                encoded = Library.DYC_SelfSignX509(session.getHandle(), ((PKCS11Object) key).handle, ht.getPkcs11Mech(), subj, sn, days);
            } finally {
                partition.releaseSession(session);
            }

            // The returned bytes are parsed as X.509, so a malformed result fails here and is
            // wrapped below.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream is = new ByteArrayInputStream(encoded);
            return (X509Certificate) cf.generateCertificate(is);
        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);
        } finally {
            log.leave();
        }
    }

    @Override
    public CipherOper newCipherOperation() {
        return new PKCS11CipherOper();
    }

    @Override
    public MacOper newMacOperation() {
        return new PKCS11MacOper();
    }

    @Override
    public SignatureOper newSignatureOperation() {
        return new PKCS11SignatureOper();
    }

    @Override
    public DeriveOper newDeriveOperation() {
        return new PKCS11DeriveOper();
    }

    /** Unsupported */
    @Override
    public void initProviders(String[] servers, KeyStore trusted) {
        throw new ProviderException("Clientless configuration is not supported");
    }

    @Override
    public Partition getPartition(String name) {
        // The result can be null, and initProvider treats null as not found.
        return PKCS11Partition.get(name);
    }

    /** Initialize the PKCS#11 provider. See {@link Client#initProvider(String)} */
    @Override
    public Partition initProvider(String arg) {
        final Log log = Log.func("PKCS11Client.initProvider").log("configArg", arg).end();

        try {
            // The name is looked up in order: the argument, then the system property
            // ekm.partition, then the environment variable EKM_PARTITION.
            if (arg == null || arg.isEmpty())
                arg = System.getProperty("ekm.partition");
            if (arg == null || arg.isEmpty())
                arg = System.getenv().get("EKM_PARTITION");

            PKCS11Partition partition = PKCS11Partition.get(arg);
            // A name that matches no registered partition, including one that is still null after
            // the fallbacks, is reported as not found.
            if (partition == null)
                throw new ProviderException(String.format("Partition %s not found", arg));

            return partition;
        } catch (Exception e) {
            log.failed(e);
            // The exception is rethrown unchanged after logging, unlike selfSign, which wraps it.
            throw e;
        } finally {
            log.leave();
        }
    }

    /** Unsupported */
    @Override
    public Partition initProvider(KeyStore pfx, String pfxPass, Set<String> groups) {
        throw new ProviderException("Clientless configuration is not supported");
    }

    /** Unsupported */
    @Override
    public Partition initProvider(KeyStore pfx, String pfxPass) {
        throw new ProviderException("Clientless configuration is not supported");
    }
}
