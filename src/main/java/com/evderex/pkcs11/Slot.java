package com.evderex.pkcs11;

import com.evderex.cryptoki.Native;

/**
 * A PKCS#11 slot, that is, one partition. No slot exists without the native library.
 */
public class Slot {

	private static UnsupportedOperationException todo() {
		return new UnsupportedOperationException("issue #10");
	}

	public static Slot find(String name) {
		if (!Native.loaded) return null;
		throw todo();
	}

	public static Slot find(int slotID) {
		if (!Native.loaded) return null;
		throw todo();
	}

	public static Slot getDefault() {
		if (!Native.loaded) return null;
		throw todo();
	}

	public String getName() {
		throw todo();
	}

	public Session getPersistentSession() {
		throw todo();
	}
}
