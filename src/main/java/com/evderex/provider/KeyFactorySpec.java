package com.evderex.provider;

import java.security.spec.KeySpec;

/**
 * This class is used for specifying key usage when using a key factory to generate a key.
 */
public class KeyFactorySpec implements KeySpec {
	final KeyParameters params;
	final KeySpec original;
	
	/**
	 * The original spec is carried unchanged, so a factory can still decode it while applying the
	 * extra key parameters.
	 */
	public KeyFactorySpec(KeySpec original, KeyParameters params) {
		this.params = params;
		this.original = original;
	}
	
	public KeyParameters getKeyParams() {
		return params;
	}
	
	public KeySpec getOriginal() {
		return original;
	}
}
