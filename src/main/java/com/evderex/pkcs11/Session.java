/*
 * Forwards each token operation to the static Library calls and always passes the id of the slot
 * it was built for, so every handle it takes or answers belongs to that slot. Only a few small
 * rules sit on top of those calls. A uid of 0 finds nothing without a native call. Numeric
 * attributes are decoded from 8 big-endian bytes by Utils. Labels go out as UTF-8, and a null
 * policy becomes the defaults through Policy.flags.
 */
package com.evderex.pkcs11;

import java.nio.charset.StandardCharsets;

/**
 * The session of a slot: its objects and the work the token does with them.
 */
public class Session {
	/**
	 * The slot whose id goes with every call; Slot's constructor builds the one Session that holds
	 * it.
	 */
	private final Slot slot;

	Session(Slot slot) {
		this.slot = slot;
	}

	/**
	 * Has the partition sign a self-signed X.509 certificate with the key behind keyHandle and
	 * answers its DER encoding.
	 */
	public byte[] DYC_SelfSignX509(int keyHandle, int hashMech, char[] subject, byte[] serialNum, int validDays)
	throws CKException {
		return Library.selfSign(slot.id, keyHandle, hashMech, subject, serialNum, validDays);
	}

	public byte[] digest(int mech, byte[] data) throws CKException {
		return Library.digest(slot.id, mech, data);
	}

	/**
	 * Handles of the objects of that class and label (null: any), in creation order.
	 */
	public int[] findObjects(int objClass, String label) throws CKException {
		return Library.findObjects(slot.id, objClass, label, 0);
	}

	/**
	 * Handles of the objects of that class and uid; uid 0 names none.
	 */
	public int[] findObjects(int objClass, long uid) throws CKException {
		// Uid 0 answers an empty array without reaching the token, because the label overload
		// passes 0 as its uid and 0 therefore cannot name a real object here.
		return (uid == 0) ? new int[0] : Library.findObjects(slot.id, objClass, null, uid);
	}

	public byte[] getAttribute(int handle, int type) throws CKException {
		return Library.getAttribute(slot.id, handle, type);
	}

	/**
	 * A numeric attribute (8 bytes, big-endian).
	 */
	public long getLongAttribute(int handle, int type) throws CKException {
		// Example: bytes 00 00 00 00 00 00 01 00 give 256. Bytes past the eighth are ignored, and
		// an attribute shorter than eight bytes throws ArrayIndexOutOfBoundsException.
		return Utils.bytesToUID(getAttribute(handle, type), 0);
	}

	/**
	 * Creates a certificate (value: DER) or a private key (value: PKCS#8) with policy (null: the
	 * defaults of Policy.flags); answers its handle.
	 */
	public int createObject(int objClass, String label, byte[] value, Policy policy) throws CKException {
		return Library.createObject(slot.id, objClass, label, value, Policy.flags(policy));
	}

	public void destroyObject(int handle) throws CKException {
		Library.destroyObject(slot.id, handle);
	}

	public void setLabel(int handle, String label) throws CKException {
		// The label is sent as UTF-8 bytes; a null label throws NullPointerException before any
		// native call.
		Library.setAttribute(slot.id, handle, Library.CKA_LABEL, label.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * See Library.generateKey; policy null gives the defaults of Policy.flags.
	 */
	public int generateKey(int mech, Object params, String label, Policy policy) throws CKException {
		return Library.generateKey(slot.id, mech, params, label, Policy.flags(policy));
	}

	public byte[] operate(int keyHandle, int mech, int usage, Object params, byte[] data) throws CKException {
		return Library.operate(slot.id, keyHandle, mech, usage, params, data);
	}

	/**
	 * Package-private, so only code of this package can derive from a key.
	 */
	byte[] derive(int keyHandle, int purpose, byte[] tweak, int keyType, int bits) throws CKException {
		return Library.derive(slot.id, keyHandle, purpose, tweak, keyType, bits);
	}
}
