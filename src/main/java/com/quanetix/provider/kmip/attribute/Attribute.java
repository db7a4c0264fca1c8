/*
 * Converts one Attribute structure in either direction: item handles the name and, when reading,
 * creates the subclass, whose convert then handles the value.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

/**
 * One KMIP attribute: its name (found from the tag by KMIP.attributeName) and its value. The
 * class of a read attribute follows from the type of its value.
 */
public abstract class Attribute implements TTLV.Item
{
	public int tag;

	/** Converts one Attribute structure; reading, returns null when none comes next. */
	public static Attribute item(TTLV t, Attribute a)
	{
		if (!t.begin(KMIP.Tag.Attribute, a)) return null;
		// Writing, the name comes from a.tag; reading, the name that was read is turned back into
		// the tag.
		int tag = KMIP.attributeTag(t.text(KMIP.Tag.AttributeName, a == null ? null : KMIP.attributeName(a.tag)));
		if (a == null)
		{
			// Looks at the value's type without consuming it, since the subclass convert reads the
			// value next; any other type is refused.
			switch (t.next(KMIP.Tag.AttributeValue))
			{
				case TTLV.STRUCTURE: a = new Name(); break;
				case TTLV.INTEGER: a = new IntAttribute(); break;
				case TTLV.LONG: a = new LongAttribute(); break;
				case TTLV.ENUMERATION: a = new EnumAttribute(); break;
				case TTLV.DATE: a = new DateAttribute(); break;
				default: throw new IllegalArgumentException("Unsupported value of attribute 0x" + Integer.toHexString(tag));
			}
			a.tag = tag;
		}
		a.convert(t);
		t.end();
		return a;
	}
}
