/*
 * Declares the JNI entry points and the numeric codes they exchange: object classes, key types,
 * usage bits and attribute types. Most natives are package-private and take a slot id, often with
 * an object handle, so only classes in this package call them. CKKey and CKPRFKey, for example,
 * reach them through a slot's persistent session. Only C_GetMechanismList is public; rvErr and
 * rvValue unpack its packed result.
 */
package com.evderex.pkcs11;

/**
 * The calls into the native PKCS#11 library, which com.evderex.cryptoki.Native loads; use them
 * only when Native.loaded. Slot -1 is the default slot. Failures reach the caller as CKException,
 * except for the mechanism list, whose result packs the error code.
 */
public final class Library {
	/**
	 * Object classes for findObjects and createObject; CKPRFKey searches CKO_SECRET_KEY.
	 */
	public static final int CKO_CERTIFICATE = 1;
	public static final int CKO_PRIVATE_KEY = 3;
	public static final int CKO_SECRET_KEY = 4;

	/**
	 * Key types as CKA_KEY_TYPE reports them and derive takes them; CKPRFKey derives its AES-GCM
	 * material for type 31, which equals CKK_AES here.
	 */
	public static final int CKK_RSA = 0;
	public static final int CKK_EC = 3;
	public static final int CKK_EDDSA = 0x40;
	public static final int CKK_GENERIC_SECRET = 0x10;
	public static final int CKK_DES3 = 0x15;
	public static final int CKK_AES = 0x1F;
	public static final int CKK_AES_XTS = 0x35;
	/** Vendor key types of this binding. */
	public static final int CKK_LIMA = 0x80000001;
	public static final int CKK_AES_SIV = 0x80000002;

	/** The return code of data that fails its padding or authentication. */
	public static final int CKR_ENCRYPTED_DATA_INVALID = 0x40;

	/**
	 * The usages that operate asks of a key, as the bits of Policy.flags.
	 */
	public static final int USAGE_ENCRYPT = 0x2;
	public static final int USAGE_DECRYPT = 0x4;
	public static final int USAGE_SIGN = 0x8;
	public static final int USAGE_DERIVE = 0x20;

	public static final int CKA_LABEL = 0x03;
	/** A certificate's DER encoding. */
	public static final int CKA_VALUE = 0x11;
	public static final int CKA_KEY_TYPE = 0x100;
	/** A private key's public key as X.509 SubjectPublicKeyInfo. */
	public static final int CKA_PUBLIC_KEY_INFO = 0x129;
	/**
	 * Vendor attributes of this binding: the object's uid, the uid of the key it replaces and its
	 * creation time in milliseconds. Numeric attributes are answered as 8 bytes, big-endian.
	 */
	public static final int CKA_UID = 0x80000101;
	public static final int CKA_REPLACED_UID = 0x80000102;
	public static final int CKA_CREATED = 0x80000103;

	private Library() {
	}

	/**
	 * Fills mechs (when not null) with the slot's mechanisms; the result packs an error code and a
	 * count, read with rvErr and rvValue: the error (CK_RV) in the high 32 bits, the count in the
	 * low 32 bits.
	 */
	public static native long C_GetMechanismList(int slotID, int[] mechs);

	/**
	 * For example, (0x40L << 32) | 3 gives rvErr 0x40, CKR_ENCRYPTED_DATA_INVALID, and rvValue 3.
	 */
	public static int rvErr(long rv) {
		return (int) (rv >>> 32);
	}

	public static int rvValue(long rv) {
		return (int) rv;
	}

	/**
	 * The id of the slot of that name (null: the default slot), or -1.
	 */
	static native int findSlot(String name);

	/**
	 * The slot's name, or null when there is no such slot.
	 */
	static native String getSlotName(int slotID);

	/**
	 * Handles of the objects of that class, in creation order; a null label or a uid of 0 matches
	 * any.
	 */
	static native int[] findObjects(int slotID, int objClass, String label, long uid) throws CKException;

	/**
	 * Answers the attribute's raw bytes for the caller to decode, e.g. CKA_LABEL as UTF-8 and
	 * CKA_UID as an 8-byte big-endian long.
	 */
	static native byte[] getAttribute(int slotID, int handle, int type) throws CKException;

	/**
	 * Value: a certificate's DER encoding or a private key's PKCS#8 encoding. Policy: the bits of
	 * Policy.flags.
	 */
	static native int createObject(int slotID, int objClass, String label, byte[] value, int policy) throws CKException;

	static native void destroyObject(int slotID, int handle) throws CKException;

	/**
	 * Only the label (CKA_LABEL, UTF-8) can be set.
	 */
	static native void setAttribute(int slotID, int handle, int type, byte[] value) throws CKException;

	/**
	 * Generates a key by its generation mechanism, with the parameter spec that mechanism takes
	 * (null for its default; for a secret key its size in bits, an Integer, or the value it
	 * imports, a byte[]) and policy (the bits of Policy.flags); a null label gives the key its uid
	 * in hex. Answers the handle of the private key (of a key pair) or the secret key.
	 */
	static native int generateKey(int slotID, int mech, Object params, String label, int policy) throws CKException;

	/**
	 * Runs mechanism mech on the key for one of the USAGE_ bits (a MAC is signed), which its policy
	 * must allow, with the parameter spec the mechanism takes (a PSSParameterSpec, an
	 * OAEPParameterSpec, ECDH's peer public key, an IvParameterSpec, a CK_GCM_PARAMS, or null) over
	 * data. Signatures are encoded as the platform encodes them; hashing mechanisms (RSASSA-PSS
	 * among them) take the whole message; the tag of GCM and CCM follows the ciphertext, SIV's
	 * precedes it.
	 */
	static native byte[] operate(int slotID, int keyHandle, int mech, int usage, Object params, byte[] data) throws CKException;

	/**
	 * Needs no key handle, only a slot and a hashing mechanism.
	 */
	static native byte[] digest(int slotID, int mech, byte[] data) throws CKException;

	static native byte[] selfSign(int slotID, int keyHandle, int hashMech, char[] subject, byte[] serialNum, int validDays)
	throws CKException;

	/**
	 * Bits / 8 bytes of the PRF key's keyed PRF of purpose, key type and tweak.
	 */
	static native byte[] derive(int slotID, int keyHandle, int purpose, byte[] tweak, int keyType, int bits) throws CKException;
}
