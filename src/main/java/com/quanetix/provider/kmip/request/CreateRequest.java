/*
 * Create batch item; the payload is the object type and then the template, with no uid because
 * convert does not call super.convert.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;

public class CreateRequest extends Request
{
	public int objectType;
	public TemplateAttribute template;

	public CreateRequest() { super(KMIP.Op.Create); }

	public void convert(TTLV t)
	{
		objectType = (int)t.num(KMIP.Tag.ObjectType, TTLV.ENUMERATION, objectType);
		template = t.struct(KMIP.Tag.TemplateAttribute, template, TemplateAttribute::new);
	}
}
