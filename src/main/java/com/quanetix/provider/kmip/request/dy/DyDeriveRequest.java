/*
 * Vendor derive batch item: the CryptoRequest fields, then the secret size.
 */
package com.quanetix.provider.kmip.request.dy;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.request.CryptoRequest;

/** ECDH with the peer point in data (cryptoAlg 14), or the EC PRF (cryptoAlg 0x80000001) of secretSize bytes. */
public class DyDeriveRequest extends CryptoRequest
{
	public int secretSize;

	public DyDeriveRequest() { super(KMIP.Op.DyDerive); }

	public void convert(TTLV t)
	{
		super.convert(t);
		// Comes after super.convert so the secret size follows the data in the payload.
		secretSize = t.opt(KMIP.Tag.DySecretSize, TTLV.INTEGER, secretSize);
	}
}
