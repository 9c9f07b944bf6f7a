/*
 * Keeps a process-wide list of KMIP endpoints built from a comma-separated server string, hands
 * out a shuffled list that skips endpoints which failed in the last three seconds, and sends
 * request bytes to one endpoint over pooled connections. transmit takes an idle connection for the
 * partition or opens one, marks the endpoint as failed or up by the result, and returns the
 * connection to the pool when keep-alive is on. initialize must run before getList, which reads
 * the static array.
 */
package com.quanetix.client.kmip;

import com.quanetix.common.Log;

import java.net.URL;
import java.security.ProviderException;
import java.time.Clock;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;
import java.util.Random;

class KMIPServer  {
	//private static Constants
	private static final int CHECK_DISCONNECTED_TIMEOUT = 3000; // 3 seconds

	//private static Variables
	private static final Clock clock = Clock.systemUTC();
	private static KMIPServer[] servers = null;
	private static Random randomPicker = new Random();

	//private Variables
	private final URL url;
	private final String name;
	/**
	 * getList skips this server while now is below this value plus 3000 ms; for example, a failure
	 * at 10,000 ms keeps it out until 13,000 ms, and zero keeps it in.
	 */
	private long checkDisconnectedClock = 0;  //time of the last failure, 0 once seen up
	/**
	 * Idle connections keyed by partition name, with the empty string for no partition; the two
	 * pool methods below lock this server around it.
	 */
	HashMap<String, Queue<KMIPConnection>> connections = new HashMap<>();

	public URL getUrl() {return url;}

	private KMIPServer(String name) {
		Log log = Log.func("KMIPServer").log("Name", name).end();
		try {
			this.name = name;
			if (name.startsWith("https://"))
				name = name.substring(8);
			if (name.startsWith("http://"))
				throw new ProviderException("https is required");
			URL host = new URL("https://" + name);
			int port = host.getPort();
			if (port <= 0) port = 443;
			url = new URL("https", host.getHost(), port, "/kmip", null);
		} catch (Exception e) {
			log.failed(e);
			throw new ProviderException(e);
		} finally {
			log.leave();
		}
	}

	static synchronized void initialize(String servers) {
		Log log = Log.func("KMIPServer.initialize").log("servers", servers).end();
		try {
			initialize(servers.split(","));
		} catch (Exception e) {
			log.failed(e);
			throw new ProviderException(e);
		} finally {
			log.leave();
		}
	}

	static synchronized void initialize(String[] serverNames) {
		if (serverNames.length == 0) throw new IllegalArgumentException("Server list is empty");
		KMIPServer[] temp = new KMIPServer[serverNames.length];
		int index = 0;
		// Builds into a temporary array and swaps it in at the end, so a bad entry leaves the
		// previous list in place; entries are trimmed, so "a, b" works.
		for (String name : serverNames)  temp[index++] = new KMIPServer(name.trim());
		servers = temp;
	}

	private synchronized KMIPConnection getConnection(KMIPPartition partition) {
		String partitionName = (partition == null ? "" : partition.getName());
		Queue<KMIPConnection> queue = connections.get(partitionName);
		if (queue == null) return null;
		return queue.poll();
	}

	private synchronized void releaseConnection(KMIPConnection connection) {
		String partitionName = (connection.partition == null ? "" : connection.partition.getName());
		Queue<KMIPConnection> queue = connections.get(partitionName);
		if (queue == null) {
			queue = new ArrayDeque<>();
			connections.put(partitionName, queue);
		}
		queue.add(connection);
	}

	static synchronized KMIPServer[] getList() {
		long now = clock.millis();
		int count = 0;
		for (KMIPServer server : servers) {
			if (now >= server.checkDisconnectedClock + CHECK_DISCONNECTED_TIMEOUT) count++;
		}
		if (count == 0) {
			// When every server failed recently, one is picked at random so callers still get a
			// server to try.
			KMIPServer server = servers[randomPicker.nextInt(servers.length)]; // Default to a random server
			KMIPServer[] list = new KMIPServer[1];
			list[0] = server;
			return list;
		}
		//Collect the servers that have not failed recently
		KMIPServer[] list = new KMIPServer[count];
		count = 0;
		for (KMIPServer server : servers) {
			if (now >= server.checkDisconnectedClock + CHECK_DISCONNECTED_TIMEOUT) list[count++] = server;
		}
		//Randomize the servers found so we load share
		for (int i = 0; i < count - 1; i++) { // no advantage in swapping the last
			// Fisher-Yates shuffle: with count 3, position 0 takes any of the three and position 1
			// one of the last two.
			int j = i + randomPicker.nextInt(count - i);
			KMIPServer temp = list[i];
			list[i] = list[j];
			list[j] = temp;
		}
		return list;
	}

	byte[] transmit(KMIPPartition partition, byte[] in) {
		for (;;) {
			byte[] out;
			boolean reuse = true;
			KMIPConnection connection = getConnection(partition);
			try {
				if (connection == null) {
					reuse = false;
					connection = new KMIPConnection(this, partition);
				}
				out = connection.transmit(in);
			} catch (Exception e) {
				//mark the server as recently failed; a reused connection is retried with another one
				checkDisconnectedClock = clock.millis();
				if (connection != null) connection.close();
				// A failure on a pooled connection loops to take the next pooled one or open a new
				// one, while a failure on a fresh connection is rethrown; either way the failed
				// connection is closed and not pooled.
				if (reuse) continue;
				throw e;
			}
			checkDisconnectedClock = 0; // saw it up
			if (KMIPConnection.enableKeepAlive) {
				releaseConnection(connection);
			} else {
				connection.close();
			}
			return out;
		}
	}
}
