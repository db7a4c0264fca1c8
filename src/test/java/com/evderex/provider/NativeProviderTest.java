/*
 * Drives DYCryptoProvider on the native library through the standard JCA and KeyStore APIs,
 * checking results against the platform's own providers. It covers digests, the PKCS11 key store,
 * self-signed certificates, and RSA, EC, EdDSA, Schnorr and LIMA keys. setUp imports a software EC
 * and RSA key with chains under aliases equal to their algorithm names. Tests that add aliases or
 * flip the static allowPrivateKeyWithoutCertificate setting undo that in finally, since both
 * outlive each test.
 */
package com.evderex.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.cryptoki.Native;
import com.quanetix.provider.TestKeys;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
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
	/**
	 * Software key entries by algorithm, kept outside the provider so tests can compare the
	 * store's keys and chains with the originals.
	 */
	private static Map<String, KeyStore.PrivateKeyEntry> soft = new HashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		assertTrue(Native.loaded, "build the stand-in first: stubs/native/build.sh");
		provider = new DYCryptoProvider();
		// A KeyStore must be loaded before any other call, or it throws KeyStoreException; here
		// both stream and password are null.
		store = KeyStore.getInstance("PKCS11", provider);
		store.load(null, null);
		for (String alg : new String[] {"EC", "RSA"}) {
			// Alias and algorithm are the same string, so tests find an entry by its algorithm
			// name; no password is given.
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
		// Signs with the key read from the store, using SHA-256, SUBJECT, serial 10 and 30 days'
		// validity.
		X509Certificate cert = provider.SelfSign(key, "SHA-256", SUBJECT, BigInteger.TEN, 30);
		// Verifying with the software certificate's public key shows the slot key is the one
		// imported in setUp.
		cert.verify(soft.get(alg).getCertificate().getPublicKey());
		assertEquals(new X500Principal(SUBJECT), cert.getSubjectX500Principal());
		assertEquals(BigInteger.TEN, cert.getSerialNumber());
		// 30 days is 2,592,000,000 ms, beyond the int maximum of 2,147,483,647, hence the long
		// literal 30L.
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
			// Written through getDefaultKeyStore with no chain yet read through store, so both
			// handles see the same entries.
			DYCryptoProvider.getDefaultKeyStore().engineSetKeyEntry("orphan", soft.get("EC").getPrivateKey(), null, null);
			assertNotNull(store.getKey("orphan", null));
			assertNull(store.getCertificateChain("orphan"));
			// With no write in between, turning the setting off hides the chainless entry from
			// both getKey and aliases.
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
		// A certificate entry may not replace the key entry under EC.
		assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("EC", cert));
		store.deleteEntry("trusted");
		assertFalse(store.containsAlias("trusted"));
	}

	@Test
	void slotKeyStoreTakesEntriesWithoutPasswordOrCertificate() throws Exception {
		KeyStore.PrivateKeyEntry ec = soft.get("EC");
		try {
			DYCryptoProvider.allowPrivateKeyWithoutCertificate(true);
			// KeyEntry wraps a private key with no chain, taken while the setting is on; the
			// PrivateKeyEntry then replaces it under the same alias and its chain reads back.
			store.setEntry("entry", new DYCryptoProvider.KeyEntry(ec.getPrivateKey()), null);
			PrivateKey key = ((DYCryptoProvider.KeyEntry) store.getEntry("entry", null)).getPrivateKey();
			assertEquals("EC", key.getAlgorithm());
			store.setEntry("entry", new KeyStore.PrivateKeyEntry(ec.getPrivateKey(), ec.getCertificateChain()), null);
			assertArrayEquals(ec.getCertificateChain(), store.getCertificateChain("entry"));
		} finally {
			DYCryptoProvider.allowPrivateKeyWithoutCertificate(false);
			store.deleteEntry("entry");
		}
	}

	/**
	 * Signs data with the provider and verifies it with verifier; changed data fails.
	 */
	private static void signs(String alg, PrivateKey key, Signature verifier, PublicKey pub) throws Exception {
		Signature signer = Signature.getInstance(alg, provider);
		// PSS parameters must be set before initSign and match the verifier's: SHA-256, MGF1 with
		// SHA-256, a 32-byte salt, trailer field 1.
		if (alg.equals("RSASSA-PSS")) signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		signer.initSign(key);
		signer.update("data".getBytes());
		byte[] sig = signer.sign();
		verifier.initVerify(pub);
		verifier.update("data".getBytes());
		assertTrue(verifier.verify(sig), alg);
		// verify resets the verifier to its state after initVerify, so this second check is of
		// Data alone and must fail against the signature of data.
		verifier.update("Data".getBytes());
		assertFalse(verifier.verify(sig), alg);
	}

	@Test
	void rsaKeysSignDecryptAndStore() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", provider);
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		for (String alg : new String[] {"NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "RSASSA-PSS"}) {
			Signature platform = Signature.getInstance(alg);
			if (alg.equals("RSASSA-PSS")) platform.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			signs(alg, pair.getPrivate(), platform, pair.getPublic());
		}
		for (String padding : new String[] {"PKCS1Padding", "NoPadding", "OAEPPadding", "OAEPWithSHA-1AndMGF1Padding", "OAEPWithSHA-256AndMGF1Padding", "OAEPWithSHA-384AndMGF1Padding", "OAEPWithSHA-512AndMGF1Padding"}) {
			// NoPadding takes a block the full 256 bytes of a 2048-bit modulus; the padded modes
			// take 20 bytes.
			byte[] data = new byte[padding.equals("NoPadding") ? 256 : 20];
			data[data.length - 1] = 1;
			Cipher platform = Cipher.getInstance("RSA/ECB/" + padding);
			platform.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding, provider);
			// The platform's encryption parameters, such as its OAEP digests, go to the provider's
			// decrypt so both sides use the same settings.
			cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), platform.getParameters());
			assertArrayEquals(data, cipher.doFinal(platform.doFinal(data)), padding);
		}

		// The generated key is stored with a self-signed certificate, read back and must still
		// sign; the alias is then deleted.
		X509Certificate cert = provider.SelfSign(pair.getPrivate(), null, SUBJECT, null, 1);
		store.setKeyEntry("generated", pair.getPrivate(), null, new Certificate[] {cert});
		assertEquals(cert, store.getCertificate("generated"));
		signs("SHA256withRSA", (PrivateKey) store.getKey("generated", null), Signature.getInstance("SHA256withRSA"), cert.getPublicKey());
		store.deleteEntry("generated");

		KeyStore.PrivateKeyEntry rsa = soft.get("RSA");
		// KeyFactory imports the software RSA key from its PKCS#8 encoding into the provider, and
		// its signatures must verify under the original certificate.
		PrivateKey imported = KeyFactory.getInstance("RSA", provider).generatePrivate(new PKCS8EncodedKeySpec(rsa.getPrivateKey().getEncoded()));
		signs("SHA256withRSA", imported, Signature.getInstance("SHA256withRSA"), rsa.getCertificate().getPublicKey());
	}

	@ParameterizedTest
	@ValueSource(ints = {256, 384})
	void ecKeysSignAndAgree(int bits) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", provider);
		gen.initialize(bits);
		KeyPair pair = gen.generateKeyPair();
		for (String alg : new String[] {"SHA1withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"})
			signs(alg, pair.getPrivate(), Signature.getInstance(alg), pair.getPublic());
		// NONEwithECDSA signs its input as given, so provider and platform are fed the same 32
		// bytes in place of a digest.
		Signature raw = Signature.getInstance("NONEwithECDSA", provider);
		raw.initSign(pair.getPrivate());
		raw.update(new byte[32]);
		Signature platform = Signature.getInstance("NONEwithECDSA");
		platform.initVerify(pair.getPublic());
		platform.update(new byte[32]);
		assertTrue(platform.verify(raw.sign()));

		// The peer key is the platform's, of the same size; both sides must derive the same
		// secret.
		KeyPairGenerator peerGen = KeyPairGenerator.getInstance("EC");
		peerGen.initialize(bits);
		KeyPair peer = peerGen.generateKeyPair();
		KeyAgreement ours = KeyAgreement.getInstance("ECDH", provider);
		ours.init(pair.getPrivate());
		ours.doPhase(peer.getPublic(), true);
		KeyAgreement theirs = KeyAgreement.getInstance("ECDH");
		theirs.init(peer.getPrivate());
		theirs.doPhase(pair.getPublic(), true);
		assertArrayEquals(theirs.generateSecret(), ours.generateSecret());

		KeyStore.PrivateKeyEntry ec = soft.get("EC");
		KeyParameters params = new KeyParameters();
		// Signing is disallowed through KeyParameters, on import via KeyFactorySpec and on
		// generation via KeyGenSpec; initSign still succeeds and sign throws SignatureException.
		params.setAllowSign(false);
		PrivateKey imported = KeyFactory.getInstance("EC", provider).generatePrivate(new KeyFactorySpec(new PKCS8EncodedKeySpec(ec.getPrivateKey().getEncoded()), params));
		gen.initialize(new KeyGenSpec(bits, params));
		for (PrivateKey key : new PrivateKey[] {imported, gen.generateKeyPair().getPrivate()}) {
			Signature signer = Signature.getInstance("SHA256withECDSA", provider);
			signer.initSign(key);
			assertThrows(SignatureException.class, signer::sign);
		}
	}

	@Test
	void edDsaSignsInTheSlot() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("EDDSA", provider).generateKeyPair();
		signs("NONEwithEDDSA", pair.getPrivate(), Signature.getInstance("NONEwithEDDSA", provider), pair.getPublic());
		// The platform's Ed25519 verifier must also accept the provider's signature.
		signs("NONEwithEDDSA", pair.getPrivate(), Signature.getInstance("Ed25519"), pair.getPublic());
		provider.SelfSign(pair.getPrivate(), null, SUBJECT, null, 1).verify(pair.getPublic());
	}

	@Test
	void schnorrVerifiesItsOwnSignatures() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("EC", provider).generateKeyPair();
		// Schnorr is checked by the provider's own verifier only.
		signs("Schnorr", pair.getPrivate(), Signature.getInstance("Schnorr", provider), pair.getPublic());
		Signature signer = Signature.getInstance("Schnorr", provider);
		signer.initSign(pair.getPrivate());
		signer.update("data".getBytes());
		byte[] sig = signer.sign();
		// One flipped bit inside the signature must make verify return false rather than throw.
		sig[40] ^= 1;
		signer.initVerify(pair.getPublic());
		signer.update("data".getBytes());
		assertFalse(signer.verify(sig));
	}

	@Test
	void limaEncryptsAndDecrypts() throws Exception {
		// LIMA is checked within the provider only: the ciphertext must differ from the data and
		// decrypt back with the private key.
		KeyPair pair = KeyPairGenerator.getInstance("LIMA", provider).generateKeyPair();
		Cipher cipher = Cipher.getInstance("LIMA", provider);
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] enc = cipher.doFinal("data".getBytes());
		assertFalse(Arrays.equals("data".getBytes(), enc));
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals("data".getBytes(), cipher.doFinal(enc));
	}
}
