/*
 * Hands out fresh random byte arrays from one shared SecureRandom.
 */
package com.quanetix.common.crypto;

import java.security.SecureRandom;

public final class CryptoRandom {

	private static final SecureRandom random = new SecureRandom();

	private CryptoRandom() {
	}

	public static byte[] generate(int size) {
		byte[] out = new byte[size];
		random.nextBytes(out);
		return out;
	}
}
