/*
 * Shared fixtures for the provider tests. prfKey and destroy act on the simulator partition
 * directly. softKey runs keytool in a child process to make a PKCS12 file, then loads its single
 * entry back.
 */
package com.quanetix.provider;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

/**
 * Test fixtures: PRF keys in the simulator partition, as an administrator makes them on a key
 * server, and software keys with self-signed certificates made by the JDK's keytool.
 */
public final class TestKeys
{
	/**
	 * Makes a PRF key of that name in the simulator partition and answers the partition's name.
	 */
	public static String prfKey(String keyName)
	{
		// The provider is built and thrown away before Client.simulator is used, so whatever setup
		// its constructor performs has already run.
		new UBCryptoProvider();
		Client.simulator.createPrfKey(Engine.SIMULATOR, keyName);
		return (Engine.SIMULATOR);
	}

	/**
	 * Destroys the object of that uid in the simulator partition, as an administrator may.
	 */
	public static void destroy(long uid) throws Exception
	{
		Partition partition = Partition.get(Engine.SIMULATOR);
		// The object is read by uid and then deleted from the same partition.
		UBObject.delete(partition, UBObject.read(partition, uid, false));
	}

	public static KeyStore.PrivateKeyEntry softKey(String alg, String subject) throws Exception
	{
		// Each call gets a fresh temp directory, so keytool never finds an existing store.
		Path file = Files.createTempDirectory("keys").resolve("key.p12");
		keytool("-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "k",
			"-keyalg", alg, "-dname", subject);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file.toFile()))
		{
			ks.load(in, "secret".toCharArray());
		}
		return ((KeyStore.PrivateKeyEntry)ks.getEntry("k", new KeyStore.PasswordProtection("secret".toCharArray())));
	}

	static void keytool(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 1];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child. On
		// a nonzero exit the output becomes the exception message.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException(out);
	}
}
