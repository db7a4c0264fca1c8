/*
 * Reuses EDDSAKeyPairGenerator whole and changes only the mechanism number it passes to the key
 * store.
 */
package com.evderex.provider;

/**
 * Generates LIMA key pairs in the slot of the default key store; a KeyGenSpec carries the key's
 * policy.
 */
public final class LIMAKeyPairGenerator extends EDDSAKeyPairGenerator {
	public LIMAKeyPairGenerator() {
		super(-2147451310);
	}
}
