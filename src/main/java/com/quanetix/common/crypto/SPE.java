package com.quanetix.common.crypto;

public class SPE {

	// modes
	private static final int SPE_NONE = 0;
	private static final int SPE_BIT = 1;
	private static final int SPE_FEISTEL = 2;
	private static final int SPE_XTS = 3;

	/**
	 * Gets correct mode for data and bit size
	 * @param inSize is the input size in bytes
	 * @param bits is the input size in bits, or 0 for inSize * 8 bits
	 * @return the SPE mode to use
	 */
	private static int getMode(int inSize, int bits) {
		// Handles bits == 0; encrypt and decrypt already replace non-positive bits before calling.
		if (bits == 0) {
			// whole bytes
			bits = (inSize * 8);
		}
		// A single bit selects bit mode whatever inSize is.
		if (bits == 1) {
			// bit mode
			return SPE_BIT;
		}
		// Up to 16 bytes, any even bit count is allowed, e.g. 3 bytes with 20 bits. Above 16 bytes
		// only whole bytes are allowed, e.g. 17 bytes with 130 bits gives SPE_NONE.
		if (inSize <= 16) {
			if ((bits & 1) != 0) {
				// odd number of bits: not possible
				return SPE_NONE;
			}
			// feistel mode
			return SPE_FEISTEL;
		} else {
			// number of bits must be divisible by 8
			if ((bits & 7) != 0) {
				// not possible
				return SPE_NONE;
			}
			// xts mode
			return SPE_XTS;
		}
	}

	/**
	 * SPE encrypt
	 * @param key the AES key
	 * @param in input, 1 bit (bit), up to 16 bytes (feistel) or more than 16 bytes (xts)
	 * @param bits number of bits
	 * @return encrypted bytes, size is same as in
	 */
	public static byte[] encrypt(byte[] key, byte[] in, int bits) {
		if (bits <= 0) {
			bits = (in.length * 8);
		}
		int mode = getMode(in.length, bits);
		if (mode == SPE_NONE) {
			throw new IllegalArgumentException("Illegal data size for SPE");
		}
		if (mode == SPE_BIT) {
			byte[] out = new byte[1];
			// Only bit 0 of the first input byte and the first key byte is used; XOR makes decrypt
			// the same operation.
			out[0] = (byte) ((in[0] ^ key[0]) & 1);
			return out;
		}
		if (mode == SPE_FEISTEL) {
			byte[] out = new byte[in.length];
			FPE.aesFeistelEncrypt(new AES(key), in, out, bits);
			return out;
		}
		// Reached only for inputs over 16 bytes whose bit count is divisible by 8.
		return AES.XTS.encrypt(key, in);
	}

	/**
	 * SPE decrypt
	 * @param key the AES key
	 * @param in input, 1 bit (bit), up to 16 bytes (feistel) or more than 16 bytes (xts)
	 * @param bits number of bits
	 * @return decrypted bytes, size is same as in
	 */
	public static byte[] decrypt(byte[] key, byte[] in, int bits) {
		if (bits <= 0) {
			bits = (in.length * 8);
		}
		int mode = getMode(in.length, bits);
		if (mode == SPE_NONE) {
			throw new IllegalArgumentException("Illegal data size for SPE");
		}
		if (mode == SPE_BIT) {
			byte[] out = new byte[1];
			out[0] = (byte) ((in[0] ^ key[0]) & 1);
			return out;
		}
		if (mode == SPE_FEISTEL) {
			byte[] out = new byte[in.length];
			FPE.aesFeistelDecrypt(new AES(key), in, out, bits);
			return out;
		}
		return AES.XTS.decrypt(key, in);
	}
}
