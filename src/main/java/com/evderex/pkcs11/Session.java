package com.evderex.pkcs11;

public class Session {

	/**
	 * Has the partition sign a self-signed X.509 certificate with the key behind keyHandle and
	 * answers its DER encoding.
	 */
	public byte[] DYC_SelfSignX509(int keyHandle, int hashMech, char[] subject, byte[] serialNum, int validDays)
	throws CKException {
		throw new UnsupportedOperationException("issue #10");
	}
}
