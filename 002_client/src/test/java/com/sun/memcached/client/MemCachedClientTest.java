package com.sun.memcached.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs 002's client against a real memcached that each test starts on a free loopback port.
 */
public class MemCachedClientTest {

	@Rule
	public Timeout timeout = Timeout.seconds(30);
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int port;
	private Process memcached;
	private MemCachedClient client;

	@Before
	public void startServerAndConnect() throws Exception {
		port = freePort();
		memcached = startMemcached(port);
		client = connect();
	}

	@After
	public void stopServer() throws Exception {
		memcached.destroyForcibly().waitFor();
	}

	@Test
	public void getGivesBackTheStoredBytesAndSetReplacesThem() {
		assertTrue(client.set("k", "hello".getBytes()));
		assertArrayEquals("hello".getBytes(), client.get("k"));
		assertTrue(client.set("k", "hi".getBytes()));
		assertArrayEquals("hi".getBytes(), client.get("k"));
	}

	@Test
	public void valueSetWithAnExpiryIsGoneAfterIt() throws Exception {
		assertTrue(client.set("k", "brief".getBytes(), 2));
		assertArrayEquals("brief".getBytes(), client.get("k"));
		Thread.sleep(3000);
		assertNull(client.get("k"));
	}

	@Test
	public void addStoresANewKeyAndOnAnExistingKeyReturnsFalseAndKeepsTheValue() {
		assertTrue(client.add("k", "first".getBytes()));
		assertFalse(client.add("k", "second".getBytes()));
		assertArrayEquals("first".getBytes(), client.get("k"));
	}

	@Test
	public void deleteIsTrueOnlyWhileTheKeyIsStored() {
		assertTrue(client.set("k", "v".getBytes()));
		assertTrue(client.delete("k"));
		assertFalse(client.delete("k"));
		assertNull(client.get("k"));
	}

	@Test
	public void keyExistsOnlyForAStoredNonEmptyValue() {
		assertTrue(client.set("k", "v".getBytes()));
		assertTrue(client.set("empty", new byte[0]));
		assertTrue(client.keyExists("k"));
		assertFalse(client.keyExists("missing"));
		assertFalse(client.keyExists("empty"));
	}

	@Test
	public void connectsThroughTheSocketFactoryThatWasSet() throws Exception {
		String cert = new File(tmp.getRoot(), "cert.pem").getPath();
		String key = new File(tmp.getRoot(), "key.pem").getPath();
		assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes",
				"-subj", "/CN=localhost", "-days", "1", "-keyout", key, "-out", cert).inheritIO().start().waitFor());
		int tlsPort = freePort();
		Process tlsServer = startMemcached(tlsPort, "-Z", "-o", "ssl_chain_cert=" + cert + ",ssl_key=" + key);
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			try (FileInputStream in = new FileInputStream(cert)) {
				trusted.setCertificateEntry("memcached", CertificateFactory.getInstance("X.509").generateCertificate(in));
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, tmf.getTrustManagers(), null);

			MemCachedClient tlsClient = new MemCachedClient();
			tlsClient.setSocketFactory(tls.getSocketFactory());
			tlsClient.getSocket("127.0.0.1", tlsPort);
			assertTrue(tlsClient.set("k", "secret".getBytes()));
			assertArrayEquals("secret".getBytes(), tlsClient.get("k"));
		} finally {
			tlsServer.destroyForcibly().waitFor();
		}
	}

	@Test
	public void valueLargerThanTheBufferReadsBackByteForByte() {
		byte[] big = new byte[100000];
		new Random(1).nextBytes(big);
		assertTrue(client.set("big", big));
		assertArrayEquals(big, client.get("big"));
		MemCachedClient reader = connect();
		assertArrayEquals(big, reader.get("big"));
		assertNull(reader.get("missing"));
	}

	@Test
	public void keyWithASpaceOrAControlCharacterIsRefusedBeforeAnythingIsSent() {
		assertTrue(client.set("k", "v".getBytes()));
		for (String bad : new String[] {"a b", "a\u0001b"}) {
			assertFalse(client.set(bad, "v".getBytes()));
			assertFalse(client.add(bad, "v".getBytes()));
			assertNull(client.get(bad));
			assertFalse(client.delete(bad));
			assertFalse(client.keyExists(bad));
			assertArrayEquals("v".getBytes(), client.get("k"));
		}
	}

	@Test
	public void keyWithNonAsciiLettersReadsBack() {
		assertTrue(client.set("ключ", "hello".getBytes()));
		assertArrayEquals("hello".getBytes(), client.get("ключ"));
	}

	@Test
	public void nullKeyOrValueIsRefused() {
		assertFalse(client.set(null, "v".getBytes()));
		assertFalse(client.set("k", null));
		assertFalse(client.add(null, "v".getBytes()));
		assertFalse(client.add("k", null));
		assertFalse(client.delete(null));
		assertNull(client.get(null));
	}

	@Test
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
	public void unreachableServerMakesEveryCallReturnFalseOrNullUntilGetSocketConnects() throws Exception {
		MemCachedClient unreachable = new MemCachedClient();
		unreachable.getSocket("127.0.0.1", freePort());
		assertFalse(unreachable.set("k", "v".getBytes()));
		assertFalse(unreachable.add("k", "v".getBytes()));
		assertNull(unreachable.get("k"));
		assertFalse(unreachable.delete("k"));
		assertFalse(unreachable.keyExists("k"));
		unreachable.setSocketFactory(SocketFactory.getDefault());
		unreachable.getSocket("127.0.0.1", port);
		assertTrue(unreachable.set("k", "v".getBytes()));
	}

	@Test
	public void getSocketAgainClosesTheEarlierConnection() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			MemCachedClient c = new MemCachedClient();
			c.getSocket("127.0.0.1", listener.getLocalPort());
			try (Socket first = listener.accept()) {
				first.setSoTimeout(5000);
				c.getSocket("127.0.0.1", listener.getLocalPort());
				assertEquals(-1, first.getInputStream().read());
			}
		}
	}

	private MemCachedClient connect() {
		MemCachedClient c = new MemCachedClient();
		c.getSocket("127.0.0.1", port);
		return c;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Starts memcached on 127.0.0.1 and waits until it accepts connections. */
	private static Process startMemcached(int port, String... options) throws Exception {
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
		p.destroyForcibly();
		throw new IOException("memcached did not start on port " + port);
	}
}
