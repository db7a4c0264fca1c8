/*
 * Exercises the provider's KeyStore on the simulator partition. It covers storing private keys
 * with chains and a secret key, reading them back, renaming keys, certificate entries, keys
 * without certificates, deletion, size, and listing aliases while storing.
 * allowPrivateKeyWithoutCertificate is a static setting, so each test that turns it on turns it
 * off again in a finally block.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.provider.DYCryptoProvider;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.Enumeration;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class UBKeyStoreTest
{
	@Test
	void keyStoreThroughTheProvider() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS11", new UBCryptoProvider());
		ks.load(null, null);
		KeyStore.PrivateKeyEntry rsa = TestKeys.softKey("RSA", "CN=rsa");
		KeyStore.PrivateKeyEntry ec = TestKeys.softKey("EC", "CN=ec");
		X509Certificate rsaCert = (X509Certificate)rsa.getCertificate();

		// The software keys are imported with their keytool-made self-signed chains.
		ks.setKeyEntry("rsa1", rsa.getPrivateKey(), null, rsa.getCertificateChain());
		ks.setKeyEntry("ec1", ec.getPrivateKey(), null, ec.getCertificateChain());
		ks.setKeyEntry("aes1", new SecretKeySpec(new byte[16], "AES"), null, null);
		// Aliases are listed upper-cased, so the check looks for "RSA1" and not "rsa1".
		assertTrue(Collections.list(ks.aliases()).containsAll(java.util.List.of("RSA1", "EC1", "AES1")));

		RSAPrivateKey rsaKey = (RSAPrivateKey)ks.getKey("rsa1", null);
		// Matching moduli show that the stored key belongs to the certificate stored with it.
		assertEquals(((java.security.interfaces.RSAPublicKey)rsaCert.getPublicKey()).getModulus(), rsaKey.getModulus());
		assertTrue(ks.getKey("ec1", null) instanceof ECPrivateKey);
		assertEquals(rsaCert, ks.getCertificate("rsa1"));
		assertArrayEquals(rsa.getCertificateChain(), ks.getCertificateChain("rsa1"));
		assertNotNull(ks.getCreationDate("aes1"));
		assertTrue(ks.isKeyEntry("ec1"));
		assertFalse(ks.isCertificateEntry("ec1"));
		// The certificate is found by value, and its alias comes back in the case it was stored
		// under.
		assertEquals("rsa1", ks.getCertificateAlias(rsaCert));

		Key aes = ks.getKey("aes1", null);
		// Renaming goes through the provider, not the KeyStore; afterwards the entry is found
		// under aes2.
		UBCryptoProvider.setKeyAlias(aes, "aes2");
		assertEquals("aes2", ((UBSecretKey)ks.getKey("aes2", null)).name);
		// Reading by uid straight from the partition checks the stored object itself.
		assertEquals("AES", UBSecretKey.read(Partition.get(Engine.SIMULATOR), ((UBSecretKey)aes).uid).getAlgorithm());
		UBCryptoProvider.setKeyAlias(ks.getKey("ec1", null), "ec2");
		// Renaming the EC key carries its certificate to the new alias.
		assertEquals(ec.getCertificate(), ks.getCertificate("ec2"));

		KeyStore.PrivateKeyEntry ca = TestKeys.softKey("RSA", "CN=ca");
		ks.setCertificateEntry("trusted", ca.getCertificate());
		assertTrue(ks.isCertificateEntry("trusted"));
		assertEquals(ca.getCertificate(), ks.getCertificate("trusted"));
		// An alias held by a certificate entry cannot take a key.
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("trusted", ec.getPrivateKey(), null, ec.getCertificateChain()));

		UBCryptoProvider.allowPrivateKeyWithoutCertificate(true);
		try
		{
			// This entry has no chain, which the store accepts only while the setting is on.
			ks.setEntry("orphan", new com.evderex.provider.DYCryptoProvider.KeyEntry((java.security.PrivateKey)ks.getKey("ec1", null)), null);
			assertTrue(ks.getKey("orphan", null) instanceof ECPrivateKey);
		}
		finally
		{
			UBCryptoProvider.allowPrivateKeyWithoutCertificate(false);
		}

		ks.deleteEntry("rsa1");
		ks.deleteEntry("aes2");
		assertFalse(ks.containsAlias("rsa1"));
		assertNull(ks.getKey("aes2", null));
		// Deleting the key entry also removes its certificate from the partition.
		assertNull(UBCertificate.locate(Partition.get(Engine.SIMULATOR), rsaCert));
	}

	@Test
	void sizeCountsTheListedAliases() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS11", new UBCryptoProvider());
		ks.load(null, null);
		ks.setKeyEntry("size1", new SecretKeySpec(new byte[16], "AES"), null, null);
		// size must agree with what aliases lists, once at least one entry has been added.
		assertEquals(Collections.list(ks.aliases()).size(), ks.size());
	}

	@Test
	void aliasesListedWhileAnEntryIsStored() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS11", new UBCryptoProvider());
		ks.load(null, null);
		for (String alias : new String[] { "list1", "list2", "list3" })
			ks.setKeyEntry(alias, new SecretKeySpec(new byte[16], "AES"), null, null);
		Enumeration<String> aliases = ks.aliases();
		// One alias is consumed before list4 is stored, and the rest of the enumeration must still
		// run to its end without throwing.
		aliases.nextElement();
		ks.setKeyEntry("list4", new SecretKeySpec(new byte[16], "AES"), null, null);
		while (aliases.hasMoreElements()) aliases.nextElement();
	}

	@Test
	void orphanKeyHiddenOnceDisallowed() throws Exception
	{
		UBCryptoProvider provider = new UBCryptoProvider();
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		ks.load(null, null);
		UBCryptoProvider.allowPrivateKeyWithoutCertificate(true);
		try
		{
			ks.setEntry("orphan2", new DYCryptoProvider.KeyEntry(KeyPairGenerator.getInstance("EC", provider).generateKeyPair().getPrivate()), null);
			assertNotNull(ks.getKey("orphan2", null));
		}
		finally
		{
			UBCryptoProvider.allowPrivateKeyWithoutCertificate(false);
		}
		// With the setting off again, the same alias answers null.
		assertNull(ks.getKey("orphan2", null));
	}
}
