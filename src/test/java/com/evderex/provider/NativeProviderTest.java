package com.evderex.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.cryptoki.Native;
import com.quanetix.provider.TestKeys;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * DYCryptoProvider on the stand-in native library (the "native" surefire execution).
 */
@Tag("native")
class NativeProviderTest {
	private static final String SUBJECT = "CN=example-user,OU=client,O=example";
	private static DYCryptoProvider provider;
	private static KeyStore store;
	private static Map<String, KeyStore.PrivateKeyEntry> soft = new HashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		assertTrue(Native.loaded, "build the stand-in first: stubs/native/build.sh");
		provider = new DYCryptoProvider();
		store = KeyStore.getInstance("PKCS11", provider);
		store.load(null, null);
		for (String alg : new String[] {"EC", "RSA"}) {
			soft.put(alg, TestKeys.softKey(alg, "CN=" + alg));
			store.setKeyEntry(alg, soft.get(alg).getPrivateKey(), null, soft.get(alg).getCertificateChain());
		}
	}

	@Test
	void digestsAreThePlatforms() throws Exception {
		byte[] data = "data".getBytes();
		MessageDigest md = MessageDigest.getInstance("SHA-256", provider);
		assertSame(provider, md.getProvider());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), md.digest(data));
	}

	@ParameterizedTest
	@ValueSource(strings = {"EC", "RSA"})
	void slotKeyStoreReadsBackKeysAndChains(String alg) throws Exception {
		assertEquals(alg, store.getKey(alg, null).getAlgorithm());
		assertArrayEquals(soft.get(alg).getCertificateChain(), store.getCertificateChain(alg));
		assertEquals(alg, store.getCertificateAlias(soft.get(alg).getCertificate()));
	}

	@ParameterizedTest
	@ValueSource(strings = {"EC", "RSA"})
	void selfSignsWithTheSlotKey(String alg) throws Exception {
		PrivateKey key = (PrivateKey) store.getKey(alg, null);
		X509Certificate cert = provider.SelfSign(key, "SHA-256", SUBJECT, BigInteger.TEN, 30);
		cert.verify(soft.get(alg).getCertificate().getPublicKey());
		assertEquals(new X500Principal(SUBJECT), cert.getSubjectX500Principal());
		assertEquals(BigInteger.TEN, cert.getSerialNumber());
		assertEquals(30L * 86400000, cert.getNotAfter().getTime() - cert.getNotBefore().getTime());
		assertThrows(IllegalArgumentException.class, () -> provider.SelfSign(key, "MD5", SUBJECT, BigInteger.TEN, 30));
	}

	@Test
	void unknownSlotFails() {
		assertThrows(ProviderException.class, () -> new DYCryptoProvider("no-such-slot"));
	}

	@Test
	void orphanKeysFollowTheSetting() throws Exception {
		try {
			DYCryptoProvider.allowPrivateKeyWithoutCertificate(true);
			DYCryptoProvider.getDefaultKeyStore().engineSetKeyEntry("orphan", soft.get("EC").getPrivateKey(), null, null);
			assertNotNull(store.getKey("orphan", null));
			assertNull(store.getCertificateChain("orphan"));
			DYCryptoProvider.allowPrivateKeyWithoutCertificate(false);
			assertNull(store.getKey("orphan", null));
			assertFalse(Collections.list(store.aliases()).contains("orphan"));
		} finally {
			DYCryptoProvider.allowPrivateKeyWithoutCertificate(false);
			store.deleteEntry("orphan");
		}
	}

	@Test
	void certificateEntriesAreNotKeyEntries() throws Exception {
		X509Certificate cert = provider.SelfSign((PrivateKey) store.getKey("EC", null), null, "CN=trusted", null, 1);
		store.setCertificateEntry("trusted", cert);
		assertTrue(store.isCertificateEntry("trusted"));
		assertFalse(store.isKeyEntry("trusted"));
		assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("EC", cert));
		store.deleteEntry("trusted");
		assertFalse(store.containsAlias("trusted"));
	}
}
