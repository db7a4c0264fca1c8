/*
 * Locate batch item: the payload is only a list of attributes to match, each converted through
 * Attribute.item; no uid is converted.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.Attribute;

import java.util.ArrayList;
import java.util.List;

public class LocateRequest extends Request
{
	public List<Attribute> attrs = new ArrayList<>();

	public LocateRequest() { super(KMIP.Op.Locate); }

	public void convert(TTLV t)
	{
		t.list(attrs, a -> Attribute.item(t, a));
	}
}
