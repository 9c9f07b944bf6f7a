/*
 * Provides the process-wide client entry point that sets up KMIP server access and hands out
 * partitions and operation objects. Initialization runs once under the KMIPClient.class monitor:
 * the server list and trusted CA go to KMIPServer and KMIPConnection, or the UKC_SIMULATE setting
 * switches to a native simulator partition instead. initProvider(String) reads settings through
 * getConfig, optionally from a config file. It then builds a partition from an existing PFX or
 * pre-registers one, and finally applies communication tuning. registerPartition enrolls a client
 * by sending a CSR, then stores the returned certificate chain with a freshly generated key in an
 * in-memory key store for the partition.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.CipherOper;
import com.quanetix.client.Client;
import com.quanetix.client.DeriveOper;
import com.quanetix.client.MacOper;
import com.quanetix.client.Partition;
import com.quanetix.client.PrivateKeyObject;
import com.quanetix.client.SignatureOper;
import com.quanetix.common.Config;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.PKCS10;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.common.crypto.X509;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.request.dy.DyLocateRequest;
import com.quanetix.kmip.request.dy.DyRegisterClientRequest;
import com.quanetix.kmip.response.dy.DyLocateResponse;
import com.quanetix.kmip.response.dy.DyRegisterClientResponse;
import com.quanetix.provider.UBCryptoProvider;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/*
 * The client library for Unbound KMIP
 *
 */
public class KMIPClient extends Client {
    /**
     * Keys passed to getConfig; the trailing comments show the expected value forms.
     */
    private static final String ENV_SERVERS = "UKC_SERVERS";                                // UKC_SERVERS=servers:port,server:port
    private static final String ENV_PFX = "UKC_PFX";                                        // UKC_PFX=pfx.xft
    private static final String ENV_PFX_PASS = "UKC_PFX_PASS";                              // UKC_PFX_PASS=password
    private static final String ENV_CA = "UKC_CA";                                          // UKC_CA=kms.cer
    private static final String ENV_CLIENT_NAME = "UKC_CLIENT_NAME";
    private static final String ENV_TEMPLATE_NAME = "UKC_TEMPLATE_NAME";
    private static final String ENV_PARTITION_NAME = "UKC_PARTITION_NAME";
    private static final String ENV_ACTIVATION_CODE = "UKC_ACTIVATION_CODE";
    /**
     * Read by initConnectionParameters; each of these five is applied only if its value parses as
     * an int, otherwise the current setting is kept.
     */
    private static final String ENV_CONNECT_TIMEOUT = "UKC_COM_CONNECT_TIMEOUT";            // connection timeout, in seconds
    private static final String ENV_READ_TIMEOUT = "UKC_COM_READ_TIMEOUT";                  // read timeout, in seconds
    private static final String ENV_ENABLE_KEEP_ALIVE = "UKC_COM_ENABLE_KEEP_ALIVE";        // boolean, enable header Connection:keep-alive
    private static final String ENV_RETRIES_TRANSMIT = "UKC_COM_RETRIES_TRANSMIT";          // retry communication errors
    private static final String ENV_RETRY_SUSPEND = "UKC_COM_RETRY_SUSPEND";                // time, in mS, to suspend between communication retries

    /**
     * Set by initProviders or by the simulator path, always under the KMIPClient.class monitor;
     * once true, later initialization calls return early, so the server list and CA stay fixed for
     * the life of the process.
     */
    private static boolean initialized = false;
    /**
     * Partition returned in simulator mode; stays null when initialization happened through the
     * server path.
     */
    static KMIPPartition simulator = null;

    /**
     * Created at class load, so getInstance needs no locking.
     */
    private static final KMIPClient instance = new KMIPClient();

    // transmit a request to the native simulator library
    static native byte[] simTransmit(byte[] in);

    public static Client getInstance() {
        return instance;
    }

    /**
     * Set connection timeout
     *
     * @param connect
     *           The connection timeout in seconds
     * @param read
     *           The read timeout in seconds
     */
    public static void setCommTimeout(int connect, int read) {
        // Values are stored statically in KMIPConnection, so they apply to requests from every
        // partition, not just one.
        KMIPConnection.setCommTimeout(connect, read);
    }

    /**
     * Enable connection header Connection:keep-alive
     *
     * @param keepAlive
     *           enable
     */
    public static void setEnableKeepAlive(boolean keepAlive) {
        KMIPConnection.setEnableKeepAlive(keepAlive);
    }

    /**
     * Set number of re-tries, retry-able communication errors
     *
     * @param retries
     *           The number of retries
     */
    public static void setTransRetries(int retries) {
        KMIPConnection.setTransRetries(retries);
    }

