/*
 * Keeps a mechanism number and the key parameters of the last initialize; generateKeyPair hands
 * both to the default key store with no further spec. initialize by size only clears the
 * parameters, since the mechanism fixes the size. A spec must be a KeyGenSpec without an original
 * spec, otherwise it is refused. The no-argument constructor uses its own mechanism number, and
 * subclasses pass theirs.
 */
package com.evderex.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates Ed25519 key pairs in the slot of the default key store; a KeyGenSpec carries the
 * key's policy. The size is the mechanism's own. LIMAKeyPairGenerator extends this class.
 */
public class EDDSAKeyPairGenerator extends KeyPairGeneratorSpi {
	private final int mech;
	/**
	 * Null gives the default policy. The value carries over to every later generateKeyPair until
	 * initialize is called again.
	 */
	private KeyParameters params = null;

	public EDDSAKeyPairGenerator() {
		this(-2147451262);
	}

	EDDSAKeyPairGenerator(int mech) {
		this.mech = mech;
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		params = null;
	}

	@Override
	public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
		if (!(spec instanceof KeyGenSpec) || ((KeyGenSpec) spec).getOriginal() != null) throw new InvalidAlgorithmParameterException("Unsupported parameter spec");
		params = ((KeyGenSpec) spec).getKeyParams();
	}

	@Override
	public KeyPair generateKeyPair() {
		return DYCryptoProvider.defaultKeyStore.generateKeyPair(mech, null, params);
	}
}
