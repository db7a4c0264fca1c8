package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A private key held in a slot, or a platform key waiting to be saved into one. Its private value
 * never leaves the slot: getEncoded answers null.
 */
abstract class SlotPrivateKey implements PrivateKey {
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
	PublicKey pub;

	SlotPrivateKey(String label, PrivateKey platformKey) {
		this.label = label;
		this.platformKey = platformKey;
	}

	SlotPrivateKey(CKKey key, PublicKey pub) {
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
		pub = store.publicKey(pkcs11Key);
		platformKey = null;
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
