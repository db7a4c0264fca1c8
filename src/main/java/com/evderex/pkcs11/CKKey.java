package com.evderex.pkcs11;

/**
 * A key object in a slot.
 */
public class CKKey {

	public int getHandle() {
		throw new UnsupportedOperationException("issue #10");
	}
}
