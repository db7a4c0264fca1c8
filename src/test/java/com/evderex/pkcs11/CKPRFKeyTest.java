/*
 * Checks CKPRFKey's static encrypt and decrypt on fixed 32-byte key material. The output carries
 * the tweak for getDecryptTweak, and a changed AAD or any altered output byte fails with
 * AEADBadTagException.
 */
package com.evderex.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;

class CKPRFKeyTest {
	private static final byte[] KM = new byte[32];
	private static final byte[] AAD = "aad".getBytes();
	private static final byte[] TWEAK = "0123456789abcdef".getBytes();

	@Test
	void carriesTheTweakAndRejectsTampering() throws Exception {
		byte[] in = "data".getBytes();
		byte[] enc = CKPRFKey.encrypt(TWEAK, KM, AAD, in);
		assertArrayEquals(TWEAK, CKPRFKey.getDecryptTweak(enc));
		assertArrayEquals(in, CKPRFKey.decrypt(KM, AAD, enc));

		assertThrows(AEADBadTagException.class, () -> CKPRFKey.decrypt(KM, "aae".getBytes(), enc));
		// One byte each of the tweak length, the tweak, the nonce, the ciphertext and the tag.
		for (int i : new int[] {0, 3, 4, 19, 20, 31, 32, enc.length - 1}) {
			byte[] bad = enc.clone();
			bad[i] ^= 1;
			assertThrows(AEADBadTagException.class, () -> CKPRFKey.decrypt(KM, AAD, bad), "byte " + i);
		}
	}
}
