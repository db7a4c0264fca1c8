/*
 * Holds the key pair's slot object and the public key info bytes read from it. getEncoded answers
 * a fresh copy each time, so callers cannot change the stored encoding.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKKey;

import java.security.PublicKey;

/**
 * The public key of a LIMA key pair in a slot. The platform has no LIMA, so LIMACipher encrypts
 * with it in the slot, by the key pair's object.
 */
public class LIMAPublicKey implements PublicKey {
	private static final long serialVersionUID = 1L;
	final CKKey pkcs11Key;
	private final byte[] encoded;

	LIMAPublicKey(CKKey key, byte[] encoded) {
		this.pkcs11Key = key;
		this.encoded = encoded;
	}

	@Override
	public String getAlgorithm() {
		return "LIMA";
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}
}
