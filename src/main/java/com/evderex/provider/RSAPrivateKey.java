package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.math.BigInteger;
import java.security.KeyStoreException;

/**
 * A RSA private key held in a slot.
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {
	private static final long serialVersionUID = 1L;
	/**
	 * The slot object, set once the key is saved.
	 */
	CKKey pkcs11Key = null;

	private static UnsupportedOperationException todo() {
		return new UnsupportedOperationException("issue #10");
	}

	/**
	 * Saves the key into the slot of store, with the policy of params (null for the defaults).
	 */
	public void save(KeyStore store, KeyParameters params) throws KeyStoreException {
		throw todo();
	}

	@Override
	public BigInteger getModulus() {
		throw todo();
	}

	@Override
	public BigInteger getPrivateExponent() {
		throw todo();
	}

	@Override
	public String getAlgorithm() {
		throw todo();
	}

	@Override
	public String getFormat() {
		throw todo();
	}

	@Override
	public byte[] getEncoded() {
		throw todo();
	}
}
