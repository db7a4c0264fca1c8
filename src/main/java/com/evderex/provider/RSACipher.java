/*
 * Decrypts RSA ciphertext inside the slot. The partition's superclass chooses the padding and does
 * the public-key work, then calls decrypt with a slot private key, whose padding code becomes a
 * mechanism number run through SlotPrivateKey.operate.
 */
package com.evderex.provider;

import com.evderex.pkcs11.Library;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;

import javax.crypto.spec.OAEPParameterSpec;

/**
 * RSA with PKCS#1 v1.5, no padding or OAEP, with the padding and parameter handling of the
 * partition's class: decrypt runs in the slot with its private key, encrypt and wrap with a
 * public key on the platform's provider.
 */
public final class RSACipher extends com.quanetix.provider.RSACipher {
	public RSACipher() {
		super(RSAPrivateKey.class);
	}

	@Override
	protected byte[] decrypt(PrivateKey key, byte[] in, int kmipPadding, OAEPParameterSpec oaep) throws IOException {
		// kmipPadding 8 selects mechanism 1, 1 selects 3, and every other value falls through to
		// 9, so an unrecognised padding code still goes to the slot.
		int mech = (kmipPadding == 8) ? 1 : (kmipPadding == 1) ? 3 : 9;
		return ((SlotPrivateKey) key).operate(mech, Library.USAGE_DECRYPT, oaep, in);
	}

	/**
	 * A slot key doesn't unwrap.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
		throw new InvalidKeyException("Unwrapping is not supported");
	}
}
