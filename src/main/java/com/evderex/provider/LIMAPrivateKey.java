/*
 * A slot key whose constructor requires a LIMAPublicKey, so its public half is always bound to the
 * same slot object.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

/**
 * A LIMA private key held in a slot.
 */
public class LIMAPrivateKey extends SlotPrivateKey {
	private static final long serialVersionUID = 1L;

	LIMAPrivateKey(CKKey key, LIMAPublicKey pub) {
		super(key, pub);
	}

	@Override
	public String getAlgorithm() {
		return "LIMA";
	}
}
