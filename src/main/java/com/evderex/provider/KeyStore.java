/*
 * Maps the Java key store API onto the objects of one slot, grouped by label. Every query searches
 * private keys, secret keys or certificates by label through the persistent session, then builds
 * platform or slot key objects from the handles found. A private key becomes visible only through
 * keyHandle, which applies the certificate rule, while a label with certificates and no private
 * key is a certificate entry. Writes replace an alias by destroying its objects before creating
 * the new ones. Generation and import pass policies from KeyParameters, and nothing is ever read
 * from or written to a stream.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.Library;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Slot;
import com.quanetix.common.crypto.SystemProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;

import javax.crypto.SecretKey;

/**
 * The key store of one slot. An entry is the objects of one label: a private key with the
 * certificates of its chain (leaf first), a secret key, or certificates alone (a trusted
 * certificate). A private key without a certificate is seen only when
 * DYCryptoProvider.allowedPrivateKeyWithoutCertificate.
 */
public class KeyStore extends KeyStoreSpi {
	final Slot slot;
	private final Session session;

	KeyStore(Slot slot) {
		this.slot = slot;
		this.session = slot.getPersistentSession();
	}

	/**
	 * Secret keys only of the types of SlotSecretKey: PRF keys are no entries.
	 */
	private int[] find(int objClass, String label) {
		try {
			int[] handles = session.findObjects(objClass, label);
			// Drops secret keys for which secretType is negative, so they never become entries or
			// aliases; objects of other classes pass through unfiltered.
			return (objClass != Library.CKO_SECRET_KEY) ? handles : Arrays.stream(handles).filter(handle -> secretType(handle) >= 0).toArray();
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	private int secretType(int handle) {
		try {
			// A CKException here makes the key count as no entry instead of failing the whole
			// lookup.
			return SlotSecretKey.type(session.getLongAttribute(handle, Library.CKA_KEY_TYPE));
		} catch (CKException e) {
			return -1;
		}
	}

	/**
	 * Generates a secret key of a SlotSecretKey type, of value's size in bits (an Integer), or
	 * imports value (a byte[]).
	 */
	SlotSecretKey secretKey(int type, Object value, String label, KeyParameters params) throws CKException {
		// SlotSecretKey.MECHS picks the generation mechanism by type, and value goes on as that
		// mechanism's parameter.
		int handle = session.generateKey(SlotSecretKey.MECHS[type], value, label, KeyParameters.toPolicy(params));
		return new SlotSecretKey(new CKKey(slot, handle), type);
	}

	private byte[] attribute(int handle, int type) {
		try {
			return session.getAttribute(handle, type);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * The private key of alias, when callers may see it.
	 */
	private int keyHandle(String alias) {
		int[] keys = find(Library.CKO_PRIVATE_KEY, alias);
		// Throughout this class 0 means no key. If several private keys share a label, the first
		// one found is used.
		if (keys.length == 0) return 0;
		// A key with no certificate of the same label is hidden unless orphan keys are allowed.
		if (!DYCryptoProvider.allowedPrivateKeyWithoutCertificate && find(Library.CKO_CERTIFICATE, alias).length == 0) return 0;
		return keys[0];
	}

	/**
	 * Imports a platform key with the policy of params (null for the defaults); a null label gives
	 * the key its uid.
	 */
	SlotPrivateKey importKey(String label, PrivateKey key, KeyParameters params) throws KeyStoreException {
		try {
			// The key's encoding becomes the object value. The new handle is then read back to
			// build the matching slot key and its public key.
			return privateKey(new CKKey(slot, session.createObject(Library.CKO_PRIVATE_KEY, label, key.getEncoded(), KeyParameters.toPolicy(params))));
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * Generates a key pair by mechanism with its parameter spec (see Library.generateKey).
	 */
	KeyPair generateKeyPair(int mech, Object spec, KeyParameters params) {
		try {
			// No label is passed here. The pair's public half is the key that privateKey decodes
			// from the new private key object.
			SlotPrivateKey key = privateKey(new CKKey(slot, session.generateKey(mech, spec, null, KeyParameters.toPolicy(params))));
			return new KeyPair(key.pub, key);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Keys of another slot have no handle here.
	 */
	void checkSlot(CKKey key) throws KeyStoreException {
		// Slots are compared by name, because a handle means something only in the slot that
		// created it.
		if (!key.getSlot().getName().equals(slot.getName())) throw new KeyStoreException("The key is in another slot");
	}

	PublicKey publicKey(CKKey key) {
		try {
			long type = session.getLongAttribute(key.getHandle(), Library.CKA_KEY_TYPE);
			byte[] info = session.getAttribute(key.getHandle(), Library.CKA_PUBLIC_KEY_INFO);
			if (type == Library.CKK_LIMA) return new LIMAPublicKey(key, info);
			// The key type chooses the decoder. LIMA info stays as raw bytes, since the platform
			// has no LIMA factory. RSA and EC are decoded by the platform, and every other type is
			// taken as Ed25519.
			String alg = (type == Library.CKK_RSA) ? "RSA" : (type == Library.CKK_EC) ? "EC" : "Ed25519";
			return SystemProvider.KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(info));
		} catch (CKException | GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	SlotPrivateKey privateKey(CKKey key) {
		// The class of the decoded public key decides the private key class, so a type that
		// publicKey maps to Ed25519 becomes an EDDSAPrivateKey.
		PublicKey pub = publicKey(key);
		if (pub instanceof RSAPublicKey) return new RSAPrivateKey(key, (RSAPublicKey) pub);
		if (pub instanceof ECPublicKey) return new ECPrivateKey(key, (ECPublicKey) pub);
		if (pub instanceof LIMAPublicKey) return new LIMAPrivateKey(key, (LIMAPublicKey) pub);
		return new EDDSAPrivateKey(key, pub);
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		// The password is not used. A visible private key wins over a secret key of the same
		// label, and the secret key's type is read again from the token.
		int handle = keyHandle(alias);
		if (handle != 0) return privateKey(new CKKey(slot, handle));
		int[] secrets = find(Library.CKO_SECRET_KEY, alias);
		return (secrets.length == 0) ? null : new SlotSecretKey(new CKKey(slot, secrets[0]), secretType(secrets[0]));
	}

	private X509Certificate[] certificates(String alias) {
		// Certificates come back in creation order, and engineSetKeyEntry creates them in chain
		// order, which is how the leaf ends up first.
		int[] handles = find(Library.CKO_CERTIFICATE, alias);
		X509Certificate[] certs = new X509Certificate[handles.length];
		try {
			// Each CKA_VALUE is parsed as X.509; any parse failure throws ProviderException and no
			// partial array is returned.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < handles.length; i++)
				certs[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(attribute(handles[i], Library.CKA_VALUE)));
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
		return certs;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		// Only a visible private key has a chain; a trusted-certificate alias answers null here.
		if (keyHandle(alias) == 0) return null;
		X509Certificate[] chain = certificates(alias);
		return (chain.length == 0) ? null : chain;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		// Works for key entries and certificate entries alike, answering the first certificate,
		// which is the leaf of a chain.
		X509Certificate[] certs = certificates(alias);
		return (certs.length == 0) ? null : certs[0];
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		int handle = keyHandle(alias);
		// Searches the key entry first, then secret keys, then certificates, and stops at the
		// first class that yields a handle. Example: an alias holding only certificates finds no
		// secret key and takes the first certificate's creation time.
		for (int objClass : new int[] {Library.CKO_SECRET_KEY, Library.CKO_CERTIFICATE}) {
			if (handle != 0) break;
			int[] objects = find(objClass, alias);
			if (objects.length > 0) handle = objects[0];
		}
		if (handle == 0) return null;
		try {
			// CKA_CREATED is read as 8 big-endian bytes, which Date takes as milliseconds since
			// the epoch.
			return new Date(session.getLongAttribute(handle, Library.CKA_CREATED));
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Imports a platform RSA or EC private key or a secret key of a SlotSecretKey algorithm under
	 * alias, or gives a key of this slot that alias, replacing the key entry there, with its chain;
	 * a private key without a chain only when orphan keys are allowed.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		boolean secret = key instanceof SecretKey;
		// Secret keys never take a chain, and any chain given with one is ignored. A private key
		// with a null or empty chain is refused unless orphan keys are allowed.
		boolean noChain = (chain == null || chain.length == 0 || secret);
		if (noChain && !secret && !DYCryptoProvider.allowedPrivateKeyWithoutCertificate) throw new KeyStoreException("A certificate chain is required");
		// A label that holds certificates without a private key is never overwritten by a key
		// entry.
		if (engineIsCertificateEntry(alias)) throw new KeyStoreException("Trusted certificate entry present");

		// A key that already lives in a slot is reused by its handle instead of being imported
		// again.
		CKKey slotKey = (key instanceof SlotPrivateKey) ? ((SlotPrivateKey) key).pkcs11Key : (key instanceof SlotSecretKey) ? ((SlotSecretKey) key).pkcs11Key : null;
		try {
			if (slotKey != null) {
				checkSlot(slotKey);
				// Keeps the key's own handle while destroying every other object of alias, then
				// relabels the key; objects under the key's former label are not touched.
				delete(alias, slotKey.getHandle());
				session.setLabel(slotKey.getHandle(), alias);
			} else if (secret) {
				int type = SlotSecretKey.type(key.getAlgorithm());
				// The algorithm name picks the SlotSecretKey type. The key bytes are required
				// because the value is imported, not generated.
				if (type < 0 || key.getEncoded() == null) throw new KeyStoreException("Key type is not supported");
				// Deleting the old entry first leaves exactly one key under the label.
				engineDeleteEntry(alias);
				secretKey(type, key.getEncoded(), alias, null);
			} else {
				// Only platform RSA and EC private keys are imported; every other platform key is
				// refused.
				if (!(key instanceof java.security.interfaces.ECPrivateKey) && !(key instanceof java.security.interfaces.RSAPrivateKey)) throw new KeyStoreException("Key type is not supported");
				engineDeleteEntry(alias);
				importKey(alias, (PrivateKey) key, null);
			}
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
		// Certificates are created after the key and in chain order, which certificates() relies
		// on to answer the leaf first.
		if (!noChain)
			for (Certificate cert : chain)
				createCertificate(alias, cert);
	}

	private void createCertificate(String alias, Certificate cert) throws KeyStoreException {
		try {
			// A null policy gives the defaults of Policy.flags.
			session.createObject(Library.CKO_CERTIFICATE, alias, cert.getEncoded(), null);
		} catch (CKException | CertificateEncodingException e) {
			throw new KeyStoreException(e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		// Encoded protected keys are refused; keys come in only as Key objects.
		throw new KeyStoreException("Not supported");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		// Unlike engineIsCertificateEntry, this check also refuses a private key hidden for lack
		// of a certificate. Adding the certificate would otherwise turn that hidden key into a key
		// entry.
		if (find(Library.CKO_PRIVATE_KEY, alias).length > 0) throw new KeyStoreException("Private key entry present");
		engineDeleteEntry(alias);
		createCertificate(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		// Keep is 0, which this class uses as no handle, so every object of alias is destroyed.
		delete(alias, 0);
	}

	/**
	 * Destroys the objects of alias but the one of handle keep.
	 */
	private void delete(String alias, int keep) throws KeyStoreException {
		try {
			// All three classes are searched, so one call clears a key entry, a secret key or a
			// certificate entry alike.
			for (int objClass : new int[] {Library.CKO_PRIVATE_KEY, Library.CKO_SECRET_KEY, Library.CKO_CERTIFICATE})
				for (int handle : find(objClass, alias))
					if (handle != keep) session.destroyObject(handle);
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * Takes a DYCryptoProvider.KeyEntry, and a PrivateKeyEntry or SecretKeyEntry without a
	 * password, as UBKeyStore does.
	 */
	@Override
	public void engineSetEntry(String alias, java.security.KeyStore.Entry entry, ProtectionParameter protParam) throws KeyStoreException {
		// A DYCryptoProvider.KeyEntry carries no chain, so it is accepted only when orphan keys
		// are allowed. The protection parameter is never used for these three kinds.
		if (entry instanceof DYCryptoProvider.KeyEntry) engineSetKeyEntry(alias, ((DYCryptoProvider.KeyEntry) entry).getPrivateKey(), null, null);
		else if (entry instanceof PrivateKeyEntry) engineSetKeyEntry(alias, ((PrivateKeyEntry) entry).getPrivateKey(), null, ((PrivateKeyEntry) entry).getCertificateChain());
		else if (entry instanceof SecretKeyEntry) engineSetKeyEntry(alias, ((SecretKeyEntry) entry).getSecretKey(), null, null);
		else super.engineSetEntry(alias, entry, protParam);
	}

	/**
	 * A private key without a certificate is a DYCryptoProvider.KeyEntry.
	 */
	@Override
	public java.security.KeyStore.Entry engineGetEntry(String alias, ProtectionParameter protParam) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		Key key = engineGetKey(alias, null);
		// The key was found, so a null chain here means it has no certificate; every other entry
		// is built by the standard KeyStoreSpi logic from the key and its chain.
		if (key instanceof PrivateKey && engineGetCertificateChain(alias) == null) return new DYCryptoProvider.KeyEntry((PrivateKey) key);
		return super.engineGetEntry(alias, protParam);
	}

	@Override
	public Enumeration<String> engineAliases() {
		LinkedHashSet<String> aliases = new LinkedHashSet<String>();
		// Labels are gathered from the three classes in search order, without duplicates.
		for (int objClass : new int[] {Library.CKO_PRIVATE_KEY, Library.CKO_SECRET_KEY, Library.CKO_CERTIFICATE})
			for (int handle : find(objClass, null))
				aliases.add(new String(attribute(handle, Library.CKA_LABEL), StandardCharsets.UTF_8));
		// Re-checking each label removes private keys hidden by the certificate rule.
		aliases.removeIf(alias -> !engineContainsAlias(alias));
		return Collections.enumeration(aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return engineIsKeyEntry(alias) || engineIsCertificateEntry(alias);
	}

	@Override
	public int engineSize() {
		// Counting lists every alias, so each call repeats the full search and the checks for each
		// alias.
		return Collections.list(engineAliases()).size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// A secret key of an accepted type under the label is enough to make a key entry.
		return keyHandle(alias) != 0 || find(Library.CKO_SECRET_KEY, alias).length > 0;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		// Any private key under the label, visible or hidden, keeps the label from being a
		// certificate entry.
		return find(Library.CKO_PRIVATE_KEY, alias).length == 0 && find(Library.CKO_CERTIFICATE, alias).length > 0;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		// Only the first certificate of each alias is compared, so a certificate that sits further
		// down another alias's chain is not found.
		for (String alias : Collections.list(engineAliases()))
			if (cert.equals(engineGetCertificate(alias))) return alias;
		return null;
	}

	/**
	 * Nothing is written: the objects live in the slot.
	 */
	@Override
	public void engineStore(OutputStream stream, char[] password) {
	}

	/**
	 * Nothing is read: the objects live in the slot.
	 */
	@Override
	public void engineLoad(InputStream stream, char[] password) {
	}
}
