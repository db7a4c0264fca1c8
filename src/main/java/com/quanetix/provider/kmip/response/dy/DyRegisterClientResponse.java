/*
 * A DyRegisterClient response whose body is a single byte string, the certificate under
 * CertificateValue, passed through TTLV by convert.
 */
package com.quanetix.provider.kmip.response.dy;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.response.Response;

public class DyRegisterClientResponse extends Response
{
	public byte[] certificate;

	public DyRegisterClientResponse() { super(KMIP.Op.DyRegisterClient); }

	public void convert(TTLV t)
	{
		certificate = t.bytes(KMIP.Tag.CertificateValue, certificate);
	}
}
