/*
 * Wraps a slot key together with its platform EC public key. The curve parameters are read from
 * that public key, because the private value is never available here. The constructor accepts only
 * an ECPublicKey, so the cast in getParams always holds.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

/**
 * A EC private key held in a slot. Its private value never leaves the slot: getS answers null.
 */
public class ECPrivateKey extends SlotPrivateKey implements java.security.interfaces.ECPrivateKey {
	private static final long serialVersionUID = 1L;

	ECPrivateKey(CKKey key, ECPublicKey pub) {
		super(key, pub);
	}

	@Override
	public BigInteger getS() {
		return null;
	}

	@Override
	public ECParameterSpec getParams() {
		return ((ECPublicKey) pub).getParams();
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}
}
