/*
 * Turns a key spec into a slot-held RSA private key. importPrivate unwraps an optional
 * KeyFactorySpec into its policy and inner spec, builds a software key with the platform's
 * KeyFactory, and has the default key store import it; engineGeneratePrivate calls it with "RSA".
 */
package com.evderex.provider;

import com.quanetix.common.crypto.SystemProvider;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Imports RSA private keys (a platform spec, bare or in a KeyFactorySpec with their policy) into
 * the slot of the default key store. Public keys are the platform's.
 */
public final class RSAKeyFactory extends com.quanetix.provider.RSAKeyFactory {
	public RSAKeyFactory() {
		super(null);
	}

	static PrivateKey importPrivate(String alg, KeySpec spec) throws InvalidKeySpecException {
		KeyParameters params = null;
		if (spec instanceof KeyFactorySpec) {
			params = ((KeyFactorySpec) spec).getKeyParams();
			// For a bare spec, params stays null and the spec is used as given.
			spec = ((KeyFactorySpec) spec).getOriginal();
		}
		try {
			return DYCryptoProvider.defaultKeyStore.importKey(null, SystemProvider.KeyFactory.getInstance(alg).generatePrivate(spec), params);
		} catch (KeyStoreException e) {
			// Store failures reach the caller as InvalidKeySpecException, the only checked
			// exception these methods declare.
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
		return importPrivate("RSA", spec);
	}
}
