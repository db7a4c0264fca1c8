package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * A RSA private key held in a slot. Its private exponent never leaves the slot:
 * getPrivateExponent and getEncoded answer null.
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {
	private static final long serialVersionUID = 1L;
	/**
	 * The slot object, set once the key is saved.
	 */
	CKKey pkcs11Key = null;
	private String label;
	/**
	 * The platform key to save, dropped once saved.
	 */
	private transient PrivateKey platformKey;
	private RSAPublicKey pub;

	RSAPrivateKey(String label, PrivateKey platformKey) {
		this.label = label;
		this.platformKey = platformKey;
	}

	RSAPrivateKey(CKKey key, RSAPublicKey pub) {
		this.pkcs11Key = key;
		this.pub = pub;
	}

	/**
	 * Saves the key into the slot of store, with the policy of params (null for the defaults).
	 */
	public void save(KeyStore store, KeyParameters params) throws KeyStoreException {
		if (pkcs11Key != null) {
			store.checkSlot(pkcs11Key);
			return;
		}
		pkcs11Key = store.importKey(label, platformKey, KeyParameters.toPolicy(params));
		pub = (RSAPublicKey) store.publicKey(pkcs11Key);
		platformKey = null;
	}

	@Override
	public BigInteger getModulus() {
		return pub.getModulus();
	}

	@Override
	public BigInteger getPrivateExponent() {
		return null;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
