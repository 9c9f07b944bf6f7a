/*
 * Defines a JCA security provider named UNBOUND that maps algorithm names to engine classes in
 * this package. Construction first obtains a partition from the Client singleton, either from a
 * configuration string or from a PFX keystore with its password and optional groups. It then calls
 * register(), which writes legacy string entries for ciphers, signatures, MACs, digests, key
 * agreement and random. register() also builds UBProviderService objects that carry the partition
 * and create key generators, key factories and the key store in newInstance. Static methods set
 * process-wide options: two key-access flags kept in package fields, and timeout, keep-alive and
 * retry settings forwarded to KMIPClient. selfSign issues a self-signed X.509 certificate for a
 * provider-backed RSA or EC private key.
 */
package com.quanetix.provider;

import com.quanetix.client.Client;
import com.quanetix.client.ObjectType;
import com.quanetix.client.Partition;
import com.quanetix.client.PrivateKeyObject;
import com.quanetix.client.kmip.KMIPClient;
import com.quanetix.common.Log;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * Main provider class. Optionally used to initialize crypto provider.
 */
public final class UBCryptoProvider extends Provider {

    /**
     * Cryptographic service provider name.
     */
    private static final String name = "UNBOUND";

    /**
     * Cryptographic service provider info.
     */
    private static final String info = "UnboundTech UKC security provider";

    /* package */
    static boolean allowedPrivateKeyWithoutCertificate = false;

    /* package */
    static boolean allowedPublicKey = false;

    /**
     * Enables/disables access to the private keys, not having an
     * associated certificate.
     *
     * @param allow When `true` access to such keys is allowed.
     *              When `false` access to such keys is denied.
     */
    public static void allowPrivateKeyWithoutCertificate(boolean allow) {
        // Opens a log scope named for this method with the argument recorded; end() returns the
        // Log that the catch and finally blocks below use.
        Log log = Log.func("UBCryptoProvider.allowPrivateKeyWithoutCertificate").
                log("allow", allow).
                end();
        try {
            // A plain static write with no synchronization; the field is package-private, so
            // classes in this package can read it directly, and it starts out false.
            allowedPrivateKeyWithoutCertificate = allow;
        }
        catch (Exception exc) {
            log.failed(exc);
            // Rethrowing a variable of type Exception compiles without a throws clause because the
            // try block can only throw unchecked exceptions, so the compiler narrows the rethrown
            // type; the other wrappers in this class use the same pattern.
            throw exc;
        }
        finally {
            // Runs on both the normal and the failure path, so each log scope opened above is left
            // exactly once.
            log.leave();
        }
    }

