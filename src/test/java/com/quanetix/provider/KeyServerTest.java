package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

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
	void registerAndStoreAKey() throws Exception
	{
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Path dir = Files.createTempDirectory("ks");
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", "target/classes", "stubs/key-server/KeyServer.java", "--port", "" + port, "--dir", dir.toString(),
			"--partition", "part1", "--activation", "part1:client1:1234").redirectErrorStream(true).start();
		try
		{
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			for (String line = ""; line.startsWith("ready") == false; line = out.readLine())
				assertNotNull(line, "stand-in ended");

			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("ca", UBCertificate.toX509(com.quanetix.common.crypto.PEM.get(1, Files.readAllBytes(dir.resolve("ca.pem")))));
			// The first server is closed; the second takes over.
			UBCryptoProvider.initialize(new String[] { "localhost:1", "localhost:" + port }, trust);

			ProviderException refused = assertThrows(ProviderException.class, () -> new UBCryptoProvider("part1", "client1", null, "4321"));
			assertTrue(refused.getMessage().contains("Invalid activation code"));

			KeyStore ks = KeyStore.getInstance("PKCS11", new UBCryptoProvider("part1", "client1", null, "1234"));
			ks.load(null, null);
			ks.setKeyEntry("net-key", new SecretKeySpec(new byte[32], "AES"), null, null);
			assertTrue(Collections.list(ks.aliases()).contains("NET-KEY"));
		}
		finally
		{
			server.destroy();
		}
	}
}
