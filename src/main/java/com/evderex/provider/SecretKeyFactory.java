/*
 * Imports raw secret-key bytes into the slot. The superclass unpacks the spec and policy and calls
 * importKey, which passes the bytes and the key-type index to the default key store. Each nested
 * class fixes one type index, which also picks the algorithm name given to the superclass.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Imports secret key bytes (a SecretKeySpec, bare or in a KeyFactorySpec with the key's policy)
 * into the slot of the default key store, as the partition's class takes them.
 */
public abstract class SecretKeyFactory extends com.quanetix.provider.SecretKeyFactory {
	private final int type;

	SecretKeyFactory(int type) {
		// ALGORITHMS is indexed by the same type constants, so AES gives "AES" and HMAC gives
		// "Hmac".
		super(null, SlotSecretKey.ALGORITHMS[type]);
		this.type = type;
	}

	@Override
	protected SecretKey importKey(KeyParameters params, SecretKeySpec spec) throws InvalidKeySpecException {
		try {
			return DYCryptoProvider.defaultKeyStore.secretKey(type, spec.getEncoded(), null, params);
		} catch (CKException e) {
			// Slot failures are reported as a bad key spec.
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		// Keys from other providers are refused, not imported; a slot key comes back unchanged.
		if (key instanceof SlotSecretKey) return key;
		throw new InvalidKeyException("Unsupported key");
	}

	public static final class AES extends SecretKeyFactory {
		public AES() {
			super(SlotSecretKey.AES);
		}
	}

	public static final class AESXTS extends SecretKeyFactory {
		public AESXTS() {
			super(SlotSecretKey.AESXTS);
		}
	}

	public static final class AESSIV extends SecretKeyFactory {
		public AESSIV() {
			super(SlotSecretKey.AESSIV);
		}
	}

	public static final class DES3 extends SecretKeyFactory {
		public DES3() {
			super(SlotSecretKey.DES3);
		}
	}

	public static final class Hmac extends SecretKeyFactory {
		public Hmac() {
			super(SlotSecretKey.HMAC);
		}
	}
}
