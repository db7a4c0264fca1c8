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
public class CKPRFKey {
	private static final int NONCE_SIZE = 12;
	private static final int TAG_SIZE = 16;

	private static UnsupportedOperationException todo() {
		return new UnsupportedOperationException("issue #11");
	}

	public static CKPRFKey find(Slot slot, String label) {
		throw todo();
	}

	public static CKPRFKey find(Slot slot, long uid) {
		throw todo();
	}

	public long getUID() throws CKException {
		throw todo();
	}

	public long getReplacedUID() throws CKException {
		throw todo();
	}

	public Slot getSlot() {
		throw todo();
	}

	public byte[] derive(int purpose, byte[] tweak, int keyType, int bits) throws CKException {
		throw todo();
	}

	public byte[] encrypt(byte[] aad, byte[] in) throws CKException {
		throw todo();
	}

	public byte[] decrypt(byte[] aad, byte[] in) throws CKException, AEADBadTagException {
		throw todo();
	}

	/**
	 * AES-GCM under KM (32 bytes). Output: tweak length (4 bytes, big-endian) || tweak || nonce
	 * (12 bytes) || ciphertext || tag (16 bytes). Everything before the ciphertext is
	 * authenticated ahead of aad, so the tweak read back by getDecryptTweak can't be changed.
	 */
	public static byte[] encrypt(byte[] tweak, byte[] KM, byte[] aad, byte[] in) {
		int head = 4 + tweak.length + NONCE_SIZE;
		byte[] out = new byte[head + in.length + TAG_SIZE];
		ByteBuffer.wrap(out).putInt(tweak.length).put(tweak).put(CryptoRandom.generate(NONCE_SIZE));
		try {
			Cipher cipher = gcm(Cipher.ENCRYPT_MODE, KM, out, head, aad);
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
		int len = enc.length < 4 ? -1 : ByteBuffer.wrap(enc).getInt();
		if (len < 0 || len > enc.length - 4 - NONCE_SIZE - TAG_SIZE) throw new AEADBadTagException("Invalid encrypted data");
		return 4 + len + NONCE_SIZE;
	}

	private static Cipher gcm(int mode, byte[] KM, byte[] buf, int head, byte[] aad) throws GeneralSecurityException {
		Cipher cipher = SystemProvider.Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(KM, "AES"), new GCMParameterSpec(TAG_SIZE * 8, buf, head - NONCE_SIZE, NONCE_SIZE));
		cipher.updateAAD(buf, 0, head);
		if (aad != null) cipher.updateAAD(aad);
		return cipher;
	}
}
