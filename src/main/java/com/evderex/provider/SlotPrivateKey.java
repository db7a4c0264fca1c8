/*
 * Base of the slot private keys. It holds the PKCS#11 key handle and the matching public key, and
 * every private operation of the signature and cipher classes goes through operate.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A private key held in a slot. Its private value never leaves the slot: getEncoded answers null.
 */
abstract class SlotPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;
	/**
	 * Handle in the slot, used for every operation and for the slot check in save.
	 */
	final CKKey pkcs11Key;
	/**
	 * Public half; subclasses read their public values from it.
	 */
	final PublicKey pub;

	SlotPrivateKey(CKKey key, PublicKey pub) {
		this.pkcs11Key = key;
		this.pub = pub;
	}

	/**
	 * The key is in its slot already: this checks that it is the slot of store.
	 */
	public void save(KeyStore store, KeyParameters params) throws KeyStoreException {
		store.checkSlot(pkcs11Key);
	}

	/**
	 * Runs mech on the key in its slot (see Library.operate); a failure reaches the caller as an
	 * IOException, as the partition's failures do.
	 */
	byte[] operate(int mech, int usage, Object params, byte[] data) throws IOException {
		try {
			return pkcs11Key.operate(mech, usage, params, data);
		} catch (CKException e) {
			// CKException is wrapped to fit the IOException that the sign and decrypt methods
			// declare.
			throw new IOException(e);
		}
	}

	@Override
	public String getFormat() {
		// No format, matching the absent encoding.
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
