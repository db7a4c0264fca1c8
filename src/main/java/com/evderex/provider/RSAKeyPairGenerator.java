/*
 * Makes RSA key pairs in the slot: the superclass settles size and policy and calls generate,
 * which asks the default key store for the pair.
 */
package com.evderex.provider;

import java.security.KeyPair;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Generates RSA key pairs in the slot of the default key store, of the size or
 * RSAKeyGenParameterSpec, with the policy of a KeyGenSpec, as the partition's class takes them.
 */
public final class RSAKeyPairGenerator extends com.quanetix.provider.RSAKeyPairGenerator {
	public RSAKeyPairGenerator() {
		super(null);
	}

	@Override
	protected KeyPair generate(KeyParameters params, int bitSize) {
		// The public exponent is always F4, 65537; only the size comes from the caller.
		return DYCryptoProvider.defaultKeyStore.generateKeyPair(0, new RSAKeyGenParameterSpec(bitSize, RSAKeyGenParameterSpec.F4), params);
	}
}
