/*
 * Base of replies that return bytes: the uid, then data under the tag each subclass passes, Data
 * or MAC Data.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.TTLV;

/** The payload the cryptographic operations answer: uid and data, under the operation's tag. */
public abstract class DataResponse extends Response
{
	private final int dataTag;
	public byte[] data;

	protected DataResponse(int operation, int dataTag)
	{
		super(operation);
		this.dataTag = dataTag;
	}

	public void convert(TTLV t)
	{
		super.convert(t);
		data = t.bytes(dataTag, data);
	}
}
