/*
 * Register batch item: object type, template, then the managed object, with no uid.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.ManagedObject;

public class RegisterRequest extends Request
{
	public int objectType;
	public ManagedObject object;
	public TemplateAttribute template;

	public RegisterRequest() { super(KMIP.Op.Register); }

	public void convert(TTLV t)
	{
		objectType = (int)t.num(KMIP.Tag.ObjectType, TTLV.ENUMERATION, objectType);
		template = t.struct(KMIP.Tag.TemplateAttribute, template, TemplateAttribute::new);
		// objectType is already converted at this point, which ManagedObject.item needs to choose
		// the object's tag and class.
		object = ManagedObject.item(t, objectType, object);
	}
}
