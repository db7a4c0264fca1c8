/*
 * Starts a key server as a child process on a free port and waits for it to report ready. The
 * provider is then driven against it: a refused and an accepted registration, storing a secret key
 * and a key with its chain, and reading that chain back through a second provider. That provider
 * is opened from a PFX file the server wrote. The server process is destroyed in a finally block
 * whatever the outcome.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.quanetix.common.crypto.PEM;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Registration and a KeyStore call against the stand-in key server, started here.
 */
class KeyServerTest
{
	@Test
	void registerAndStoreKeys() throws Exception
	{
		int port;
		// Port 0 makes the system pick a free port, and the socket is closed at once so the server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Path dir = Files.createTempDirectory("ks");
		// The server runs from source with the built classes on its class path, and writes ca.pem
		// and client2.pfx into the temp directory.
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", "target/classes", "stubs/key-server/KeyServer.java", "--port", "" + port, "--dir", dir.toString(),
			"--partition", "part1", "--activation", "part1:client1:1234", "--pfx", "part1:client2:" + dir.resolve("client2.pfx") + ":secret")
			.redirectErrorStream(true).start();
		try
		{
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// The loop starts on an empty line so that the first readLine runs. A null line means
			// the process ended before printing a line beginning with "ready".
			for (String line = ""; line.startsWith("ready") == false; line = out.readLine())
				assertNotNull(line, "stand-in ended");

			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			// The server's CA certificate is the only trust anchor given to the provider.
			trust.setCertificateEntry("ca", UBCertificate.toX509(PEM.get(PEM.X509, Files.readAllBytes(dir.resolve("ca.pem")))));
			// The first server is closed; the second takes over.
			UBCryptoProvider.initialize(new String[] { "localhost:1", "localhost:" + port }, trust);

			// The server was given code 1234 for client1, so 4321 must be refused.
			ProviderException refused = assertThrows(ProviderException.class, () -> new UBCryptoProvider("part1", "client1", null, "4321"));
			assertTrue(refused.getMessage().contains("Invalid activation code"));

			KeyStore ks = KeyStore.getInstance("PKCS11", new UBCryptoProvider("part1", "client1", null, "1234"));
			ks.load(null, null);
			ks.setKeyEntry("net-key", new SecretKeySpec(new byte[32], "AES"), null, null);
			// The alias comes back upper-cased.
			assertTrue(Collections.list(ks.aliases()).contains("NET-KEY"));

			// A key with its chain (leaf, CA), as a second provider on the partition lists it
			KeyStore pfx = KeyStore.getInstance(dir.resolve("client2.pfx").toFile(), "secret".toCharArray());
			KeyStore.PrivateKeyEntry chained = (KeyStore.PrivateKeyEntry)pfx.getEntry("client", new KeyStore.PasswordProtection("secret".toCharArray()));
			assertEquals(2, chained.getCertificateChain().length);
			ks.setKeyEntry("chained", chained.getPrivateKey(), null, chained.getCertificateChain());
			KeyStore other = KeyStore.getInstance("PKCS11", UBCryptoProvider.getInstance(pfx, "secret"));
			other.load(null, null);
			other.aliases();
			assertTrue(other.isKeyEntry("chained"));
			assertNotNull(other.getKey("chained", null));
			// The entry stored through the first provider must be visible through the second, with
			// the same leaf certificate.
			assertEquals(chained.getCertificate(), other.getCertificate("chained"));
		}
		finally
		{
			// destroy ends the server even when an assertion failed.
			server.destroy();
		}
	}
}
