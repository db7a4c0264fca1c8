/*
 * Wraps a slot secret-key handle with a type index into three parallel tables: PKCS#11 key type,
 * algorithm name and mechanism. The two type methods map a key type or an algorithm name back to
 * that index.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.Library;

import javax.crypto.SecretKey;

/**
 * A secret key held in a slot: AES, AES-XTS, AES-SIV, DESede or HMAC (a generic secret). Its value
 * never leaves the slot: getEncoded answers null.
 */
final class SlotSecretKey implements SecretKey {
	private static final long serialVersionUID = 1L;
	/**
	 * The key types, by index: their PKCS#11 key types, algorithm names and the mechanisms that
	 * generate (and import) them.
	 */
	static final int[] KEY_TYPES = {Library.CKK_AES, Library.CKK_AES_XTS, Library.CKK_AES_SIV, Library.CKK_DES3, Library.CKK_GENERIC_SECRET};
	static final String[] ALGORITHMS = {"AES", "AESXTS", "AESSIV", "DESede", "Hmac"};
	/**
	 * Indexed like KEY_TYPES: entry i is the mechanism for type i.
	 */
	static final int[] MECHS = {4224, -2147451326, -2147451390, 305, 848};
	/**
	 * Indices into the three tables; they must match the order of the entries.
	 */
	static final int AES = 0, AESXTS = 1, AESSIV = 2, DES3 = 3, HMAC = 4;
	final CKKey pkcs11Key;
	final int type;

	SlotSecretKey(CKKey key, int type) {
		this.pkcs11Key = key;
		this.type = type;
	}

	/**
	 * The index of a PKCS#11 key type, or -1.
	 */
	static int type(long keyType) {
		for (int i = 0; i < KEY_TYPES.length; i++)
			if (KEY_TYPES[i] == keyType) return i;
		return -1;
	}

	/**
	 * The index of an algorithm name (any HMAC name is HMAC's), or -1.
	 */
	static int type(String alg) {
		for (int i = 0; i < ALGORITHMS.length; i++)
			if (alg.equalsIgnoreCase(ALGORITHMS[i])) return i;
		// "HmacSHA256" matches no entry but starts with HMAC, so it gives 4; "RSA" gives -1.
		return alg.toUpperCase().startsWith("HMAC") ? HMAC : -1;
	}

	@Override
	public String getAlgorithm() {
		// type must be a valid index into ALGORITHMS.
		return ALGORITHMS[type];
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
