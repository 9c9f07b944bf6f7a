/*
 * Sends KMIP request bytes to one server by HTTP(S) POST and returns the response body. Static
 * state shared by all connections holds the trust managers set through initialize, host
 * identification headers gathered once, and timeout and keep-alive settings. Instance state holds
 * the socket factory built from the partition's key managers and the session cookies returned by
 * the server. Each transmit opens a fresh HttpURLConnection, sends identity headers only until the
 * server has set a cookie, and then replays stored cookies. Trust managers must be installed
 * before a connection is constructed, since its socket factory captures them at that point.
 */
package com.quanetix.client.kmip;

import com.quanetix.client.Client;
import com.quanetix.common.Base64;
import com.quanetix.common.HEX;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.SHA256;
import com.quanetix.common.crypto.SystemProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A KMIP connection to the server
 *
 */
class KMIPConnection {
    /**
     * Null until initialize receives a key store; socket factories built while null use the
     * platform default trust.
     */
    private static TrustManager[] trustManagers = null;
    /**
     * The host headers below are computed once per process by getHeaders and reused by every
     * connection.
     */
    private static boolean hasHeaders = false;
    private static String hdrHostName = "";
    private static String hdrClientIP = "";
    private static String hdrUserName = "";
    private static String hdrClientID = "";
    private static String hdrClientVersion = "";
    private static SSLSocketFactory defaultSSLSocketFactory = null;
    /**
     * Current HTTP connection, replaced on every transmit and cleared by close.
     */
    private HttpURLConnection conn;
    private final KMIPServer server;
    final KMIPPartition partition;
    /**
     * Built once in the constructor, so it holds the trust managers in effect at that moment plus
     * the partition's client key managers.
     */
    private final SSLSocketFactory sf;
    /**
     * Session cookies from Set-Cookie responses; while empty, transmit sends the identity headers.
     */
    private final Map<String, String> cookies = new HashMap<String, String>();
    /**
     * Seconds; 0 leaves the URL connection's own timeout unchanged.
     */
    static int connectTimeout = 0;
    static int readTimeout = 0;
    /**
     * When true, transmit adds a Connection: Keep-Alive request header.
     */
    static boolean enableKeepAlive = true;
    static int retriesTransmit = 1;
    static int retrySuspend = 50;


    /**
     * Set connection timeout
     *
     * @param connect
     *           The connection timeout in seconds
     * @param read
     *           The read timeout in seconds
     */
    static void setCommTimeout(int connect, int read) {
        // Takes effect on the next transmit of any connection; connections already open keep the
        // values they were opened with.
        connectTimeout = connect;
        readTimeout = read;
    }

    /**
     * Enable connection header Connection:keep-alive
     *
     * @param keepAlive
     *           enable
     */
    static void setEnableKeepAlive(boolean keepAlive) {
        enableKeepAlive = keepAlive;
    }

    /**
     * Set number of re-tries, retry-able communication errors
     *
     * @param retries
     *           The number of retries
     */
    static void setTransRetries(int retries) {
        retriesTransmit = retries;
    }

    /**
     * Set number of milliseconds to suspend communication retries
     *
     * @param suspend
     *           The time, in milliseconds, to suspend
     */
    static void setRetrySuspend(int suspend) {
        retrySuspend = suspend;
    }


    /*
     * Register trusted CA certificates
     *
     * <p>
     *
     * @param trusted
     * The trusted certificates
     *
     */
    static synchronized void initialize(KeyStore trusted) {
        // A null store keeps whatever trust managers were installed before.
        if (trusted == null) {
            return;
        }

        TrustManagerFactory tmf;
        try {
            // Trust managers of the default algorithm, built from the given store, replace the
            // previous set for every connection constructed afterwards.
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new ProviderException(e);
        }
        trustManagers = tmf.getTrustManagers();
    }

