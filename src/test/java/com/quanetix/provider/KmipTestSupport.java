package com.quanetix.provider;

import com.quanetix.kmipserver.KmipServer;

import java.nio.file.Files;

/**
 * Starts the stand-in key-management server (stubs/kmip-server) once per test JVM, on a free port
 * with a fresh folder. The KMIP client keeps the first server configuration it is given, so the
 * KMIP-mode tests of one JVM share this server and its partition "test".
 */
public final class KmipTestSupport {
    /** Login password of the partition (KeyStore.load); a wrong one is refused. */
    public static final String PASSWORD = KmipServer.DEFAULT_PASSWORD;

    /**
     * Kept for the life of the JVM and never stopped.
     */
    private static KmipServer server;

    private KmipTestSupport() {
    }

    /** Path of the client configuration file, for new UBCryptoProvider(path). */
    public static synchronized String configFile() throws Exception {
        if (server == null) {
            // Port 0 takes a free port.
            server = KmipServer.start(Files.createTempDirectory("kmip-server"), 0, PASSWORD, "test");
        }
        return server.getConfigFile().toString();
    }
}
