/*
 * GetAttributes reply: the uid, then the attributes, each converted by Attribute.item, which picks
 * the subclass from the value type when reading.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.Attribute;

import java.util.ArrayList;
import java.util.List;

public class GetAttributesResponse extends Response
{
	public List<Attribute> attrs = new ArrayList<>();

	public GetAttributesResponse() { super(KMIP.Op.GetAttributes); }

	public void convert(TTLV t)
	{
		super.convert(t);
		t.list(attrs, a -> Attribute.item(t, a));
	}
}
