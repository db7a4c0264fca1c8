/*
 * A slot key paired with the platform public key that KeyStore.privateKey decoded for it; only its
 * algorithm name is its own.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.security.PublicKey;

/**
 * An Ed25519 private key held in a slot.
 */
public class EDDSAPrivateKey extends SlotPrivateKey {
	private static final long serialVersionUID = 1L;

	EDDSAPrivateKey(CKKey key, PublicKey pub) {
		super(key, pub);
	}

	@Override
	public String getAlgorithm() {
		return "EdDSA";
	}
}
