/*
 * Base of all request batch items and the factory that reads them: item converts the Operation,
 * creates the matching subclass when reading, lets it convert the payload, then converts the
 * Message Extension. The same path writes a batch item from an existing Request.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.MessageExt;
import com.quanetix.provider.kmip.request.dy.DyDeriveRequest;
import com.quanetix.provider.kmip.request.dy.DyPartitionInfoRequest;
import com.quanetix.provider.kmip.request.dy.DyRegisterClientRequest;

/**
 * One batch item of a request. convert handles the payload; the base one converts uid, which is
 * the object's Unique Identifier for the operations that have one. A null uid is left out, so the
 * server uses the ID placeholder: the uid produced by the previous item of the batch.
 */
public abstract class Request implements TTLV.Item
{
	/**
	 * Fixed by each subclass constructor; item sends it as the Operation, and create maps a read
	 * value back to the subclass.
	 */
	public final int operation;
	public String uid;
	/** Sent as the item's Message Extension; Sign, Encrypt and Decrypt use it. */
	public MessageExt ext;

	protected Request(int operation)
	{
		this.operation = operation;
	}

	public void convert(TTLV t)
	{
		uid = t.text(KMIP.Tag.UniqueIdentifier, uid);
	}

	/** Converts one Batch Item; reading, returns null when none comes next. */
	public static Request item(TTLV t, Request r)
	{
		if (!t.begin(KMIP.Tag.BatchItem, r)) return null;
		// When reading, the 0 passed here goes unused; the Operation that is read decides the
		// subclass.
		int op = (int)t.num(KMIP.Tag.Operation, TTLV.ENUMERATION, r == null ? 0 : r.operation);
		if (r == null) r = create(op);
		// The payload is its own structure, so the subclass convert runs between this begin and
		// end.
		t.begin(KMIP.Tag.RequestPayload);
		r.convert(t);
		t.end();
		// The extension is converted after the payload closes but still inside the batch item.
		r.ext = t.struct(KMIP.Tag.MessageExtension, r.ext, MessageExt::new);
		t.end();
		return r;
	}

	/**
	 * Maps an Operation value to an empty request subclass; an unknown value throws
	 * IllegalArgumentException with the value in hex.
	 */
	private static Request create(int op)
	{
		switch (op)
		{
			case KMIP.Op.Activate: return new ActivateRequest();
			case KMIP.Op.Create: return new CreateRequest();
			case KMIP.Op.CreateKeyPair: return new CreateKeyPairRequest();
			case KMIP.Op.Register: return new RegisterRequest();
			case KMIP.Op.Get: return new GetRequest();
			case KMIP.Op.GetAttributes: return new GetAttributesRequest();
			case KMIP.Op.Locate: return new LocateRequest();
			case KMIP.Op.Destroy: return new DestroyRequest();
			case KMIP.Op.ModifyAttribute: return new ModifyAttributeRequest();
			case KMIP.Op.Sign: return new SignRequest();
			case KMIP.Op.Decrypt: return new DecryptRequest();
			case KMIP.Op.Encrypt: return new EncryptRequest();
			case KMIP.Op.MAC: return new MACRequest();
			case KMIP.Op.DyDerive: return new DyDeriveRequest();
			case KMIP.Op.DyPartitionInfo: return new DyPartitionInfoRequest();
			case KMIP.Op.DyRegisterClient: return new DyRegisterClientRequest();
		}
		throw new IllegalArgumentException("Unsupported operation 0x" + Integer.toHexString(op));
	}
}
