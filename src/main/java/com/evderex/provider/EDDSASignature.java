/*
 * Passes one fixed mechanism number and the platform's Ed25519 name to RSASignature, and accepts
 * only EDDSAPrivateKey.
 */
package com.evderex.provider;

/**
 * Ed25519 of the whole message, made in the slot and verified on the platform.
 */
public abstract class EDDSASignature extends RSASignature {
	EDDSASignature() {
		super(-2147451263, "Ed25519", EDDSAPrivateKey.class);
	}

	public static final class Raw extends EDDSASignature {
		public Raw() {
		}
	}
}
