/*
 * Converts a template as a list of attributes; each element goes through Attribute.item, which
 * returns null on read when no Attribute follows.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.TTLV;

import java.util.ArrayList;
import java.util.List;

public class TemplateAttribute implements TTLV.Item
{
	public List<Attribute> attrs = new ArrayList<>();

	public void convert(TTLV t)
	{
		t.list(attrs, a -> Attribute.item(t, a));
	}
}
