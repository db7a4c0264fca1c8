/*
 * CreateKeyPair batch item; its convert does not call super.convert, so no uid is converted and
 * the payload holds only the template.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;

public class CreateKeyPairRequest extends Request
{
	/** Sent as the Common Template-Attribute. */
	public TemplateAttribute template;

	public CreateKeyPairRequest() { super(KMIP.Op.CreateKeyPair); }

	public void convert(TTLV t)
	{
		template = t.struct(KMIP.Tag.CommonTemplateAttribute, template, TemplateAttribute::new);
	}
}
