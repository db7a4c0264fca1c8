/*
 * Plain data holder that the caller fills in and passes as the params object of operate.
 */
package com.evderex.pkcs11;

/**
 * The PKCS#11 CK_GCM_PARAMS structure; it serves CCM and SIV as well: the IV (nonce, none for
 * SIV), the additional authenticated data (may be null) and the tag length in bits.
 */
public class CK_GCM_PARAMS {
	public byte[] pIv;
	public byte[] pAAD;
	public int ulTagBits;
}
