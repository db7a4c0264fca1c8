/*
 * Permutes a bit range of a byte array with a balanced Feistel network. feistel splits the low
 * bits into two halves with read, then runs twelve rounds in which one half is mixed with round's
 * AES output on the other half. It writes both halves back over a copy of the input with write.
 * Decryption runs the same rounds with the indices reversed and the halves' roles swapped, so it
 * undoes encryption under the same AES key.
 */
package com.quanetix.common.crypto;

import com.quanetix.common.Bits;

/**
 * A keyed Feistel permutation on an even number of bits, up to 128, with AES as the round function.
 */
public class FPE {

	private static final int ROUNDS = 12;

	/**
	 * Permutes the low bits bits of in (numbered as Bits numbers them). The halves are bits 0 to
	 * bits/2-1 and bits/2 to bits-1; each round XORs one half with AES(other half, round, bits).
	 * @param aes the key
	 * @param in input
	 * @param out output, same size as in; gets the bits of in above bits unchanged
	 * @param bits even, up to 128
	 */
	public static void aesFeistelEncrypt(AES aes, byte[] in, byte[] out, int bits) {
		feistel(aes, in, out, bits, true);
	}

	/**
	 * Reverses aesFeistelEncrypt.
	 */
	public static void aesFeistelDecrypt(AES aes, byte[] in, byte[] out, int bits) {
		feistel(aes, in, out, bits, false);
	}

	private static void feistel(AES aes, byte[] in, byte[] out, int bits, boolean encrypt) {
		int half = bits / 2;
		long a = read(in, 0, half);
		long b = read(in, half, half);
		for (int i = 0; i < ROUNDS; i++) {
			long t;
			if (encrypt) {
				// (a, b) -> (b, a ^ F(b))
				t = b;
				b = a ^ round(aes, i, bits, b);
				a = t;
			} else {
				t = a;
				a = b ^ round(aes, ROUNDS - 1 - i, bits, a);
				b = t;
			}
		}
		// Both halves are already held in a and b, so in and out may be the same array; the copy
		// keeps every bit above bits as it was.
		System.arraycopy(in, 0, out, 0, in.length);
		write(out, 0, half, a);
		write(out, half, half, b);
	}

	private static long round(AES aes, int round, int bits, long x) {
		byte[] block = new byte[AES.BLOCK_SIZE];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (x >>> (8 * i));
		}
		// The round index and the width go into the block, so each round and each bit width gets a
		// different function of the same half value.
		block[8] = (byte) round;
		block[9] = (byte) bits;
		block = aes.encrypt(block);
		long y = 0;
		for (int i = 0; i < 8; i++) {
			y |= (block[i] & 0xffL) << (8 * i);
		}
		int half = bits / 2;
		// Java shifts a long by the count modulo 64, so 1L << 64 is 1 and the mask would be 0; a
		// 128-bit permutation therefore keeps the whole word. With bits = 20 the mask is 1023,
		// keeping ten bits.
		return half == 64 ? y : y & ((1L << half) - 1);
	}

	private static long read(byte[] src, int index, int size) {
		long v = 0;
		for (int i = 0; i < size; i++) {
			v |= (long) Bits.get(src, index + i) << i;
		}
		return v;
	}

	private static void write(byte[] dst, int index, int size, long v) {
		for (int i = 0; i < size; i++) {
			Bits.set(dst, index + i, (int) ((v >>> i) & 1));
		}
	}
}
