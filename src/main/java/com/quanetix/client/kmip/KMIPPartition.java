package com.quanetix.client.kmip;

import com.quanetix.client.Partition;
import com.quanetix.client.Session;
import com.quanetix.common.Base64;
import com.quanetix.common.Converter;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.DRBGAesCtr;
import com.quanetix.common.crypto.X509;
import com.quanetix.kmip.request.RNGRetrieveRequest;
import com.quanetix.kmip.response.RNGRetrieveResponse;
import com.quanetix.provider.UBKeyStore;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

/** Implemenation of {@linkplain Partition}, for use with KMIP partitions */
public class KMIPPartition extends Partition {
    /** table of registered partitions */
    private static final HashMap<String, KMIPPartition> partitions = new HashMap<>();

    /** The simulator only partition */
    private static KMIPPartition simulator = null;

    /** Currently active default partition */
    private static KMIPPartition defaultPartition = null;

    /** Key store for this partition */
    private final UBKeyStore keyStore = new UBKeyStore(this);

    /** KMIP authentication for partition */
    KMIPAuth auth = new KMIPAuth(this);

    /** KMIP client certificate manager */
    private KeyManager[] keyManagers;

    /** Name of partition */
    private String name;

    //
    // These values are only used if we have delayed creation of the keyManager
    //
    private String clientName;
    /**
     * Delayed-provisioning settings, consumed by getKeyManagers when keyManagers is still null;
     * partitions built from a PFX leave them null.
     */
    private String templateName;
    private String activationCode;

    /**
     * Constructor
     *
     * @param name
     *            of partition
     * @param groups
     *              Partition authorization groups.
     */
    private KMIPPartition(String name, Set<String> groups) {
        super(groups);
        this.name = name;
    }

    /**
     * Extendded constructor to allow delay in provisioning the client.
     *
     * @param partitionName
     *              Partition name
     * @param clientName
     *              Client name if known, or null if the certificate must be obtained from KMIP using
     *              template and activation code.
     * @param templateName
     *              Template name from which the client certificate is obtained
     *              (only if non-null client name).
     * @param activationCode
     *              Activation code matching entry in template
     *              (only if non-null client name).
     * @param groups
     *              {@linkplain Partition} authorization groups.
     */
    private KMIPPartition(String partitionName, String clientName, String templateName, String activationCode, Set<String> groups) {
        super(groups);
        name = partitionName;
        this.clientName = clientName;
        this.templateName = templateName;
        this.activationCode = activationCode;
    }

    /**
     * Get KeyManagers for partition.  If none exist, register the partition with the
     * KMIP client now to obtain them.
     *
     * @return key manager array
     */
    synchronized KeyManager[] getKeyManagers() {
        // Provisioning runs lazily on first use under this instance's lock, so concurrent callers
        // register at most once per null check; registerPartition is expected to fill keyManagers,
        // otherwise null is returned.
        if (keyManagers == null) {
            KMIPClient.registerPartition(this, name, clientName, templateName, activationCode);
        }
        return keyManagers;
    }

    /**
     * Constructor
     *
     * @param name
     *            of partition
     * @param pfx
     *            client certificate key store chain
     * @param pfxPass
     *            password for certificate chain
     * @param groups
     *              Partition authorization groups.
     */
    private KMIPPartition(String name, KeyStore pfx, String pfxPass, Set<String> groups) {
        this(name, groups);
        setPfx(pfx, pfxPass);
    }

