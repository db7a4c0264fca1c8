/*
 * Base of all response batch items and the factory that reads them: item converts the Operation,
 * creates the subclass when reading, then the result status, reason and message, and opens the
 * payload for the subclass convert only on success. The same path writes a reply from an existing
 * Response.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.response.dy.DyDeriveResponse;
import com.quanetix.provider.kmip.response.dy.DyPartitionInfoResponse;
import com.quanetix.provider.kmip.response.dy.DyRegisterClientResponse;

/**
 * One batch item of a response. A failed item (status not KMIP.ResultStatus.Success) carries only its
 * status, reason and message. convert handles the payload; the base one converts uid, the
 * object's Unique Identifier for the operations that have one.
 */
public abstract class Response implements TTLV.Item
{
	/**
	 * Set by the subclass constructor; create maps a read Operation back to that subclass.
	 */
	public final int operation;
	/**
	 * Compared with KMIP.ResultStatus.Success to decide whether a payload follows.
	 */
	public int status;
	/**
	 * Converted through opt, so 0 stands for no reason.
	 */
	public int reason;
	public String message;
	public String uid;

	protected Response(int operation)
	{
		this.operation = operation;
	}

	public void convert(TTLV t)
	{
		uid = t.text(KMIP.Tag.UniqueIdentifier, uid);
	}

	/** Converts one Batch Item; reading, returns null when none comes next. */
	public static Response item(TTLV t, Response r)
	{
		if (!t.begin(KMIP.Tag.BatchItem, r)) return null;
		// When reading, the 0 passed here goes unused; the Operation that is read decides the
		// subclass.
		int op = (int)t.num(KMIP.Tag.Operation, TTLV.ENUMERATION, r == null ? 0 : r.operation);
		if (r == null) r = create(op);
		r.status = (int)t.num(KMIP.Tag.ResultStatus, TTLV.ENUMERATION, r.status);
		r.reason = t.opt(KMIP.Tag.ResultReason, TTLV.ENUMERATION, r.reason);
		r.message = t.text(KMIP.Tag.ResultMessage, r.message);
		// Reading a failed item leaves every payload field at its default, so callers must check
		// status before using them.
		if (r.status == KMIP.ResultStatus.Success)
		{
			t.begin(KMIP.Tag.ResponsePayload);
			r.convert(t);
			t.end();
		}
		t.end();
		return r;
	}

	/** An empty response of the class that answers this operation; IllegalArgumentException if none. */
	public static Response create(int op)
	{
		switch (op)
		{
			case KMIP.Op.Activate: return new ActivateResponse();
			case KMIP.Op.Create: return new CreateResponse();
			case KMIP.Op.CreateKeyPair: return new CreateKeyPairResponse();
			case KMIP.Op.Register: return new RegisterResponse();
			case KMIP.Op.Get: return new GetResponse();
			case KMIP.Op.GetAttributes: return new GetAttributesResponse();
			case KMIP.Op.Locate: return new LocateResponse();
			case KMIP.Op.Destroy: return new DestroyResponse();
			case KMIP.Op.ModifyAttribute: return new ModifyAttributeResponse();
			case KMIP.Op.Sign: return new SignResponse();
			case KMIP.Op.Decrypt: return new DecryptResponse();
			case KMIP.Op.Encrypt: return new EncryptResponse();
			case KMIP.Op.MAC: return new MACResponse();
			case KMIP.Op.DyDerive: return new DyDeriveResponse();
			case KMIP.Op.DyPartitionInfo: return new DyPartitionInfoResponse();
			case KMIP.Op.DyRegisterClient: return new DyRegisterClientResponse();
		}
		// Reports the operation in hex, as Request.create does.
		throw new IllegalArgumentException("Unsupported operation 0x" + Integer.toHexString(op));
	}
}
