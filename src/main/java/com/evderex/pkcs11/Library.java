package com.evderex.pkcs11;

public final class Library {

	private Library() {
	}

	private static UnsupportedOperationException todo() {
		return new UnsupportedOperationException("issue #10");
	}

	/**
	 * Fills mechs (when not null) with the slot's mechanisms; the result packs an error code and a
	 * count, read with rvErr and rvValue.
	 */
	public static long C_GetMechanismList(int slotID, int[] mechs) {
		throw todo();
	}

	public static int rvErr(long rv) {
		throw todo();
	}

	public static int rvValue(long rv) {
		throw todo();
	}
}
