/*
 * Creates secret keys in the slot. The superclass settles size and policy and calls generate,
 * which has the default key store make a key of the class's type index. Each nested class fixes
 * the type, a kmipAlg value and a default size in bits.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;

import java.security.ProviderException;

import javax.crypto.SecretKey;

/**
 * Generates secret keys in the slot of the default key store, of a size or of a KeyGenSpec that
 * also carries the key's policy, as the partition's class takes them; the slot refuses a size its
 * mechanism doesn't take.
 */
public abstract class SecretKeyGenerator extends com.quanetix.provider.SecretKeyGenerator {
	private final int type;

	SecretKeyGenerator(int type, int kmipAlg, int bitSize) {
		super(null, kmipAlg, bitSize);
		this.type = type;
	}

	@Override
	protected SecretKey generate(KeyParameters params, int bitSize) {
		try {
			return DYCryptoProvider.defaultKeyStore.secretKey(type, bitSize, null, params);
		} catch (CKException e) {
			// generate declares no checked exception, so slot failures become ProviderException.
			throw new ProviderException(e);
		}
	}

	/**
	 * Default sizes in bits: AES 128, AES-XTS and AES-SIV 256, DESede 192, HMAC 256.
	 */
	public static final class AES extends SecretKeyGenerator {
		public AES() {
			super(SlotSecretKey.AES, 3, 128);
		}
	}

	public static final class AESXTS extends SecretKeyGenerator {
		public AESXTS() {
			super(SlotSecretKey.AESXTS, 0, 256);
		}
	}

	public static final class AESSIV extends SecretKeyGenerator {
		public AESSIV() {
			super(SlotSecretKey.AESSIV, 0, 256);
		}
	}

	public static final class DES3 extends SecretKeyGenerator {
		public DES3() {
			super(SlotSecretKey.DES3, 0, 192);
		}
	}

	public static final class Hmac extends SecretKeyGenerator {
		public Hmac() {
			super(SlotSecretKey.HMAC, 9, 256);
		}
	}
}
