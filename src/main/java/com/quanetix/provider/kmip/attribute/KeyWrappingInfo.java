/*
 * Converts Encryption Key Information: the unique identifier of the wrapping key, then its
 * Cryptographic Parameters as a nested structure, created by CryptoParams::new when reading.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP.Tag;
import com.quanetix.provider.kmip.TTLV;

public class KeyWrappingInfo implements TTLV.Item
{
	public String uid;
	public CryptoParams params;

	public void convert(TTLV t)
	{
		uid = t.text(Tag.UniqueIdentifier, uid);
		params = t.struct(Tag.CryptographicParameters, params, CryptoParams::new);
	}
}
