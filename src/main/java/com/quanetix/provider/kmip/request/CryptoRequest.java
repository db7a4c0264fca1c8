/*
 * Base of Sign, MAC, Encrypt, Decrypt and DyDerive; subclasses call this convert first and then
 * append their own fields after the data.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.CryptoParams;

/** The payload the cryptographic operations share: uid, params and data. */
public abstract class CryptoRequest extends Request
{
	public CryptoParams params;
	public byte[] data;

	protected CryptoRequest(int operation)
	{
		super(operation);
	}

	public void convert(TTLV t)
	{
		super.convert(t);
		params = t.struct(KMIP.Tag.CryptographicParameters, params, CryptoParams::new);
		data = t.bytes(KMIP.Tag.Data, data);
	}
}
