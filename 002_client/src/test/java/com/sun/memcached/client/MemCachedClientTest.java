package com.sun.memcached.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs 002's client against a real memcached that each test starts on a free loopback port.
 */
public class MemCachedClientTest {

	private int port;
	private Process memcached;
	private MemCachedClient client;

	@Before
	public void startServerAndConnect() throws Exception {
		port = freePort();
		memcached = startMemcached(port);
		client = new MemCachedClient();
		client.getSocket("127.0.0.1", port);
	}

	@After
	public void stopServer() throws Exception {
		memcached.destroyForcibly();
		memcached.waitFor();
	}

	@Test(timeout = 30000)
	public void firstCallAfterServerRestartFailsAtOnceAndTheNextReconnects() throws Exception {
		assertTrue(client.set("k", "one".getBytes()));
		stopServer();
		memcached = startMemcached(port);
		long start = System.currentTimeMillis();
		assertFalse(client.set("k", "two".getBytes()));
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(client.set("k", "three".getBytes()));
		assertArrayEquals("three".getBytes(), client.get("k"));
	}

	@Test
	public void unreachableServerMakesEveryCallReturnFalseOrNull() throws Exception {
		MemCachedClient unreachable = new MemCachedClient();
		unreachable.getSocket("127.0.0.1", freePort());
		assertFalse(unreachable.set("k", "v".getBytes()));
		assertFalse(unreachable.add("k", "v".getBytes()));
		assertNull(unreachable.get("k"));
		assertFalse(unreachable.delete("k"));
		assertFalse(unreachable.keyExists("k"));
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Starts memcached on 127.0.0.1 and waits until it accepts connections. */
	static Process startMemcached(int port, String... options) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("memcached", "-l", "127.0.0.1", "-p", "" + port));
		if ("root".equals(System.getProperty("user.name"))) {
			cmd.addAll(Arrays.asList("-u", "root"));
		}
		cmd.addAll(Arrays.asList(options));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		for (int i = 0; i < 100 && p.isAlive(); i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		p.destroy();
		throw new IOException("memcached did not start on port " + port);
	}
}
