package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

/**
 * A EC private key held in a slot. Its private value never leaves the slot: getS and getEncoded
 * answer null.
 */
public class ECPrivateKey implements java.security.interfaces.ECPrivateKey {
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
	private ECPublicKey pub;

	ECPrivateKey(String label, PrivateKey platformKey) {
		this.label = label;
		this.platformKey = platformKey;
	}

	ECPrivateKey(CKKey key, ECPublicKey pub) {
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
		pub = (ECPublicKey) store.publicKey(pkcs11Key);
		platformKey = null;
	}

	@Override
	public BigInteger getS() {
		return null;
	}

	@Override
	public ECParameterSpec getParams() {
		return pub.getParams();
	}

	@Override
	public String getAlgorithm() {
		return "EC";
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
