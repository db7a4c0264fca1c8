/*
 * Locate reply: a list of matching unique identifiers, each a text item; no base uid is converted.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

import java.util.ArrayList;
import java.util.List;

public class LocateResponse extends Response
{
	public List<String> uids = new ArrayList<>();

	public LocateResponse() { super(KMIP.Op.Locate); }

	public void convert(TTLV t)
	{
		t.list(uids, u -> t.text(KMIP.Tag.UniqueIdentifier, u));
	}
}
