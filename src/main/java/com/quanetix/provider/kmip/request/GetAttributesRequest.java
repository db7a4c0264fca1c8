/*
 * GetAttributes batch item: the uid, then one Attribute Name text item for each entry in names.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

import java.util.ArrayList;
import java.util.List;

public class GetAttributesRequest extends Request
{
	/** Attribute names, as KMIP.attributeName gives them. */
	public List<String> names = new ArrayList<>();

	public GetAttributesRequest() { super(KMIP.Op.GetAttributes); }

	public void convert(TTLV t)
	{
		super.convert(t);
		t.list(names, n -> t.text(KMIP.Tag.AttributeName, n));
	}
}
