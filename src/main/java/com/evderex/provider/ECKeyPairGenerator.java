/*
 * The superclass picks the curve. generate passes that curve's genSpec and a fixed mechanism
 * number to the default key store, which makes the pair in its slot.
 */
package com.evderex.provider;

import com.quanetix.common.crypto.EC;

import java.security.KeyPair;

/**
 * Generates EC key pairs in the slot of the default key store, on a curve chosen as the
 * partition's class chooses it, with the policy of a KeyGenSpec.
 */
public final class ECKeyPairGenerator extends com.quanetix.provider.ECKeyPairGenerator {
	public ECKeyPairGenerator() {
		super(null);
	}

	@Override
	protected KeyPair generate(KeyParameters params, EC.Curve curve) {
		return DYCryptoProvider.defaultKeyStore.generateKeyPair(4160, curve.genSpec, params);
	}
}