    /**
     * Set number of milliseconds to suspend communication retries
     *
     * @param suspend
     *           The time, in milliseconds, to suspend
     */
    public static void setRetrySuspend(int suspend) {
        KMIPConnection.setRetrySuspend(suspend);
    }

    /*
     * Register a KMIP client and initialise a new Partition.
     *
     * <p>
     *
     * @param partition
     *           The partition to register
     * @param partitionName
     *           The partition name
     * @param clientName
     *           The client (host) name, DNS, or null to use system name
     * @param activationCode
     *           The activation code
     * @param templateName
     *           The client template name
     */
    static void registerPartition(KMIPPartition partition, String partitionName, String clientName, String templateName, String activationCode) {
        // The activation code is masked as *** here; only whether one was given appears in the
        // log.
        Log log = Log.func("KMIPClient.registerPartition")
            .log("partitionName", partitionName)
            .log("clientName", clientName)
            .log("templateName", templateName)
            .log("activationCode", activationCode == null ? null : "***")
            .end();
        try {
            // Gathers every IPv4 address on every interface, loopback included, for the
            // certificate request's alternative names; IPv6 addresses are skipped.
            ArrayList<InetAddress> ipList = new ArrayList<InetAddress>();
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface n = e.nextElement();
                Enumeration<InetAddress> ee = n.getInetAddresses();
                while (ee.hasMoreElements()) {
                    InetAddress i = ee.nextElement();
                    if (i instanceof Inet4Address) {
                        ipList.add(i);
                    }
                }
            }
            // With no IPv4 address found, null is passed as the IP list rather than an empty
            // array.
            InetAddress[] ip = ipList.isEmpty() ? null : ipList.toArray(new InetAddress[ipList.size()]);

            // A null client name falls back to the local host name, which then serves as CSR
            // common name, alternative name, request name and key-store alias.
            if (clientName == null) {
                clientName = InetAddress.getLocalHost().getHostName();
            }

            // A new 256-bit EC key pair is made for each registration; only the CSR carrying the
            // public key is sent to the server.
            KeyPairGenerator gen = SystemProvider.KeyPairGenerator.getInstance("EC");
            gen.initialize(256);
            KeyPair keyPair = gen.generateKeyPair();

            // Subject CN is the client name and OU the partition name; the activation code travels
            // as the challenge password, and signing with the new private key proves possession of
            // it.
            PKCS10 pkcs10 = new PKCS10(keyPair.getPublic());
            pkcs10.setSubjectName("CN", clientName);
            pkcs10.setSubjectName("OU", partitionName);
            pkcs10.setChallengePassword(activationCode);
            pkcs10.setAlternativeSubjectName(new String[]{ clientName }, ip);
            pkcs10.sign(keyPair.getPrivate(), "SHA256");
            byte[] csr = pkcs10.exportDer();

            DyRegisterClientRequest req = new DyRegisterClientRequest();
            req.csr = csr;
            req.name = clientName;
            req.partitionName = partitionName;
            req.template = templateName;
            // No partition is passed to the session; the client has no certificate until this
            // response arrives.
            KMIPSession session = new KMIPSession(null);
            DyRegisterClientResponse resp = (DyRegisterClientResponse)session.transmit(req);

            // Leaf certificate first, then root, since KeyStore.setKeyEntry expects the end-entity
            // certificate at index 0.
            X509Certificate[] chain = new X509Certificate[2];
            chain[0] = X509.get(resp.clientCertificate);
            chain[1] = X509.get(resp.rootCaCertificate);

            // Loaded with a null stream, so the store exists only in memory.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, null);

            String pfxPassword = "UNBOUND";
            // The same fixed password protects the entry and is handed to the partition with the
            // store so it can read the key back.
            keyStore.setKeyEntry(clientName, keyPair.getPrivate(), pfxPassword.toCharArray(), chain);

            partition.setPfx(keyStore, pfxPassword);

        } catch (Exception e) {
            // Any failure, network or parsing, is logged and rethrown wrapped in
            // ProviderException.
            log.failed(e);
            throw new ProviderException(e);

        } finally {
            log.leave();
        }
    }

    /*
     * Enumerate all partitions on KMIP server
     *
     * <p>
     *
     * @return
     *           partition names
     *
     */
    public ArrayList<String> enumeratePartitionsOnServer() {
        // Declared outside try so finally can log the names; stays null on failure, so nothing is
        // listed then.
        ArrayList<String> list = null;
        Log log = Log.func("KMIPClient.enumeratePartitionsOnServer").end();
        try {
            DyLocateRequest req = new DyLocateRequest();
            // Asks the server to locate objects of partition type; the response's list is returned
            // by reference.
            req.objectType = KMIP.ObjectType.DyPartition;
            KMIPSession session = new KMIPSession(null);
            DyLocateResponse resp = (DyLocateResponse)session.transmit(req);
            list = resp.list;
            return list;

        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);

        } finally {
            // Runs after the return value is computed, logging one entry per partition name.
            log.leavePrint();
            if (list != null) {
                for (String value: list) {
                    log.log("partition", value);
                }
            }
            log.end();
        }
    }

    @Override
    public X509Certificate selfSign(PrivateKeyObject key, String hashAlg, String subject, BigInteger serialNumber, int days) throws CertificateException {
        Log log = Log.func("PKCS11Client.SelfSign").log("subject", subject).end();
        try {
            throw new ProviderException("Not implemented");

        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            log.leave();
        }
    }

    /**
     * Each factory method below returns a new KMIP-specific operation object on every call.
     */
    @Override
    public CipherOper newCipherOperation() {
        return new KMIPCipherOper();
    }

    @Override
    public MacOper newMacOperation() {
        return new KMIPMacOper();
    }

    @Override
    public SignatureOper newSignatureOperation() {
        return new KMIPSignatureOper();
    }

    @Override
    public DeriveOper newDeriveOperation() {
        return new KMIPDeriveOper();
    }

    @Override
    public void initProviders(String[] servers, KeyStore trusted) {
        // Same monitor as initProviders(Map) and checkSimulatorMode, so only the first of these
        // paths configures servers; later calls return without applying new servers or trust.
        synchronized (KMIPClient.class) {
            if (initialized) {
                return;
            }
            // Server list first, then trust store; initialized is set only after both succeed, so
            // an exception leaves it false and a later call retries.
            KMIPServer.initialize(servers);
            KMIPConnection.initialize(trusted);
            initialized = true;
        }
    }

    @Override
    public Partition getPartition(String name) {
        return KMIPPartition.get(name);
    }

    @Override
    public Partition initProvider(KeyStore pfx, String pfxPass) {
        return this.initProvider(pfx, pfxPass, null);
    }

    @Override
    public Partition initProvider(KeyStore pfx, String pfxPass, Set<String> groups) {
        // Runs server setup with no file map; false means no server list was configured.
        if (!this.initProviders(null)) {
           throw new ProviderException("Invalid server configuration");
        }
        // Partitions built here skip the connection-parameter step that initProvider(String)
        // performs.
        return KMIPPartition.registerPfx(pfx, pfxPass, groups);
    }

    /**
     * Returns null when UKC_SIMULATE is off, letting the caller continue normally. When on, the
     * first caller loads the native library and registers the simulator partition; if
     * initialization already happened through the server path, simulator is still null and null is
     * returned.
     */
    private static KMIPPartition checkSimulatorMode() {
        if (!Config.getEnvBool("UKC_SIMULATE")) {
            return null;
        }

        synchronized (KMIPClient.class) {
            if (!initialized) {
                System.loadLibrary("ekmsimulator");
                simulator = KMIPPartition.registerSimulator();
                KMIPClient.initialized = true;
            }
            return simulator;
        }
    }

    /**
     * Static synchronized locks KMIPClient.class. Returns false without setting the flag when no
     * server list is configured, so a later call with other settings can still succeed.
     */
    private static synchronized boolean initProviders(Map<String, String> map) {
        if (initialized) {
            return true;
        }

        String servers = getConfig(map, ENV_SERVERS);
        if (servers == null) {
            return false;
        }
        // CA may be null; KMIPConnection.initialize then returns early and connections fall back
        // to the platform's default trust.
        String ca = getConfig(map, ENV_CA);

        KMIPServer.initialize(servers);
        KMIPConnection.initialize(ca);
        initialized = true;
        return true;
    }

    //check the string is numeric
    private static boolean isNumeric(String strNum) {
        // Accepts whatever Integer.parseInt accepts: "30" and "-5" give true; null, "", " 30" and
        // "9999999999" (beyond int range) give false.
        if (strNum == null) {
            return false;
        }
        try
        {
            Integer.parseInt(strNum);
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }


    /**
     * Each setting is applied independently and only when its value parses as an int; missing or
     * non-numeric values leave the current setting untouched.
     */
    private static void initConnectionParameters(Map<String, String> map) {

        // This placeholder survives only if getConfig throws before assignment, so the finally log
        // still has a value to show.
        String env_connect_timeout = "empty";
        String env_read_timeout = "empty";
        String env_enable_keep_alive = "empty";
        String env_retry_transmit = "empty";
        String env_retry_suspend = "empty";

        Log log = Log.func("KMIPClient.initConnectionParameters").end();
        try {
            env_connect_timeout = getConfig(map, ENV_CONNECT_TIMEOUT);
            env_read_timeout = getConfig(map, ENV_READ_TIMEOUT);
            env_enable_keep_alive = getConfig(map, ENV_ENABLE_KEEP_ALIVE);
            env_retry_transmit = getConfig(map, ENV_RETRIES_TRANSMIT);
            env_retry_suspend = getConfig(map, ENV_RETRY_SUSPEND);

            // Timeouts are applied only as a pair: connect "10" with read unset changes neither.
            if ((isNumeric(env_connect_timeout) == true) && (isNumeric(env_read_timeout) == true)) {
               int con_timeout = Integer.parseInt(env_connect_timeout);
               int read_timeout = Integer.parseInt(env_read_timeout);
               UBCryptoProvider.setCommTimeout(con_timeout, read_timeout);
            }
            
            if (isNumeric(env_enable_keep_alive) == true) {
               // Only the value 1 enables keep-alive; any other integer, such as 0 or 2, disables
               // it.
               boolean bEnable = (Integer.parseInt(env_enable_keep_alive) == 1);
               UBCryptoProvider.setEnableKeepAlive(bEnable);
            }

            if (isNumeric(env_retry_transmit) == true) {
               int retries = Integer.parseInt(env_retry_transmit);
               UBCryptoProvider.setTransRetries(retries);
            }

            if (isNumeric(env_retry_suspend) == true) {
               int retry_suspend = Integer.parseInt(env_retry_suspend);
               UBCryptoProvider.setRetrySuspend(retry_suspend);
            }
        } catch (Exception e) {
            log.failed(e);
            throw e;

        } finally {
            // Unset values are logged as a single space instead of null.
            env_connect_timeout = (env_connect_timeout == null) ? " " : env_connect_timeout;
            env_read_timeout = (env_read_timeout == null) ? " " : env_read_timeout;
            env_enable_keep_alive = (env_enable_keep_alive == null) ? " " : env_enable_keep_alive;
            env_retry_transmit = (env_retry_transmit == null) ? " " : env_retry_transmit;
            env_retry_suspend = (env_retry_suspend == null) ? " " : env_retry_suspend;
            log.leavePrint()
            .log(ENV_CONNECT_TIMEOUT, env_connect_timeout)
            .log(ENV_READ_TIMEOUT, env_read_timeout)
            .log(ENV_ENABLE_KEEP_ALIVE, env_enable_keep_alive)
            .log(ENV_RETRIES_TRANSMIT, env_retry_transmit)
            .log(ENV_RETRY_SUSPEND, env_retry_suspend)
            .end();
        }
    }

    @Override
    public Partition initProvider(String configArg) {
        // The simulator check comes before config parsing, so in simulator mode configArg is
        // ignored entirely.
        KMIPPartition partition = checkSimulatorMode();
        if (partition != null) {
            return partition;
        }

        Log log = Log.func("KMIPClient.initProvider").log("configArg", configArg).end();
        try {
            // Without a config file, getConfig receives a null map.
            Map<String, String> map = configArg == null ? null : Config.readFile(configArg);
            // No server list: without a config file this returns null and no provider is set up;
            // with one it throws, and the catch below wraps that exception again in another
            // ProviderException.
            if (!initProviders(map)) {
                if (configArg == null) {
                    return null;
                }
                throw new ProviderException("Invalid server configuration");
            }

            String pfx = getConfig(map, ENV_PFX);
            String pfxPass = getConfig(map, ENV_PFX_PASS);
            String partitionName = getConfig(map, ENV_PARTITION_NAME);
            String clientName = getConfig(map, ENV_CLIENT_NAME);
            String templateName = getConfig(map, ENV_TEMPLATE_NAME);
            String activationCode = getConfig(map, ENV_ACTIVATION_CODE);
            Set<String> groups = getGroups(map);
            // No PFX means the partition is pre-registered from partition, client, template and
            // activation code; otherwise the PFX and its password are used.
            if (pfx == null) {
                partition = KMIPPartition.preRegister(partitionName, clientName, templateName, activationCode, groups);
            } else {
                partition = KMIPPartition.registerPfx(pfx, pfxPass, groups);
            }
            // Tuning is applied after the partition is obtained, so only later traffic can pick it
            // up.
            initConnectionParameters(map);
            return partition;

        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);

        } finally {
            log.leave();
        }
    }
}