    /*
     * Register trusted CA certificates
     *
     * <p>
     *
     * @param caFileName
     * The trusted certificates
     *
     */
    static synchronized void initialize(String caFileName) {
        Log log = Log.func("KMIPConnection.initialize")
                .log("caFileName", caFileName).end();
        try {
            // Null means no CA configured; the early return still passes through finally, so the
            // log is closed.
            if (caFileName == null) {
                return;
            }

            KeyStore trusted;

            trusted = SystemProvider.KeyStore.getInstance("JKS");
            trusted.load(null, null);

            InputStream fis;
            // The prefix check ignores case, so "P7B:" works too; the text after the
            // four-character prefix is Base64-decoded as certificate data, otherwise the value is
            // a file path.
            if (caFileName.toLowerCase().startsWith("p7b:")) {
                final byte[] bin = Base64.decode(caFileName.substring(4));
                fis = new ByteArrayInputStream(bin);
            } else {
                fis = new FileInputStream(caFileName);
            }

            CertificateFactory cf = SystemProvider.CertificateFactory.getInstance("X.509");

            // generateCertificates reads every certificate in the stream, so a bundle of several
            // CAs is trusted at once.
            Collection<? extends Certificate> collection = cf.generateCertificates(fis);
            for (Object o : collection) {
                X509Certificate cert= (X509Certificate)o;
                // Alias is the subject DN, so two certificates with the same subject overwrite
                // each other and only the later one is trusted.
                String alias = cert.getSubjectDN().getName();
                trusted.setCertificateEntry(alias, cert);
            }

            // Delegates to the KeyStore overload, which replaces the shared trust managers.
            initialize(trusted);
        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);

        } finally {
            log.leave();
        }
    }

    /*
     * Collect host information
     *
     */
    private static synchronized void getHeaders() {
        // The class monitor ensures headers are gathered once even when several connections are
        // created at the same time.
        if (hasHeaders) {
            return;
        }

        hdrUserName = System.getProperty("user.name");
        InetAddress inetAddress;
        try {
            // A failed local host lookup aborts connection construction with a ProviderException.
            inetAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new ProviderException(e);
        }
        hdrHostName = inetAddress.getHostName();
        hdrClientIP = inetAddress.getHostAddress();
        // Client ID is the hex SHA-256 of a fixed string followed by the host name, so it stays
        // the same for a given host name across runs and processes.
        hdrClientID = HEX.toString(new SHA256()
                .update("AA09AE54-ED04-40E6-9237-F4865C630387")
                .update(hdrHostName)
                .end());



        Package objPackage = Client.class.getPackage();
        // Null when the package manifest has no Implementation-Version; transmit then omits the
        // version header.
        hdrClientVersion = objPackage.getImplementationVersion();

        hasHeaders = true;
    }

    /**
     * Get SSL connection factory
     *
     * <p>
     *
     * @param keyManagers
     *           key manager
     *
     * @result
     *           The connection factory
     */
    static SSLSocketFactory getSSLSocketFactory(KeyManager[] keyManagers) {
        try {
            // A fresh TLS 1.2 context on each call; null key managers mean no client certificate
            // is offered.
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(keyManagers, trustManagers, new SecureRandom());
            return ctx.getSocketFactory();

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Get SSL default connection factory
     *
     * <p>
     *
     * @result
     *           The default connection factory
     */
    private static synchronized SSLSocketFactory getDefaultSSLSocketFactory() {
        if (defaultSSLSocketFactory == null) {
            defaultSSLSocketFactory = getSSLSocketFactory(null);
        }
        return defaultSSLSocketFactory;
    }

    /**
     * Create a connection to the server
     *
     * <p>
     *
     * @param server
     * The KMIP server
     *
     */
    KMIPConnection(KMIPServer server, KMIPPartition partition) {
        Log log = Log.func("KMIPConnection").end();
        try {
            // Headers are gathered first, so a host lookup failure surfaces before any field is
            // set; like any failure here it is wrapped in ProviderException.
            getHeaders();
            this.server = server;
            this.partition = partition;
            // Without a partition, the connection presents no client certificate.
            this.sf = getSSLSocketFactory(partition == null ? null : partition.getKeyManagers());

        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);

        } finally {
            log.leave();
        }
    }

    /**
     * Send a request and receive reply
     *
     * <p>
     *
     * @param in
     *           The input data
     *
     * @return
     *           The response data
     */
    byte[] transmit(byte[] in) {
        Log log = Log.func("KMIPConnection.transmit").end();
        try {
            //open connection, set headers, connection timeout, etc
            conn = (HttpURLConnection)server.getUrl().openConnection();
            // The custom socket factory, carrying client key and trust, is applied only to HTTPS
            // URLs.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection)conn;
                https.setSSLSocketFactory(sf);
            }
            // Example: 30 seconds becomes 30000 ms, while 3000000 seconds would be 3000000000 ms,
            // beyond int range, and is clamped to 2147483647.
            if (connectTimeout != 0) {
                // Seconds are converted to milliseconds, at most Integer.MAX_VALUE.
                conn.setConnectTimeout((int) Math.min(connectTimeout * 1000L, Integer.MAX_VALUE));
            }
            if (readTimeout != 0) {
                conn.setReadTimeout((int) Math.min(readTimeout * 1000L, Integer.MAX_VALUE));
            }
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Host", server.getUrl().getHost());
            conn.addRequestProperty("Accept", "*/*");
            conn.setRequestProperty("User-Agent", "Unbound Java Provider");
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            //check if the connection needs to be freshly open or keep-alive
            if (enableKeepAlive) {
                conn.addRequestProperty("Connection", "Keep-Alive");
            }

            // Identity headers go out only before the server has issued a cookie; after that the
            // cookie alone identifies the session.
            if (cookies.isEmpty()) {
                conn.addRequestProperty("EKM-Host-Name", hdrHostName);
                conn.addRequestProperty("EKM-User-Name", hdrUserName);
                conn.addRequestProperty("EKM-Client-ID", hdrClientID);
                conn.addRequestProperty("EKM-Client-IP", hdrClientIP);
                if (partition != null) {
                    conn.addRequestProperty("EKM-Partition-Name", partition.getName());
                }
                if (hdrClientVersion != null) {
                    conn.addRequestProperty("EKM-Client-Version", hdrClientVersion);
                }
            }
            // Each stored cookie goes in its own Cookie header.
            for (String name : cookies.keySet()) {
                String value = cookies.get(name);
                conn.addRequestProperty("Cookie", name + "=" + value);
            }

            //send the request
            conn.setDoOutput(true);
            // The body is written raw, and closing the stream completes the request before the
            // response is read.
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.write(in);
            outputStream.flush();
            outputStream.close();

            //get the response and cookies
            int responseCode = conn.getResponseCode();
            // Any status other than 200 drops the connection and fails; the catch below wraps the
            // IOException in ProviderException, and no cookies from that response are stored.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                close();
                throw new IOException("HTTP response code = " + responseCode);
            }

            // Cookies are stored before the body is read, so they are kept even if reading the
            // body fails afterwards.
            List<String> cookieList = conn.getHeaderFields().get("Set-Cookie");
            if (cookieList != null) {
                for (String cookie : cookieList) {
                    setCookie(cookie);
                }
            }

            InputStream input = conn.getInputStream();
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            // Reads to end of stream in 4 KB chunks, holding the whole response in memory.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                temp.write(buffer, 0, len);
            }
            return temp.toByteArray();

        } catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);

        } finally {
            log.leave();
        }
    }

    private void setCookie(String cookie) {
        // Attributes after the first ';' are dropped: "sid=abc; Path=/" gives name "sid" and value
        // "abc".
        int end  = cookie.indexOf(';');
        cookie = ( end  < 0 ) ? cookie  : cookie.substring( 0, end  );
        String name = null;
        String value = null;
        int eq = cookie.indexOf('=');
        // A cookie with no '=' counts as a name without value, which removes any stored cookie of
        // that name.
        if (eq == -1) {
            name = cookie;
        } else {
            name = cookie.substring( 0, eq);
            value = cookie.substring(eq+1);
        }
        name = name.trim();
        value = (value == null) ? null : value.trim();
        // Blank names, as in "=x", are ignored.
        if (name == null || name.isEmpty()) {
            return;
        }
        // An empty value deletes the stored cookie, so "sid=; Max-Age=0" removes sid; a repeated
        // name replaces the earlier value.
        if (value == null || value.isEmpty()) {
            cookies.remove(name);
        } else {
            cookies.put(name, value);
        }
    }

    /*
     * Close the connection
     */
    void close() {
        // Can be called repeatedly; with no open connection it only clears the field.
        if (conn != null) {
            conn.disconnect();
        }
        conn = null;
    }
}
