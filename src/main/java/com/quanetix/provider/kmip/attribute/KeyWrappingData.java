/*
 * Converts Key Wrapping Data: the wrapping method is converted with the fixed value 1 and any
 * value read is dropped, then the encryption key information follows.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP.Tag;
import com.quanetix.provider.kmip.TTLV;

public class KeyWrappingData implements TTLV.Item
{
	public KeyWrappingInfo encKey;

	public void convert(TTLV t)
	{
		t.num(Tag.WrappingMethod, TTLV.ENUMERATION, 1); // encrypt
		encKey = t.struct(Tag.EncryptionKeyInformation, encKey, KeyWrappingInfo::new);
	}
}
