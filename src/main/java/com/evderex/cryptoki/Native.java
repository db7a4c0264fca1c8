/*
 * Tries the native library load once, when the class initializes, and records success in loaded; a
 * missing library raises nothing.
 */
package com.evderex.cryptoki;

/**
 * Loads the native PKCS#11 library. When it is absent, loaded stays false and the providers take
 * their proxy path.
 */
public final class Native {
	public static boolean loaded = false;

	static {
		try {
			System.loadLibrary("dypkcs11");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
		}
	}

	private Native() {
	}
}
