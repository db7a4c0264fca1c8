/*
 * Checked exception carrying a PKCS#11 return code; the message shows it as eight hex digits, e.g.
 * 0x00000040.
 */
package com.evderex.pkcs11;

/**
 * A PKCS#11 call failed; carries the return code (CK_RV) it answered.
 */
public class CKException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int rv;

	public CKException(int rv) {
		super(String.format("PKCS#11 error 0x%08X", rv));
		this.rv = rv;
	}

	public int getRV() {
		return rv;
	}
}
