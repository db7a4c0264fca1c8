/*
 * Finds PRF secret keys in a slot, derives AES key material from them inside the token, and seals
 * data with AES-GCM in a self-describing format. Instance encrypt draws a random 16-byte tweak,
 * derives 256 bits with purpose 0, and hands both to the static encrypt, which writes the tweak
 * into the header. Instance decrypt first reads that tweak back with getDecryptTweak to derive the
 * same material. Only the static decrypt that follows authenticates the header. Every token call
 * goes through the slot's persistent session; failures surface as CKException, or as
 * ProviderException in find.
 */
package com.evderex.pkcs11;

import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.SystemProvider;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PRF key in a slot. The static functions do authenticated encryption under key material
 * already derived from a PRF key, and serve partition keys as well.
 */
public class CKPRFKey extends CKKey {
	private static final int NONCE_SIZE = 12;
	private static final int TAG_SIZE = 16;
	/** The key type (CKK_AES) that encrypt and decrypt derive their key material for. */
	private static final int CKK_AES = 31;

	private CKPRFKey(Slot slot, int handle) {
		super(slot, handle);
	}

	private static CKPRFKey first(Slot slot, int[] handles) {
		// Takes the first handle found; no match gives null rather than an exception.
		return (handles.length == 0) ? null : new CKPRFKey(slot, handles[0]);
	}

	public static CKPRFKey find(Slot slot, String label) {
		try {
			return first(slot, slot.getPersistentSession().findObjects(Library.CKO_SECRET_KEY, label));
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	public static CKPRFKey find(Slot slot, long uid) {
		try {
			return first(slot, slot.getPersistentSession().findObjects(Library.CKO_SECRET_KEY, uid));
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	public long getUID() throws CKException {
		return getSlot().getPersistentSession().getLongAttribute(getHandle(), Library.CKA_UID);
	}

	/**
	 * The uid of the key this one replaces; a key that replaces none fails.
	 */
	public long getReplacedUID() throws CKException {
		return getSlot().getPersistentSession().getLongAttribute(getHandle(), Library.CKA_REPLACED_UID);
	}

	/**
	 * Key material derived in the token from purpose, tweak and key type.
	 */
	public byte[] derive(int purpose, byte[] tweak, int keyType, int bits) throws CKException {
		return getSlot().getPersistentSession().derive(getHandle(), purpose, tweak, keyType, bits);
	}

	/**
	 * A random tweak, key material derived with purpose 0, and the format of the static encrypt.
	 */
	public byte[] encrypt(byte[] aad, byte[] in) throws CKException {
		byte[] tweak = CryptoRandom.generate(16);
		return encrypt(tweak, derive(0, tweak, CKK_AES, 256), aad, in);
	}

	public byte[] decrypt(byte[] aad, byte[] in) throws CKException, AEADBadTagException {
		return decrypt(derive(0, getDecryptTweak(in), CKK_AES, 256), aad, in);
	}

	/**
	 * AES-GCM under KM (32 bytes). Output: tweak length (4 bytes, big-endian) || tweak || nonce
	 * (12 bytes) || ciphertext || tag (16 bytes). Everything before the ciphertext is
	 * authenticated ahead of aad, so the tweak read back by getDecryptTweak can't be changed.
	 */
	public static byte[] encrypt(byte[] tweak, byte[] KM, byte[] aad, byte[] in) {
		// For example, a 16-byte tweak gives head = 4 + 16 + 12 = 32, and 10 bytes of input give
		// 32 + 10 + 16 = 58 bytes of output.
		int head = 4 + tweak.length + NONCE_SIZE;
		byte[] out = new byte[head + in.length + TAG_SIZE];
		// ByteBuffer writes the length big-endian, and a fresh 12-byte nonce is drawn on every
		// call.
		ByteBuffer.wrap(out).putInt(tweak.length).put(tweak).put(CryptoRandom.generate(NONCE_SIZE));
		try {
			Cipher cipher = gcm(Cipher.ENCRYPT_MODE, KM, out, head, aad);
			// doFinal writes the ciphertext and the 16-byte tag from head onward, filling out
			// exactly.
			cipher.doFinal(in, 0, in.length, out, head);
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
		return out;
	}

	/**
	 * Reverses encrypt. A wrong KM or aad, or any changed byte of enc, gives AEADBadTagException.
	 */
	public static byte[] decrypt(byte[] KM, byte[] aad, byte[] enc) throws AEADBadTagException {
		int head = headerSize(enc);
		try {
			Cipher cipher = gcm(Cipher.DECRYPT_MODE, KM, enc, head, aad);
			// The tag also covers the header, so a changed length, tweak or nonce fails here with
			// AEADBadTagException.
			return cipher.doFinal(enc, head, enc.length - head);
		} catch (AEADBadTagException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * The tweak that encrypt carried in enc. It is authenticated only when decrypt runs.
	 */
	public static byte[] getDecryptTweak(byte[] enc) throws AEADBadTagException {
		return Arrays.copyOfRange(enc, 4, headerSize(enc) - NONCE_SIZE);
	}

	/**
	 * Length of tweak length, tweak and nonce; a length that can't fit fails as a bad tag would.
	 */
	private static int headerSize(byte[] enc) throws AEADBadTagException {
		// Fewer than 4 bytes, a negative length, or one leaving no room for nonce and tag all
		// fail. For a 58-byte enc, the length may be at most 58 - 4 - 12 - 16 = 26.
		int len = enc.length < 4 ? -1 : ByteBuffer.wrap(enc).getInt();
		if (len < 0 || len > enc.length - 4 - NONCE_SIZE - TAG_SIZE) throw new AEADBadTagException("Invalid encrypted data");
		return 4 + len + NONCE_SIZE;
	}

	private static Cipher gcm(int mode, byte[] KM, byte[] buf, int head, byte[] aad) throws GeneralSecurityException {
		Cipher cipher = SystemProvider.Cipher.getInstance("AES/GCM/NoPadding");
		// The nonce is the 12 bytes just before head.
		cipher.init(mode, new SecretKeySpec(KM, "AES"), new GCMParameterSpec(TAG_SIZE * 8, buf, head - NONCE_SIZE, NONCE_SIZE));
		// The header is added ahead of aad, and both before any data goes through the cipher;
		// decryption must pass the same aad.
		cipher.updateAAD(buf, 0, head);
		if (aad != null) cipher.updateAAD(aad);
		return cipher;
	}
}
