/*
 * Produces an RSA signature over a byte array with the JCA algorithm hashType plus "withRSA", such
 * as "SHA256withRSA", and rethrows every failure as IllegalArgumentException.
 */
package com.quanetix.common.crypto;

import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;

public final class RSA {

	public static byte[] signPkcs1(RSAPrivateKey key, String hashType, byte[] in) {
		try {
			Signature signature = SystemProvider.Signature.getInstance(hashType + "withRSA");
			signature.initSign(key);
			signature.update(in);
			return signature.sign();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
