/*
 * Attribute holding an enumeration value; the no-argument constructor serves Attribute.item when
 * reading, the other builds an attribute to send.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public class EnumAttribute extends Attribute
{
	public int value;

	public EnumAttribute() {}

	public EnumAttribute(int tag, int value)
	{
		this.tag = tag;
		this.value = value;
	}

	public void convert(TTLV t)
	{
		value = (int)t.num(KMIP.Tag.AttributeValue, TTLV.ENUMERATION, value);
	}
}
