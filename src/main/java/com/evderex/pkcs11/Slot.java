/*
 * Ties a slot id to its name and to the one Session made at construction, which
 * getPersistentSession hands out on every call. Every lookup answers null when the native library
 * is not loaded, and a slot id with no name never becomes a Slot.
 */
package com.evderex.pkcs11;

import com.evderex.cryptoki.Native;

/**
 * A PKCS#11 slot, that is, one partition. No slot exists without the native library.
 */
public class Slot {
	final int id;
	private final String name;
	private final Session session;

	private Slot(int id, String name) {
		this.id = id;
		this.name = name;
		this.session = new Session(this);
	}

	public static Slot find(String name) {
		if (!Native.loaded || name == null) return null;
		return find(Library.findSlot(name));
	}

	public static Slot find(int slotID) {
		if (!Native.loaded) return null;
		String name = Library.getSlotName(slotID);
		return (name == null) ? null : new Slot(slotID, name);
	}

	public static Slot getDefault() {
		if (!Native.loaded) return null;
		return find(Library.findSlot(null));
	}

	public String getName() {
		return name;
	}

	public Session getPersistentSession() {
		return session;
	}
}
