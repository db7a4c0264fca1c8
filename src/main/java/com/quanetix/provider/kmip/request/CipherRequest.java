/*
 * Shared by Encrypt and Decrypt; convert calls super.convert first so the uid, parameters and data
 * come before these three byte fields.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

/** Encrypt and Decrypt: the IV and the authenticated-encryption data and tag follow the data. */
public abstract class CipherRequest extends CryptoRequest
{
	public byte[] iv;
	public byte[] aad;
	public byte[] tag;

	protected CipherRequest(int operation)
	{
		super(operation);
	}

	public void convert(TTLV t)
	{
		super.convert(t);
		iv = t.bytes(KMIP.Tag.IVCounterNonce, iv);
		aad = t.bytes(KMIP.Tag.AuthenticatedEncryptionAdditionalData, aad);
		tag = t.bytes(KMIP.Tag.AuthenticatedEncryptionTag, tag);
	}
}
