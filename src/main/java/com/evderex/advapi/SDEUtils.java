/*
 * Turns a tweak string into the UTF-8 bytes that key derivation takes; the class holds only this
 * static helper and cannot be instantiated.
 */
package com.evderex.advapi;

import java.io.UnsupportedEncodingException;

public final class SDEUtils {
	
	private SDEUtils() {
	}
	
	/**
	 * The tweak text as the key derivation takes it: its UTF-8 bytes.
	 * @param tweak the tweak, e.g. table name + column name
	 * @return the tweak bytes
	 * @throws UnsupportedEncodingException if UTF-8 is unknown
	 */
	public static byte[] generateTweak(String tweak) throws UnsupportedEncodingException {
		return tweak.getBytes("UTF-8");
	}
}
