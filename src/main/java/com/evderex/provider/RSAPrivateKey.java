/*
 * Presents a slot RSA private key through the platform's RSAPrivateKey interface, taking the
 * modulus from its paired public key.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * A RSA private key held in a slot. Its private exponent never leaves the slot:
 * getPrivateExponent answers null.
 */
public class RSAPrivateKey extends SlotPrivateKey implements java.security.interfaces.RSAPrivateKey {
	private static final long serialVersionUID = 1L;

	RSAPrivateKey(CKKey key, RSAPublicKey pub) {
		super(key, pub);
	}

	@Override
	public BigInteger getModulus() {
		// The cast always holds, since the only constructor takes an RSAPublicKey.
		return ((RSAPublicKey) pub).getModulus();
	}

	@Override
	public BigInteger getPrivateExponent() {
		return null;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}
}
