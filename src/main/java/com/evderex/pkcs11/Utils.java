/*
 * Converts a long uid to and from 8 bytes, most significant first; at the same offset each method
 * undoes the other.
 */
package com.evderex.pkcs11;

public final class Utils {

	private Utils() {
	}

	/**
	 * Writes the uid as 8 bytes, big-endian, at out[offset].
	 */
	public static void uidToBytes(long uid, byte[] out, int offset) {
		for (int i = 7; i >= 0; i--) {
			out[offset + i] = (byte) uid;
			uid >>>= 8;
		}
	}

	/**
	 * Reads 8 bytes, big-endian, at in[offset].
	 */
	public static long bytesToUID(byte[] in, int offset) {
		long uid = 0;
		for (int i = 0; i < 8; i++)
			uid = (uid << 8) | (in[offset + i] & 0xff);
		return uid;
	}
}
