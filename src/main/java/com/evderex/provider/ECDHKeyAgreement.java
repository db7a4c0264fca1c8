/*
 * Supplies only the agreement step and leaves the rest to the superclass, which is given
 * ECPrivateKey.class. agree sends the peer's public key as the parameter of a derive operation on
 * the slot key and answers the token's bytes.
 */
package com.evderex.provider;

import com.evderex.pkcs11.Library;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * ECDH of the slot's EC private key with a peer's public key, with the partition's class's
 * checks; the secret is the x coordinate of the shared point. The key must allow derivation.
 */
public final class ECDHKeyAgreement extends com.quanetix.provider.ECDHKeyAgreement {
	public ECDHKeyAgreement() {
		super(ECPrivateKey.class);
	}

	@Override
	protected byte[] agree(PrivateKey key, ECPublicKey peer) throws IOException {
		return ((SlotPrivateKey) key).operate(4176, Library.USAGE_DERIVE, peer, null);
	}
}