    /**
     * Enables/disables access to the public keys that do not have a certificate
     * associated with them.
     *
     * @param allow When `true` access to such keys is allowed.
     *              When `false` access to such keys is denied.
     */
    public static void allowPublicKey(boolean allow) {
        Log log = Log.func("UBCryptoProvider.allowedPublicKey").
                log("allow", allow).
                end();
        try {
            // Same log-and-rethrow wrapper as the private-key flag; this field also starts false
            // and is package-private.
            allowedPublicKey = allow;
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Global provider initialization.
     *
     * @param servers UKC server addresses.
     * @param trusted Trusted keys for server authentication.
     */
    public static void initialize(String[] servers, KeyStore trusted) {
        Log log = Log.func("UBCryptoProvider.initialize").
                end();
        try {
            // Passes the server list and trust store to the Client singleton; a failure is logged
            // and rethrown unchanged, not wrapped.
            Client.getInstance().initProviders(servers, trusted);
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Sets communication timeouts.
     *
     * @param connect Connection timeout.
     * @param read Read timeout.
     */
    public static void setCommTimeout(int connect, int read) {
        // Both timeouts are logged before being forwarded; nothing is converted here, so their
        // unit is whatever KMIPClient takes.
        Log log = Log.func("UBCryptoProvider.setCommTimeout").
                log("connect", connect).
                log("read", read).
                end();
        try {
            // A static call on the KMIPClient class, not on an instance, so the setting is not
            // tied to any one provider object.
            KMIPClient.setCommTimeout(connect, read);
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Sets communication keep-alive feature default.
     *
     * @param keepAlive If `true`, the communication channel is kept
     *  open between commands.
     */
    public static void setEnableKeepAlive(Boolean keepAlive) {
        // The parameter is a boxed Boolean, so a null is logged and passed on as is; no default is
        // substituted here.
        Log log = Log.func("UBCryptoProvider.setEnableKeepAlive").
                log("keepAlive", keepAlive).
                end();
        try {
            KMIPClient.setEnableKeepAlive(keepAlive);
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Sets number of transaction retries.
     *
     * @param retries Number of retries.
     */
    public static void setTransRetries(int retries) {
        Log log = Log.func("UBCryptoProvider.setTransRetries").
                log("retries", retries).
                end();
        try {
            // The retry count is passed through without a range check; zero or negative values are
            // not rejected here.
            KMIPClient.setTransRetries(retries);
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Sets retry suspension period.
     *
     * @param suspend Period to wait before retries.
     */
    public static void setRetrySuspend(int suspend) {
        Log log = Log.func("UBCryptoProvider.setRetrySuspend").
                log("suspend", suspend).
                end();
        try {
            // No range check is applied to the suspension period before it reaches KMIPClient.
            KMIPClient.setRetrySuspend(suspend);
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Constructor to configure and create a provider using an INI string.
     *
     * @param configArg Configuration string.
     */
    public UBCryptoProvider(String configArg) {
        // The Provider superclass is given the name UNBOUND, a version read from the manifest and
        // the info text before any initialization that could fail.
        super(name, Client.getVersionFromManifest(), info);

        Log log = Log.func("UBCryptoProvider").
                log("configArg", configArg).end();
        try {
            // A null partition from Client means there is nothing to serve for this configuration.
            Partition partition = Client.getInstance().initProvider(configArg);

            if (partition == null) {
                // Returning here skips register(), so the provider exposes no string entries and
                // no services, rather than services holding a null partition.
                return;
            }

            // provider services are not created until needed
            Service[] services = register(this, partition);
            for (Service s : services) {
                // putService adds the partition-bound service objects; by this point register()
                // has already written the string entries into the provider's property table.
                putService(s);
            }
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Constructor to create a provider using a PFX keystore and password.
     * @param pfx Keystore.
     * @param pfxPass Keystore password.
     */
    public UBCryptoProvider(KeyStore pfx, String pfxPass)
    {
        // Delegates with no group filter, so Client receives a null group set.
        this(pfx, pfxPass, null);
    }

    /**
     * Same flow as the string constructor, but the partition comes from a PFX keystore, its
     * password and an optional group set; there is no null-partition check, so register() runs
     * with whatever Client returns.
     */
    public UBCryptoProvider(KeyStore pfx, String pfxPass, Set<String> groups)
    {
        super(name, Client.getVersionFromManifest(), info);

        // Only the provider name is logged; this constructor does not write the keystore or its
        // password to the log.
        Log log = Log.func("UBCryptoProvider-pfx").
                log("name", name).end();
        try {
            Partition partition = Client.getInstance().initProvider(pfx, pfxPass, groups);

            // provider services are not created until needed
            Service[] services = register(this, partition);
            for (Service s : services) {
                putService(s);
            }
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    @Override
    public Provider configure(String configArg) {
        // Returns a new provider built from the string and leaves this instance unchanged, as
        // Provider.configure returns the configured provider rather than altering the receiver.
        return new UBCryptoProvider(configArg);
    }


    /**
     * Default constructor; creates the provider with no configuration string.
     */
    public UBCryptoProvider() {
        // Chains to the string constructor with a null configuration; whether services get
        // registered depends on Client.initProvider returning a non-null partition for null.
        this(null);
    }

    /**
     * Key entry of the UBKeyStore.
     *
     */
    public final static class KeyEntry extends UBKeyStoreEntry {
        /**
         * Constructor.
         *
         * @param key The private key.
         * @param kp Additional key parameters.
         */
        public KeyEntry(PrivateKey key, KeyParameters kp) {
            // Each KeyEntry constructor forwards to UBKeyStoreEntry; the overloads differ by key
            // kind and by whether KeyParameters are given.
            super(key, kp);
        }

        /**
         * Constructor.
         *
         * @param key The public key.
         * @param kp Additional key parameters.
         */
        public KeyEntry(PublicKey key, KeyParameters kp) {
            super(key, kp);
        }

        /**
         * Constructor.
         *
         * @param key The private key.
         */
        public KeyEntry(PrivateKey key) {
            super(key);
        }

        /**
         * Constructor.
         *
         * @param key The public key.
         */
        public KeyEntry(PublicKey key) {
            super(key);
        }

    }

    /**
     * Generates self-signed certificate.
     *
     * @param key Private key.
     * @param hashAlg Hash algorithm name.
     * @param subject The subject field.
     * @param serialNumber The serial number.
     * @param days Number of days that the certificate is valid.
     * @return The generated certificate.
     * @throws CertificateException On certificate generation error.
     */
    public static X509Certificate selfSign(PrivateKey key, String hashAlg, String subject, BigInteger serialNumber, int days) throws CertificateException {
        PrivateKeyObject keyObj;
        // Only this provider's EC and RSA private keys carry a PrivateKeyObject; any other
        // PrivateKey, including null because instanceof is false for null, ends in
        // IllegalArgumentException before Client is reached.
        if(key instanceof UBECPrivateKey)
            keyObj = ((UBECPrivateKey)key).getObject();
        else if(key instanceof UBRSAPrivateKey)
            keyObj = ((UBRSAPrivateKey)key).getObject();
        else
            throw new IllegalArgumentException("Invalid key type");

        // Hash name, subject, serial number and validity in days are passed to Client unchanged.
        return Client.getInstance().selfSign(keyObj, hashAlg, subject, serialNumber, days);
    }

    /**
     * Generates self-signed certificate.
     *
     * @param key Private key.
     * @param hashAlg Hash algorithm name.
     * @param subject The subject field.
     * @param serialNumber The serial number.
     * @param days Number of days that the certificate is valid.
     * @return The generated certificate.
     * @throws CertificateException On certificate generation error.
     */
    public X509Certificate SelfSign(PrivateKey key, String hashAlg, String subject, BigInteger serialNumber, int days) throws CertificateException {
        Log log = Log.func("UBCryptoProvider.SelfSign").
                log("subject", subject).
                end();
        try {
            // Instance wrapper around the static selfSign that logs only the subject; a
            // CertificateException, or the IllegalArgumentException for a foreign key, is logged
            // and rethrown.
            return selfSign(key, hashAlg, subject, serialNumber, days);
        }
        catch (Exception exc) {
            log.failed(exc);
            throw exc;
        }
        finally {
            log.leave();
        }
    }

    /**
     * Joins names with '|', the separator JCA uses in attribute values: appending PKCS1PADDING to
     * an empty buffer gives PKCS1PADDING, then NOPADDING gives PKCS1PADDING|NOPADDING.
     */
    private static void appendMode(StringBuffer buf, String value) {
        if (buf.length() > 0) {
            buf.append("|");
        }
        buf.append(value);
    }

    /**
     * Service registration.
     *
     *
     * @param provider The provider to register to.
     * @param partition Partition to use.
     *
     * @return Array of registered services.
     */
    public static Service[] register(Provider provider, Partition partition) {
        // Derived from the class itself, so keyPkg is com.quanetix.provider. and keyPkg +
        // "UBRSACipher" names com.quanetix.provider.UBRSACipher.
        String keyPkg = UBCryptoProvider.class.getPackage().getName() + ".";

        // RSA
        String algoName = "RSA";
        // A '|'-separated list used as the SupportedKeyClasses attribute, so RSA cipher and
        // signature entries advertise both the private and the public key interfaces.
        String algoType = "java.security.interfaces.RSAPrivateKey|java.security.interfaces.RSAPublicKey";
        // Legacy entries map a Type.Algorithm key to a class name that the JCA instantiates by
        // reflection; the RSA key factory and generator also appear among the partition-bound
        // services built at the end of this method.
        provider.put("KeyFactory." + algoName, keyPkg + "UBRSAKeyFactory");
        provider.put("KeyPairGenerator." + algoName, keyPkg + "UBRSAKeyPairGenerator");
        // Alias entries map an OID, with and without the OID. prefix, to the standard name, so a
        // lookup by either form reaches the same entry.
        provider.put("Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1", algoName);
        provider.put("Alg.Alias.KeyPairGenerator.OID.1.2.840.113549.1.1", algoName);

        StringBuffer modes = new StringBuffer();
        appendMode(modes, "PKCS1PADDING");
        appendMode(modes, "NOPADDING");
        // The OAEP variants are pre-joined into one string, so this call adds six names and the
        // finished list holds eight paddings.
        appendMode(modes, "OAEPPADDING"
            + "|OAEPWITHSHA1ANDMGF1PADDING"
            + "|OAEPWITHSHA-1ANDMGF1PADDING"
            + "|OAEPWITHSHA-256ANDMGF1PADDING"
            + "|OAEPWITHSHA-384ANDMGF1PADDING"
            + "|OAEPWITHSHA-512ANDMGF1PADDING");

        // The cipher entries are written only when at least one padding was appended.
        if (modes.length() > 0) {
            provider.put("Cipher." + algoName, keyPkg + "UBRSACipher");
            // Attribute keys are the entry name, a space and the attribute name; only ECB is
            // advertised as a mode.
            provider.put("Cipher." + algoName + " SupportedModes", "ECB");
            provider.put("Cipher." + algoName + " SupportedKeyClasses", algoType);
            provider.put("Cipher." + algoName + " SupportedPaddings", modes.toString());
        }

        String algoAlias = "NONEwith" + algoName; // no digest
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        // The part after '$' is a nested class per digest, so NONEwithRSA resolves to
        // UBRSASignature$NONE; algoAlias is rebuilt for each block that follows.
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$NONE");

        algoAlias = "SHA1with" + algoName;
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$SHA1");
        provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.5", algoAlias);
        provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.5", algoAlias);
        provider.put("Alg.Alias.Signature.1.3.14.3.2.29", algoAlias);

        algoAlias = "SHA256with" + algoName;
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$SHA256");
        provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.11", algoAlias);
        provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.11", algoAlias);

        algoAlias = "SHA384with" + algoName;
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$SHA384");
        provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.12", algoAlias);
        provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.12", algoAlias);

        algoAlias = "SHA512with" + algoName;
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$SHA512");
        provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.13", algoAlias);
        provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.13", algoAlias);

        algoAlias = "SHA3-256with" + algoName;
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$SHA3_256");
        provider.put("Alg.Alias.Signature.2.16.840.1.101.3.4.3.14", algoAlias);
        provider.put("Alg.Alias.Signature.OID.2.16.840.1.101.3.4.3.14", algoAlias);

        algoAlias = "SHA3-384with" + algoName;
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$SHA3_384");
        provider.put("Alg.Alias.Signature.2.16.840.1.101.3.4.3.15", algoAlias);
        provider.put("Alg.Alias.Signature.OID.2.16.840.1.101.3.4.3.15", algoAlias);

        algoAlias = "SHA3-512with" + algoName;
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignature$SHA3_512");
        provider.put("Alg.Alias.Signature.2.16.840.1.101.3.4.3.16", algoAlias);
        provider.put("Alg.Alias.Signature.OID.2.16.840.1.101.3.4.3.16", algoAlias);

        algoAlias = "RSASSA-PSS";
        // RSASSA-PSS uses its own class rather than a nested variant of UBRSASignature.
        provider.put("Signature." + algoAlias, keyPkg + "UBRSASignaturePSS");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.10", algoAlias);
        provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.10", algoAlias);

        // ECDSA
        algoName = "EC";
        // From here on SupportedKeyClasses for EC signatures and ECDH lists only ECPrivateKey, so
        // public-key classes are not advertised for these entries.
        algoType = "java.security.interfaces.ECPrivateKey";
        // EllipticCurve becomes an alias of EC; the EC key factory has no string entry here and
        // comes from the service list below.
        provider.put("Alg.Alias.KeyFactory.EllipticCurve", algoName);
        algoAlias = "NONEwithECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$Raw");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "SHA1withECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$SHA1");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "SHA256withECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$SHA256");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "SHA384withECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$SHA384");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "SHA512withECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$SHA512");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "SHA3-256withECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$SHA3_256");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "SHA3-384withECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$SHA3_384");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "SHA3-512withECDSA";
        provider.put("Signature." + algoAlias, keyPkg + "UBECDSASignature$SHA3_512");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);
        algoAlias = "Schnorr";
        // Schnorr shares the EC key-class restriction set above.
        provider.put("Signature." + algoAlias, keyPkg + "UBSchnorrSignature");
        provider.put("Signature." + algoAlias + " SupportedKeyClasses", algoType);

        // Key Agreement
        provider.put("KeyAgreement.ECDH SupportedKeyClasses", algoType);
        // algoType still holds the EC private key interface, so plain ECDH gets the same
        // restriction; the KDF variants below carry no SupportedKeyClasses attribute.
        provider.put("KeyAgreement.ECDH", keyPkg + "UBECDHKeyAgreement$Raw");
        provider.put("KeyAgreement.ECDHWITHSHA1KDF", keyPkg + "UBECDHKeyAgreement$SHA1");
        provider.put("KeyAgreement.ECDHWITHSHA256KDF", keyPkg + "UBECDHKeyAgreement$SHA256");
        provider.put("KeyAgreement.ECDHWITHSHA384KDF", keyPkg + "UBECDHKeyAgreement$SHA384");
        provider.put("KeyAgreement.ECDHWITHSHA512KDF", keyPkg + "UBECDHKeyAgreement$SHA512");

        // XDH
        algoName = "XDH";
        // XDH, EdDSA, Ed25519 and Ed448 follow one shape: a key pair generator, an alias entry and
        // a key factory, each also rebuilt as a partition-bound service below.
        provider.put("KeyPairGenerator." + algoName, keyPkg + "UBXDHKeyPairGenerator");
        provider.put("Alg.Alias.KeyPairGenerator." + algoName, algoName);
        provider.put("KeyFactory." + algoName, keyPkg + "UBXDHKeyFactory");
        // XDH key agreement and the EdDSA signatures accept the generic PublicKey and PrivateKey
        // interfaces, a wider match than the EC entries.
        provider.put("KeyAgreement." + algoName + " SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");
        provider.put("KeyAgreement." + algoName, keyPkg + "UBXDHKeyAgreement");

        // EdDSA
        algoName = "EdDSA";
        provider.put("KeyPairGenerator." + algoName, keyPkg + "UBEDKeyPairGenerator$Eddsa");
        provider.put("Alg.Alias.KeyPairGenerator." + algoName, algoName);
        provider.put("KeyFactory." + algoName, keyPkg + "UBEDKeyFactory$Eddsa");


        // Ed25519
        algoName = "Ed25519";
        provider.put("KeyPairGenerator." + algoName, keyPkg + "UBEDKeyPairGenerator$Ed25519");
        provider.put("Alg.Alias.KeyPairGenerator." + algoName, algoName);
        provider.put("KeyFactory." + algoName, keyPkg + "UBEDKeyFactory$Ed25519");

        // Ed448
        algoName = "Ed448";
        provider.put("KeyPairGenerator." + algoName, keyPkg + "UBEDKeyPairGenerator$Ed448");
        provider.put("Alg.Alias.KeyPairGenerator." + algoName, algoName);
        provider.put("KeyFactory." + algoName, keyPkg + "UBEDKeyFactory$Ed448");

        // EdDSA for both Ed25519 and Ed448
        provider.put("Signature.EdDSA", keyPkg + "UBEDDSASignature$Eddsa");
        // Listing both key interfaces lets the generic EdDSA class match keys of either curve,
        // while Ed25519 and Ed448 also get their own classes below.
        provider.put("Signature.EdDSA SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");

        // Ed25519
        algoName = "Ed25519";
        provider.put("Signature." + algoName, keyPkg + "UBEDDSASignature$Ed25519");
        provider.put("Signature." + algoName + " SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");
        

        // Ed448
        algoName = "Ed448";
        provider.put("Signature." + algoName, keyPkg + "UBEDDSASignature$Ed448");
        provider.put("Signature." + algoName + " SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");

        // AES
        algoName = "AES";
        // keyType names the provider's own secret key class, so the AES, DES and DESede cipher
        // entries advertise support for UBSecretKey instances.
        String keyType = keyPkg + "UBSecretKey";
        // AESWrap is a separate nested cipher class and gets no mode, padding or key-class
        // attributes.
        provider.put("Cipher.AESWrap", keyPkg + "UBSecretKeyCipher$AESWrap");
        provider.put("Cipher." + algoName, keyPkg + "UBSecretKeyCipher$" + algoName);
        // Requests naming any of these seven modes and two paddings resolve to the single
        // UBSecretKeyCipher$AES class.
        provider.put("Cipher." + algoName + " SupportedModes", "ECB|CBC|OFB128|CFB128|CTR|GCM|CCM");
        provider.put("Cipher." + algoName + " SupportedPaddings", "NOPADDING|PKCS5PADDING");
        provider.put("Cipher." + algoName + " SupportedKeyFormats", "RAW");
        provider.put("Cipher." + algoName + " SupportedKeyClasses", keyType);

        // CMAC and GMAC are nested in UBMac next to the HMAC variants.
        provider.put("Mac.CMAC", keyPkg + "UBMac$CMAC");
        provider.put("Mac.GMAC", keyPkg + "UBMac$GMAC");

        // DES
        algoName = "DES";
        provider.put("Cipher." + algoName, keyPkg + "UBSecretKeyCipher$" + algoName);
        // DES lists the 64-bit feedback variants, matching its 64-bit block, where AES lists
        // OFB128 and CFB128 for its 128-bit block.
        provider.put("Cipher." + algoName + " SupportedModes", "ECB|CBC|OFB64|CFB64");
        provider.put("Cipher." + algoName + " SupportedPaddings", "NOPADDING|PKCS5PADDING");
        provider.put("Cipher." + algoName + " SupportedKeyFormats", "RAW");
        provider.put("Cipher." + algoName + " SupportedKeyClasses", keyType);

        // ChaCha
        algoName = "ChaCha20";
        // The ChaCha20 entries carry no attributes, so no mode, padding or key-class filtering is
        // attached to them.
        provider.put("Cipher." + algoName, keyPkg + "UBSecretKeyCipher$" + algoName);
        algoName = "ChaCha20-Poly1305";
        // A hyphen is not legal in a Java identifier, so ChaCha20-Poly1305 maps to the nested
        // class ChaCha20Poly1305.
        provider.put("Cipher." + algoName, keyPkg + "UBSecretKeyCipher$ChaCha20Poly1305");

        // 3DES
        algoName = "DESede";
        provider.put("Cipher." + algoName + " SupportedKeyFormats", "RAW");
        provider.put("Cipher." + algoName + " SupportedKeyClasses", keyType);
        // The JCA name DESede maps to the nested class DES3.
        provider.put("Cipher." + algoName, keyPkg + "UBSecretKeyCipher$DES3");
        provider.put("Cipher." + algoName + " SupportedModes", "ECB|CBC|OFB64|CFB64");
        provider.put("Cipher." + algoName + " SupportedPaddings", "NOPADDING|PKCS5PADDING");
        provider.put("Cipher." + algoName + " SupportedKeyFormats", "RAW");
        provider.put("Cipher." + algoName + " SupportedKeyClasses", keyType);

        // HMAC
        provider.put("Mac.Hmac SupportedKeyFormats", "RAW");
        provider.put("Mac.Hmac SupportedKeyClasses", keyType);
        algoName = "HmacSHA1";
        // algoType is reused to hold the full class name for each HMAC entry.
        algoType = keyPkg + "UBMac$" + algoName;
        provider.put("Mac." + algoName, algoType);
        provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.7", algoName);
        provider.put("Alg.Alias.Mac.1.2.840.113549.2.7", algoName);
        algoName = "HmacSHA256";
        algoType = keyPkg + "UBMac$" + algoName;
        provider.put("Mac." + algoName, algoType);
        provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.9", algoName);
        provider.put("Alg.Alias.Mac.1.2.840.113549.2.9", algoName);
        algoName = "HmacSHA384";
        algoType = keyPkg + "UBMac$" + algoName;
        provider.put("Mac." + algoName, algoType);
        provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.10", algoName);
        provider.put("Alg.Alias.Mac.1.2.840.113549.2.10", algoName);
        algoName = "HmacSHA512";
        algoType = keyPkg + "UBMac$" + algoName;
        provider.put("Mac." + algoName, algoType);
        provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.11", algoName);
        provider.put("Alg.Alias.Mac.1.2.840.113549.2.11", algoName);
        algoName = "HmacSHA3-256";
        // The SHA3 MAC classes use underscores because '-' is not legal in identifiers, while the
        // registered algorithm names keep the hyphen.
        algoType = keyPkg + "UBMac$" + "HmacSHA3_256";
        provider.put("Mac." + algoName, algoType);
        provider.put("Alg.Alias.Mac.OID.2.16.840.1.101.3.4.2.14", algoName);
        provider.put("Alg.Alias.Mac.2.16.840.1.101.3.4.2.14", algoName);
        algoName = "HmacSHA3-384";
        algoType = keyPkg + "UBMac$" + "HmacSHA3_384";
        provider.put("Mac." + algoName, algoType);
        provider.put("Alg.Alias.Mac.OID.2.16.840.1.101.3.4.2.15", algoName);
        provider.put("Alg.Alias.Mac.2.16.840.1.101.3.4.2.15", algoName);
        algoName = "HmacSHA3-512";
        algoType = keyPkg + "UBMac$" + "HmacSHA3_512";
        provider.put("Mac." + algoName, algoType);
        provider.put("Alg.Alias.Mac.OID.2.16.840.1.101.3.4.2.16", algoName);
        provider.put("Alg.Alias.Mac.2.16.840.1.101.3.4.2.16", algoName);

        // Hash
        algoType = "MessageDigest.";

        // algoType now holds the MessageDigest. prefix; SHA is the primary name, with SHA-1 and
        // SHA1 as aliases of it.
        algoName = "SHA";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA1");
        provider.put("Alg.Alias.MessageDigest.SHA-1", algoName);
        provider.put("Alg.Alias.MessageDigest.SHA1", algoName);

        algoName = "SHA-256";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA256");

        algoName = "SHA-384";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA384");

        algoName = "SHA-512";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA512");

        algoName = "SHA3-224";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA3_224");

        algoName = "SHA3-256";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA3_256");

        algoName = "SHA3-384";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA3_384");

        algoName = "SHA3-512";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$SHA3_512");

        algoName = "Keccak-224";
        // Keccak digests get classes of their own beside the SHA3 ones.
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$Keccak_224");

        algoName = "Keccak-256";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$Keccak_256");

        algoName = "Keccak-384";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$Keccak_384");

        algoName = "Keccak-512";
        provider.put(algoType + algoName, keyPkg + "UBMessageDigest$Keccak_512");

        // Registered under the provider name constant, so it is requested as SecureRandom
        // algorithm UNBOUND.
        provider.put("SecureRandom." + name, keyPkg + "UBRandom");

        // These engines need the partition, so they are service objects whose mode picks the
        // engine instead of reflection-created entries: eleven algorithm names each get a factory
        // and a generator, plus one PKCS11 KeyStore, 23 in all. Secret-key services also carry an
        // ObjectType, so one factory class and one generator class serve AES, DES, DESede,
        // ChaCha20 and HMAC.
        UBProviderService[] services = new UBProviderService[]{
            new UBProviderService(provider, "KeyFactory", "RSA", UBProviderService.RSA_IMPORT, null),
            new UBProviderService(provider, "KeyPairGenerator", "RSA", UBProviderService.RSA_GEN, null),
            new UBProviderService(provider, "KeyFactory", "EC", UBProviderService.EC_IMPORT, null),
            new UBProviderService(provider, "KeyPairGenerator", "EC", UBProviderService.EC_GEN, null),
            new UBProviderService(provider, "SecretKeyFactory", "AES", UBProviderService.SECRET_IMPORT, ObjectType.AES),
            new UBProviderService(provider, "KeyGenerator", "AES", UBProviderService.SECRET_GEN, ObjectType.AES),
            new UBProviderService(provider, "SecretKeyFactory", "DES", UBProviderService.SECRET_IMPORT, ObjectType.DES),
            new UBProviderService(provider, "KeyGenerator", "DES", UBProviderService.SECRET_GEN, ObjectType.DES),
            new UBProviderService(provider, "SecretKeyFactory", "DESede", UBProviderService.SECRET_IMPORT, ObjectType.DES3),
            new UBProviderService(provider, "KeyGenerator", "DESede", UBProviderService.SECRET_GEN, ObjectType.DES3),
            new UBProviderService(provider, "SecretKeyFactory", "ChaCha20", UBProviderService.SECRET_IMPORT, ObjectType.ChaCha20),
            new UBProviderService(provider, "KeyGenerator", "ChaCha20", UBProviderService.SECRET_GEN, ObjectType.ChaCha20),
            new UBProviderService(provider, "SecretKeyFactory", "HMAC", UBProviderService.SECRET_IMPORT, ObjectType.GenericSecret),
            new UBProviderService(provider, "KeyGenerator", "HMAC", UBProviderService.SECRET_GEN, ObjectType.GenericSecret),
            new UBProviderService(provider, "KeyFactory", "XDH", UBProviderService.XDH_IMPORT, null),
            new UBProviderService(provider, "KeyPairGenerator", "XDH", UBProviderService.XDH_GEN, null),
            new UBProviderService(provider, "KeyFactory", "EdDSA", UBProviderService.EDDSA_IMPORT, null),
            new UBProviderService(provider, "KeyPairGenerator", "EdDSA", UBProviderService.EDDSA_GEN, null),
            new UBProviderService(provider, "KeyFactory", "Ed25519", UBProviderService.ED25519_IMPORT, null),
            new UBProviderService(provider, "KeyPairGenerator", "Ed25519", UBProviderService.ED25519_GEN, null),
            new UBProviderService(provider, "KeyFactory", "Ed448", UBProviderService.ED448_IMPORT, null),
            new UBProviderService(provider, "KeyPairGenerator", "Ed448", UBProviderService.ED448_GEN, null),
            new UBProviderService(provider, "KeyStore", "PKCS11", UBProviderService.KEY_STORE, null)
        };

        // put partition object to each service
        for (UBProviderService s : services) {
            // The constructor does not take the partition, so it is set here before the array is
            // returned, and the services the constructors register already hold it.
            s.partition = partition;
        }

        // The caller decides whether to register the array; register itself never calls
        // putService.
        return services;
    }

    /**
     * Service whose engine comes from a switch on mode rather than from reflection on a class
     * name, so each engine can be built with the partition.
     */
    final static class UBProviderService extends Provider.Service {

        /**
         * Mode codes chosen per service in register(); they must stay distinct because newInstance
         * switches on them, and KEY_STORE sits apart at 100.
         */
        final static int RSA_GEN = 0;
        final static int RSA_IMPORT = 1;
        final static int EC_GEN = 2;
        final static int EC_IMPORT = 3;
        final static int SECRET_IMPORT = 4;
        final static int SECRET_GEN = 5;
        final static int XDH_GEN = 6;
        final static int XDH_IMPORT = 7;
        final static int EDDSA_GEN = 8;
        final static int EDDSA_IMPORT = 9;
        final static int ED25519_GEN = 10;
        final static int ED25519_IMPORT = 11;
        final static int ED448_GEN = 12;
        final static int ED448_IMPORT = 13;
        final static int KEY_STORE = 100;

        /**
         * Package-private and not final, so register() can assign it after construction; every
         * engine this service creates is bound to it.
         */
        Partition partition;
        private final int mode;
        private final ObjectType objectType;

        UBProviderService(Provider provider, String type, String algorithm, int mode, ObjectType objectType) {
            // The class name is empty and aliases and attributes are null, since newInstance below
            // never loads a class by name.
            super(provider, type, algorithm, "", null, null);
            this.mode = mode;
            this.objectType = objectType;
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            // Reports every parameter as unsupported, whatever its type; engines are picked by
            // mode alone.
            return false;
        }

        @Override
        public Object newInstance(Object arg) {
            // The arg parameter is ignored; each call builds a new engine bound to the partition,
            // except KEY_STORE, which delegates to the partition.
            switch (mode) {
                case RSA_GEN:
                    return new UBRSAKeyPairGenerator(partition);
                case RSA_IMPORT:
                    return new UBRSAKeyFactory(partition);
                case EC_GEN:
                    return new UBECKeyPairGenerator(partition);
                case EC_IMPORT:
                    return new UBECKeyFactory(partition);
                case SECRET_GEN:
                    // In the shown switch only the SECRET_GEN and SECRET_IMPORT cases use
                    // objectType, which tells the shared class which secret kind, such as AES or
                    // DES3, to handle.
                    return new UBSecretKeyGenerator(partition, objectType);
                case SECRET_IMPORT:
                    return new UBSecretKeyFactory(partition, objectType);
                case XDH_GEN:
                    return new UBXDHKeyPairGenerator(partition);
                case XDH_IMPORT:
                    return new UBXDHKeyFactory(partition);
                case EDDSA_GEN:
                    return new UBEDKeyPairGenerator.Eddsa(partition);
                case EDDSA_IMPORT:
                    return new UBEDKeyFactory.Eddsa(partition);
                case ED25519_GEN:
                    return new UBEDKeyPairGenerator.Ed25519(partition);
                case ED25519_IMPORT:
                    return new UBEDKeyFactory.Ed25519(partition);
                case ED448_GEN:
                    return new UBEDKeyPairGenerator.Ed448(partition);
                case ED448_IMPORT:
                    return new UBEDKeyFactory.Ed448(partition);
                case KEY_STORE:
                    // With a null partition this line throws NullPointerException.
                    return partition.getKeyStore();
                default:
                    // An unknown mode yields null instead of an exception.
                    return null;
            }
        }
    }
}
