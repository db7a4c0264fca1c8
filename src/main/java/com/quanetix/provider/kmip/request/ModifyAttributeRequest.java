/*
 * ModifyAttribute batch item: the uid, then exactly one Attribute structure, whose subclass
 * Attribute.item picks when reading.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.Attribute;

public class ModifyAttributeRequest extends Request
{
	public Attribute attr;

	public ModifyAttributeRequest() { super(KMIP.Op.ModifyAttribute); }

	public void convert(TTLV t)
	{
		super.convert(t);
		attr = Attribute.item(t, attr);
	}
}
