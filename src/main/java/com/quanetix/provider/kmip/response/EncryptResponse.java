/*
 * Encrypt reply: the uid and data from DataResponse, then the IV and the authentication tag, in
 * that order.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public class EncryptResponse extends DataResponse
{
	public byte[] iv;
	public byte[] tag;

	public EncryptResponse() { super(KMIP.Op.Encrypt, KMIP.Tag.Data); }

	public void convert(TTLV t)
	{
		super.convert(t);
		iv = t.bytes(KMIP.Tag.IVCounterNonce, iv);
		tag = t.bytes(KMIP.Tag.AuthenticatedEncryptionTag, tag);
	}
}
