/*
 * Wraps one platform AES/ECB/NoPadding Cipher per key and runs single blocks through it. The
 * nested XTS class builds two instances, one for the data key in the needed direction and one that
 * encrypts for the tweak, and moves the tweak on from block to block. The public constructor
 * always encrypts; decrypting instances come only from XTS, through the private constructor.
 */
package com.quanetix.common.crypto;

import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block cipher on one key, over the platform's AES/ECB/NoPadding.
 */
public class AES {

	public static final int BLOCK_SIZE = 16;

	/**
	 * Initialised once; its key and mode never change, so each instance works in one direction
	 * only.
	 */
	private final Cipher cipher;

	/**
	 * @param key 16, 24 or 32 bytes
	 */
	public AES(byte[] key) {
		this(key, Cipher.ENCRYPT_MODE);
	}

	private AES(byte[] key, int mode) {
		cipher = SystemProvider.Cipher.getInstance("AES/ECB/NoPadding");
		try {
			cipher.init(mode, new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			// A key that is not 16, 24 or 32 bytes fails init and reaches the caller as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Encrypts one block
	 * @param in 16 bytes
	 * @return 16 encrypted bytes
	 */
	public byte[] encrypt(byte[] in) {
		byte[] out = new byte[BLOCK_SIZE];
		process(in, 0, out, 0);
		return out;
	}

	/**
	 * Runs one block through the cipher in its mode; in and out may be the same array.
	 */
	private void process(byte[] in, int inOffset, byte[] out, int outOffset) {
		try {
			cipher.doFinal(in, inOffset, BLOCK_SIZE, out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * XTS-AES (IEEE P1619) on data unit 0, with ciphertext stealing for a last partial block. The
	 * key is the data key followed by the tweak key, one half each (a 32-byte key gives XTS-AES-128).
	 */
	public static final class XTS {

		private XTS() {
		}

		/**
		 * @param key data key || tweak key
		 * @param in at least 16 bytes
		 * @return encrypted bytes, size is same as in
		 */
		public static byte[] encrypt(byte[] key, byte[] in) {
			return process(key, in, true);
		}

		/**
		 * @param key data key || tweak key
		 * @param in at least 16 bytes
		 * @return decrypted bytes, size is same as in
		 */
		public static byte[] decrypt(byte[] key, byte[] in) {
			return process(key, in, false);
		}

		private static byte[] process(byte[] key, byte[] in, boolean encrypt) {
			if (in.length < BLOCK_SIZE) {
				throw new IllegalArgumentException("XTS needs at least one block");
			}
			// A 64-byte key splits into two 32-byte halves, giving XTS-AES-256.
			int half = key.length / 2;
			AES data = new AES(Arrays.copyOfRange(key, 0, half), encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
			// The tweak is the zero block encrypted under the tweak key, which fixes the data unit
			// number at 0.
			byte[] t = new AES(Arrays.copyOfRange(key, half, key.length)).encrypt(new byte[BLOCK_SIZE]);
			byte[] out = new byte[in.length];
			int rest = in.length % BLOCK_SIZE;
			// With a partial block at the end, the last whole block takes part in the stealing.
			int blocks = in.length / BLOCK_SIZE - (rest == 0 ? 0 : 1);
			for (int i = 0; i < blocks; i++) {
				block(data, t, in, i * BLOCK_SIZE, out, i * BLOCK_SIZE);
				// Each whole block moves the tweak on by one multiplication by alpha.
				next(t);
			}
			if (rest != 0) {
				int offset = blocks * BLOCK_SIZE;
				byte[] t2 = t.clone();
				next(t2);
				// Encrypting, the last whole block goes first under its own tweak t; decrypting,
				// the ciphertext there was made under the partial block's tweak t2.
				byte[] cc = new byte[BLOCK_SIZE];
				// With 40 bytes, blocks is 1: the loop handles bytes 0..15, bytes 16..31 are the
				// last whole block, and bytes 32..39 are the partial block.
				block(data, encrypt ? t : t2, in, offset, cc, 0);
				// The first rest bytes of that result become the partial output block at the end.
				System.arraycopy(cc, 0, out, offset + BLOCK_SIZE, rest);
				// The partial input overwrites those bytes; the rest of the result fills out the
				// block.
				System.arraycopy(in, offset + BLOCK_SIZE, cc, 0, rest);
				// That full block, under the other tweak, becomes the output at offset.
				block(data, encrypt ? t2 : t, cc, 0, out, offset);
			}
			return out;
		}

		private static void block(AES aes, byte[] t, byte[] in, int inOffset, byte[] out, int outOffset) {
			byte[] x = new byte[BLOCK_SIZE];
			for (int i = 0; i < BLOCK_SIZE; i++) {
				x[i] = (byte) (in[inOffset + i] ^ t[i]);
			}
			aes.process(x, 0, x, 0);
			for (int i = 0; i < BLOCK_SIZE; i++) {
				out[outOffset + i] = (byte) (x[i] ^ t[i]);
			}
		}

		/**
		 * t = t * alpha in GF(2^128), little-endian as XTS defines it.
		 */
		private static void next(byte[] t) {
			// Bit 127, the top bit of the last byte, is shifted out.
			int carry = (t[BLOCK_SIZE - 1] >> 7) & 1;
			for (int i = BLOCK_SIZE - 1; i > 0; i--) {
				t[i] = (byte) ((t[i] << 1) | ((t[i - 1] >> 7) & 1));
			}
			// On overflow, reducing by x^128 + x^7 + x^2 + x + 1 folds 0x87 back into the lowest
			// byte.
			t[0] = (byte) ((t[0] << 1) ^ (carry * 0x87));
		}
	}
}
