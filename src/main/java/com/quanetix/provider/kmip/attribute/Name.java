/*
 * Name attribute whose value is a structure of the text and a name type; the constructor presets
 * the Name tag, so a Name built for sending needs no tag set.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public class Name extends Attribute
{
	public String value;

	public Name() { tag = KMIP.Tag.Name; }

	public Name(String value)
	{
		this();
		this.value = value;
	}

	public void convert(TTLV t)
	{
		t.begin(KMIP.Tag.AttributeValue);
		value = t.text(KMIP.Tag.NameValue, value);
		t.num(KMIP.Tag.NameType, TTLV.ENUMERATION, 1); // uninterpreted text string
		t.end();
	}
}
