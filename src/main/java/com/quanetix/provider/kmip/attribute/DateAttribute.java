/*
 * Attribute whose value travels as a TTLV date; the no-argument constructor serves Attribute.item
 * when reading, the other builds an attribute to send.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

/** The value is in seconds since 1970. */
public class DateAttribute extends Attribute
{
	public long value;

	public DateAttribute() {}

	public DateAttribute(int tag, long value)
	{
		this.tag = tag;
		this.value = value;
	}

	public void convert(TTLV t)
	{
		value = t.num(KMIP.Tag.AttributeValue, TTLV.DATE, value);
	}
}
