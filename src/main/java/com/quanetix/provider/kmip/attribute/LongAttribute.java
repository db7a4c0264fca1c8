/*
 * Attribute holding a 64-bit integer converted as TTLV.LONG; its constructors follow the other
 * attribute subclasses.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public class LongAttribute extends Attribute
{
	public long value;

	public LongAttribute() {}

	public LongAttribute(int tag, long value)
	{
		this.tag = tag;
		this.value = value;
	}

	public void convert(TTLV t)
	{
		value = t.num(KMIP.Tag.AttributeValue, TTLV.LONG, value);
	}
}
