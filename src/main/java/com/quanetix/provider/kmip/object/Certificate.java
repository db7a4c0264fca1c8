/*
 * Certificate object: the certificate type, which starts at 1, then the raw certificate bytes,
 * converted in that order.
 */
package com.quanetix.provider.kmip.object;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public class Certificate extends ManagedObject
{
	public int certType = 1; // X.509
	public byte[] value;

	public void convert(TTLV t)
	{
		certType = (int)t.num(KMIP.Tag.CertificateType, TTLV.ENUMERATION, certType);
		value = t.bytes(KMIP.Tag.CertificateValue, value);
	}
}
