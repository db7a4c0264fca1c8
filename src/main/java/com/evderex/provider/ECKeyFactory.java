/*
 * Overrides only private-key generation, sending it to RSAKeyFactory.importPrivate with "EC", the
 * same import path RSA keys take. The superclass, built with null, handles everything else.
 */
package com.evderex.provider;

import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Imports EC private keys (a platform spec, bare or in a KeyFactorySpec with their policy) into
 * the slot of the default key store. Public keys are the platform's.
 */
public final class ECKeyFactory extends com.quanetix.provider.ECKeyFactory {
	public ECKeyFactory() {
		super(null);
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
		return RSAKeyFactory.importPrivate("EC", spec);
	}
}
