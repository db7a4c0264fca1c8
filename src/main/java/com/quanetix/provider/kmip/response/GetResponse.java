/*
 * Get reply: object type, uid, then the object.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.object.ManagedObject;

public class GetResponse extends Response
{
	public int objectType;
	public ManagedObject object;

	public GetResponse() { super(KMIP.Op.Get); }

	public void convert(TTLV t)
	{
		objectType = (int)t.num(KMIP.Tag.ObjectType, TTLV.ENUMERATION, objectType);
		// uid is converted here instead of through super.convert so it sits between the object
		// type and the object.
		uid = t.text(KMIP.Tag.UniqueIdentifier, uid);
		object = ManagedObject.item(t, objectType, object);
	}
}
