/*
 * Base of the managed objects; item maps an Object Type value to the structure tag and class to
 * convert, so the Object Type must be converted before the object.
 */
package com.quanetix.provider.kmip.object;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public abstract class ManagedObject implements TTLV.Item
{
	/** Converts the object that follows an Object Type item of this value. */
	public static ManagedObject item(TTLV t, int objectType, ManagedObject o)
	{
		switch (objectType)
		{
			case KMIP.ObjectType.Certificate: return t.struct(KMIP.Tag.Certificate, o, Certificate::new);
			case KMIP.ObjectType.SymmetricKey: return t.struct(KMIP.Tag.SymmetricKey, o, SymmetricKey::new);
			case KMIP.ObjectType.PrivateKey: return t.struct(KMIP.Tag.PrivateKey, o, PrivateKey::new);
		}
		throw new IllegalArgumentException("Unsupported object type " + objectType);
	}
}
