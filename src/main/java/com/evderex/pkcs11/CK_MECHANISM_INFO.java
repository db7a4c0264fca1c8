/*
 * Plain fields holding a mechanism's key size range and flags.
 */
package com.evderex.pkcs11;

/**
 * The PKCS#11 CK_MECHANISM_INFO structure.
 */
public class CK_MECHANISM_INFO {
	public int ulMinKeySize;
	public int ulMaxKeySize;
	public int flags;
}
