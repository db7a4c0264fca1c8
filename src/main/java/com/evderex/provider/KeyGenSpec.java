package com.evderex.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is used for specifying key usage when using a KeyGenerator to generate a secret key,
 * or using a KeyPairGenerator to generate a public/private keys pair.
 */
public class KeyGenSpec implements AlgorithmParameterSpec {
	final KeyParameters params;
	final AlgorithmParameterSpec original;
	/**
	 * Zero when built from an AlgorithmParameterSpec. The size must then come from the original
	 * spec.
	 */
	final int bitSize;

	public KeyGenSpec(AlgorithmParameterSpec original, KeyParameters params) {
		this.original = original;
		this.params = params;
		this.bitSize = 0;
	}

	/**
	 * Size-only form. The original spec stays null, so callers must check bitSize when getOriginal
	 * returns null.
	 */
	public KeyGenSpec(int bitSize, KeyParameters params) {
		this.original = null;
		this.params = params;
		this.bitSize = bitSize;
	}
	
	public KeyParameters getKeyParams() {
		return params;
	}
	
	public AlgorithmParameterSpec getOriginal() {
		return original;
	}
	
	public int getBitSize() {
		return bitSize;
	}
}
