/*
 * Pairs a slot with an object handle; operate sends the handle, mechanism, usage, parameters and
 * data through the slot's persistent session, which all keys of the slot share.
 */
package com.evderex.pkcs11;

/**
 * A key object in a slot.
 */
public class CKKey {
	private final Slot slot;
	private final int handle;

	public CKKey(Slot slot, int handle) {
		this.slot = slot;
		this.handle = handle;
	}

	public Slot getSlot() {
		return slot;
	}

	public int getHandle() {
		return handle;
	}

	/**
	 * See Library.operate.
	 */
	public byte[] operate(int mech, int usage, Object params, byte[] data) throws CKException {
		return slot.getPersistentSession().operate(handle, mech, usage, params, data);
	}
}
