/*
 * Keeps a process-wide list of server endpoints and picks which to try for each request.
 * initialize turns a comma-separated list of names into HTTPS URLs on the given port, or 443, with
 * path /kmip. getList returns servers with no failure in the last few seconds, in random order; if
 * every server failed recently, it returns one chosen at random. transmit sends bytes over a new
 * Connection. On failure it marks the server with the current time, and on success it clears the
 * mark, which drives what getList returns.
 */
package com.quanetix.provider;

import com.quanetix.common.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Clock;
import java.util.Random;

class Server {

    /**
     * Milliseconds during which a server that failed is left out of getList.
     */
    private static final int CHECK_DISCONNECTED_TIMEOUT = 3000;

    private static final Clock clock = Clock.systemUTC();

    /**
     * Null until initialize runs; getList iterates it, so initialize must come first.
     */
    private static Server[] servers = null;
    private static Random randomPicker = new Random();

    URL url;

    private String name;
    /**
     * Zero means no recent failure; otherwise the clock time in milliseconds of the last failed
     * transmit.
     */
    private long checkDisconnectedClock = 0;

    private Server(String name) throws MalformedURLException {
        Log log = Log.func("Server")
            .log("Name", name)
            .end();
        try {
            this.name = name;
            // A leading scheme is stripped, so names given with or without it produce the same
            // URL.
            if (name.startsWith("https://"))
                name = name.substring(8);
            URL host = new URL("https://" + name);
            int port = host.getPort();
            // URL.getPort returns -1 when no port is written.
            if (port <= 0)
                port = 443;
            url = new URL("https", host.getHost(), port, "/kmip", null);
            
        } catch(Exception e) {
            log.failed(e);
            throw e;
        
        } finally {
            log.leave();
        }
    }

    static synchronized void initialize(String servers) throws MalformedURLException {
        Log log = Log.func("Servers.initialize")
            .log("servers", servers)
            .end();

        try {
            initialize(servers.split(","));
            
        } catch (Exception e) {
            log.failed(e);
            throw e;
            
        } finally {
            log.leave();
        }
    }

    static synchronized void initialize(String[] serverNames) throws MalformedURLException {
        if (serverNames.length == 0) {
            throw new IllegalArgumentException("Server list is empty");
        }

        // The new list is filled in a local array and published only after every name parses, so a
        // bad name leaves the previous list in use.
        Server[] temp = new Server[serverNames.length];

        int index = 0;
        for (String name : serverNames) {
            temp[index++] = new Server(name);
        }

        servers = temp;
    }

    static synchronized Server[] getList() {
        long now = clock.millis();

        int count = 0;
        for (Server server : servers) {
            // For example, a failure recorded at 10000 ms keeps the server out until the clock
            // reaches 13000 ms.
            if (now >= server.checkDisconnectedClock + CHECK_DISCONNECTED_TIMEOUT) {
                count++;
            }
        }

        if (count == 0) {
            // every server failed recently: fall back to a single random one
            Server server = servers[randomPicker.nextInt(servers.length)];
            Server[] list = new Server[1];
            list[0] = server;
            return list;
        
        } else {
            Server[] list = new Server[count];
            
            count = 0;
            for (Server server : servers) {
                if (now >= server.checkDisconnectedClock + CHECK_DISCONNECTED_TIMEOUT) {
                    list[count++] = server;
                }
            }

            // Fisher-Yates shuffle of the eligible entries; with count 3, position 0 swaps with a
            // random index 0 to 2, then position 1 with index 1 or 2.
            for (int i = 0; i < count - 1; i++) {
                int j = i + randomPicker.nextInt(count - i);
                Server temp = list[i];
                list[i] = list[j];
                list[j] = temp;
            }

            return list;
        }
    }

    byte[] transmit(Partition partition, byte[] in) throws IOException {
        try {
            // A fresh Connection is made for every call.
            Connection connection = new Connection(this, partition);
            byte[] out = connection.transmit(in);
            checkDisconnectedClock = 0;
            return out;
            
        } catch (Exception e) {
            checkDisconnectedClock = clock.millis();
            throw e;
        }
    }
}
