package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.Library;
import com.evderex.pkcs11.Policy;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Slot;
import com.quanetix.common.crypto.SystemProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;

/**
 * The key store of one slot. An entry is the objects of one label: a private key with the
 * certificates of its chain (leaf first), or certificates alone (a trusted certificate). A private
 * key without a certificate is seen only when DYCryptoProvider.allowedPrivateKeyWithoutCertificate.
 */
public class KeyStore extends KeyStoreSpi {
	final Slot slot;
	private final Session session;

	KeyStore(Slot slot) {
		this.slot = slot;
		this.session = slot.getPersistentSession();
	}

	private int[] find(int objClass, String label) {
		try {
			return session.findObjects(objClass, label);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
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
		if (keys.length == 0) return 0;
		if (!DYCryptoProvider.allowedPrivateKeyWithoutCertificate && find(Library.CKO_CERTIFICATE, alias).length == 0) return 0;
		return keys[0];
	}

	CKKey importKey(String label, PrivateKey key, Policy policy) throws KeyStoreException {
		try {
			return new CKKey(slot, session.createObject(Library.CKO_PRIVATE_KEY, label, key.getEncoded(), policy));
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * Keys of another slot have no handle here.
	 */
	void checkSlot(CKKey key) throws KeyStoreException {
		if (!key.getSlot().getName().equals(slot.getName())) throw new KeyStoreException("The key is in another slot");
	}

	PublicKey publicKey(CKKey key) {
		try {
			String alg = session.getLongAttribute(key.getHandle(), Library.CKA_KEY_TYPE) == Library.CKK_RSA ? "RSA" : "EC";
			byte[] info = session.getAttribute(key.getHandle(), Library.CKA_PUBLIC_KEY_INFO);
			return SystemProvider.KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(info));
		} catch (CKException | GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		int handle = keyHandle(alias);
		if (handle == 0) return null;
		CKKey key = new CKKey(slot, handle);
		PublicKey pub = publicKey(key);
		if (pub instanceof RSAPublicKey) return new RSAPrivateKey(key, (RSAPublicKey) pub);
		return new ECPrivateKey(key, (ECPublicKey) pub);
	}

	private X509Certificate[] certificates(String alias) {
		int[] handles = find(Library.CKO_CERTIFICATE, alias);
		X509Certificate[] certs = new X509Certificate[handles.length];
		try {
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
		if (keyHandle(alias) == 0) return null;
		X509Certificate[] chain = certificates(alias);
		return (chain.length == 0) ? null : chain;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		X509Certificate[] certs = certificates(alias);
		return (certs.length == 0) ? null : certs[0];
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		int handle = keyHandle(alias);
		if (handle == 0) {
			int[] certs = find(Library.CKO_CERTIFICATE, alias);
			if (certs.length == 0) return null;
			handle = certs[0];
		}
		try {
			return new Date(session.getLongAttribute(handle, Library.CKA_CREATED));
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Imports a platform RSA or EC private key under alias, replacing the key entry there, with its
	 * chain; a key without a chain only when orphan keys are allowed.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		boolean noChain = (chain == null || chain.length == 0);
		if (noChain && !DYCryptoProvider.allowedPrivateKeyWithoutCertificate) throw new KeyStoreException("A certificate chain is required");
		if (engineIsCertificateEntry(alias)) throw new KeyStoreException("Trusted certificate entry present");

		boolean ec = key instanceof java.security.interfaces.ECPrivateKey;
		if (!ec && !(key instanceof java.security.interfaces.RSAPrivateKey)) throw new KeyStoreException("Key type is not supported");
		if (key instanceof ECPrivateKey || key instanceof RSAPrivateKey) throw new KeyStoreException("The key is already in a slot");

		engineDeleteEntry(alias);
		if (ec) new ECPrivateKey(alias, (PrivateKey) key).save(this, null);
		else new RSAPrivateKey(alias, (PrivateKey) key).save(this, null);
		if (!noChain)
			for (Certificate cert : chain)
				createCertificate(alias, cert);
	}

	private void createCertificate(String alias, Certificate cert) throws KeyStoreException {
		try {
			session.createObject(Library.CKO_CERTIFICATE, alias, cert.getEncoded(), null);
		} catch (CKException | CertificateEncodingException e) {
			throw new KeyStoreException(e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Not supported");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		if (find(Library.CKO_PRIVATE_KEY, alias).length > 0) throw new KeyStoreException("Private key entry present");
		engineDeleteEntry(alias);
		createCertificate(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		try {
			for (int objClass : new int[] {Library.CKO_PRIVATE_KEY, Library.CKO_CERTIFICATE})
				for (int handle : find(objClass, alias))
					session.destroyObject(handle);
		} catch (CKException e) {
			throw new KeyStoreException(e);
		}
	}

	@Override
	public Enumeration<String> engineAliases() {
		LinkedHashSet<String> aliases = new LinkedHashSet<String>();
		for (int objClass : new int[] {Library.CKO_PRIVATE_KEY, Library.CKO_CERTIFICATE})
			for (int handle : find(objClass, null))
				aliases.add(new String(attribute(handle, Library.CKA_LABEL), StandardCharsets.UTF_8));
		aliases.removeIf(alias -> !engineContainsAlias(alias));
		return Collections.enumeration(aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return engineIsKeyEntry(alias) || engineIsCertificateEntry(alias);
	}

	@Override
	public int engineSize() {
		return Collections.list(engineAliases()).size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return keyHandle(alias) != 0;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return find(Library.CKO_PRIVATE_KEY, alias).length == 0 && find(Library.CKO_CERTIFICATE, alias).length > 0;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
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