    /**
     * Load PFX into KeyStore
     *
     * @param pfxFileName
     *            name of PFX file.
     * @param pass
     *            password
     * @return KeyStore
     */
    private static KeyStore loadPfx(String pfxFileName, String pass) {
        Log log = Log.func("KMIPPartition.loadPfx").log("pfxFileName", pfxFileName).log("pass", pass != null).end();
        try {
            // A null password is passed through as a null char array, letting the PKCS#12 loader
            // proceed without one.
            char pwd[] = pass == null ? null : pass.toCharArray();
            KeyStore ks = KeyStore.getInstance("pkcs12");

            InputStream fis;
            // A "pfx:" prefix (any case) means the rest of the string is Base64 PKCS#12 content
            // rather than a file path; substring(4) skips exactly the four prefix characters.
            if (pfxFileName.toLowerCase().startsWith("pfx:")) {
                byte bin[] = Base64.decode(pfxFileName.substring(4));
                fis = new ByteArrayInputStream(bin);
            } else {
                fis = new FileInputStream(pfxFileName);
            }
            ks.load(fis, pwd);
            return ks;
        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);
        } finally {
            log.leave();
        }
    }

    /**
     * Get value from certificate indicated
     *
     * @param pfx
     *            certificate to parse
     * @param type
     *            item to extract
     * @return value (throws if not in certificate)
     */
    private static String getNameFromPfx(KeyStore pfx, String type) {
        try {
            Enumeration<String> aliases = pfx.aliases();
            // Only the first alias is inspected; a store holding several entries is named after
            // whichever alias the enumeration yields first.
            if (!aliases.hasMoreElements())
                throw new ProviderException("Empty store");
            X509Certificate cert = (X509Certificate) pfx.getCertificate(aliases.nextElement());
            if (cert == null)
                throw new ProviderException("Empty store");
            X500Principal principal = cert.getSubjectX500Principal();
            if (principal == null)
                throw new ProviderException("Invalid prinicpal");

            String ou = X509.getName(principal, type);
            if (ou == null)
                throw new ProviderException("Invalid prinicpal");
            return ou;
        } catch (KeyStoreException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Load and register partition from PFX (PKCS#12) file.
     *
     * @param pfxFileName
     *            file containing user's key.
     * @param pass
     *            password used to decrypt key information.
     * @param groups
     *              Partition authorization groups.
     * @return new partition
     */
    static synchronized KMIPPartition registerPfx(String pfxFileName, String pass, Set<String> groups) {
        KeyStore pfx = loadPfx(pfxFileName, pass);
        return registerPfx(pfx, pass, groups);
    }

    /**
     * Set client certificates for SSL connects.
     *
     * @param pfx
     *            keystore containing user's key.
     * @param pfxPass
     *            password used to decrypt key information.
     */
    void setPfx(KeyStore pfx, String pfxPass) {
        Log log = Log.func("KMIPPartition.setPfx").log("name", name).end();
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // pfxPass must be non-null here even though loadPfx accepts a null password.
            kmf.init(pfx, pfxPass.toCharArray());
            keyManagers = kmf.getKeyManagers();
        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);
        } finally {
            log.leave();
        }
    }

    /**
     * @param name
     *            the partition name to get
     * @return the partition
     */
    public static synchronized KMIPPartition get(String name) {
        if (name == null)
            return defaultPartition;
        return partitions.get(name);
    }

    /**
     * Load and register partition from keyStore
     *
     * @param pfx
     *            keystore containing user's key.
     * @param pass
     *            password used to decrypt key information.
     * @param groups
     *              Partition authorization groups.
     * @return new partition
     */
    static synchronized KMIPPartition registerPfx(KeyStore pfx, String pass, Set<String> groups) {
        // The partition name is the OU of the client certificate subject, so two PFX files with
        // the same OU map to one partition and the second file's key is ignored.
        String name = getNameFromPfx(pfx, "OU");

        KMIPPartition partition = partitions.get(name);
        // Registration is idempotent per name: an existing entry is returned unchanged, even if
        // groups or credentials differ.
        if (partition == null) {
            partition = new KMIPPartition(name, pfx, pass, groups);
            // The first partition registered by any path becomes the default used when get is
            // called with a null name.
            if (defaultPartition == null)
                defaultPartition = partition;
            partitions.put(name, partition);
        }
        return partition;
    }

    /**
     * Preregister, but do not connect, to a partition.  this allows a client implementation to register
     * the partition with configuration information and delay the actual connection until later (i.e., on
     * the first actual use).
     * @param partitionName
     *              Partition name
     * @param clientName
     *              Client name if known, or null if the certificate must be obtained from KMIP using
     *              template and activation code.
     * @param templateName
     *              Template name from which the client certificate is obtained
     *              (only if non-null client name).
     * @param activationCode
     *              Activation code matching entry in template
     *              (only if non-null client name).
     * @param groups
     *              {@linkplain Partition} authorization groups.
     * @return The registered partition (which was created if it was not pre-existing).
     */
    static synchronized KMIPPartition preRegister(String partitionName, String clientName, String templateName, String activationCode, Set<String> groups) {
        // If a partition of this name already exists, the client, template and activation code
        // given here are discarded.
        KMIPPartition partition = partitions.get(partitionName);

        if (partition == null) {
            partition = new KMIPPartition(partitionName, clientName, templateName, activationCode, groups);
            if (defaultPartition == null)
                defaultPartition = partition;
            partitions.put(partitionName, partition);
        }
        return partition;
    }

    /**
     * Register partition consisting solely of simulated objects.
     *
     * @return singleton simulator partition
     */
    static synchronized KMIPPartition registerSimulator() {
        if (simulator == null) {
            // The simulator replaces the current default unconditionally but is not added to the
            // name table, so get with its name returns null.
            simulator = defaultPartition = new KMIPPartition("sumulate", null);
        }
        return simulator;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UBKeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public Session acquireSession() {
        return new KMIPSession(this);
    }

    @Override
    public void login(char[] password) {
        // Login works on a copy of the partition's authentication state; save runs in finally so
        // the copy is written back whether or not login throws.
        KMIPAuth tempAuth = KMIPAuth.copy(this);
        try {
            tempAuth.login(new String(password));
        } finally {
            tempAuth.save();
        }
    }

    /** DRBG seeded from server randomness mixed with local randomness. */
    private DRBGAesCtr drbg = null;

    /** Check the drbg instance and create it if need be */
    private void checkDrbg() {
        // Lazy creation; the callers hold the partition's lock, so one generator is built.
        if (drbg != null)
            return;

        Log log = Log.func("KMIPPartition.genRandom").end();
        try {
            KMIPSession session = new KMIPSession(this);
            RNGRetrieveRequest req = new RNGRetrieveRequest();
            // The seed combines 16 server bytes with 16 local random bytes, 32 bytes in total, so
            // neither source alone determines the DRBG state.
            req.length = 16;
            RNGRetrieveResponse resp = (RNGRetrieveResponse) session.transmit(req);
            DRBGAesCtr generator = new DRBGAesCtr();
            generator.seed(Converter.concat(resp.data, CryptoRandom.generate(16)));
            // Assigned only after seeding succeeds, so a failed server request leaves drbg null
            // and the next call retries.
            drbg = generator;
        } catch (Exception e) {
            log.failed(e);
            throw e;
        } finally {
            log.leave();
        }
    }

    @Override
    public synchronized void seedRandom(byte[] seed) {
        checkDrbg();
        // Caller seed material is mixed into a DRBG that is first server-seeded, never used to
        // replace that initial seeding.
        drbg.seed(seed);
    }

    @Override
    public synchronized void genRandom(byte[] bytes) {
        checkDrbg();
        drbg.generate(bytes, 0, bytes.length);
    }
}
