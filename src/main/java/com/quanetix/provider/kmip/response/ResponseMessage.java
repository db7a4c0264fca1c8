/*
 * Passes a KMIP response message through TTLV: a ResponseHeader holding the version and
 * BatchCount, then each batch item through Response.item.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP.Tag;
import com.quanetix.provider.kmip.TTLV;

import java.util.ArrayList;
import java.util.List;

public class ResponseMessage implements TTLV.Item
{
	public List<Response> batch = new ArrayList<>();

	public void convert(TTLV t)
	{
		t.begin(Tag.ResponseHeader);
		t.version();
		long count = t.num(Tag.BatchCount, TTLV.INTEGER, batch.size());
		t.end();
		t.list(batch, r -> Response.item(t, r));
		// BatchCount from the header must equal the number of items in the list.
		TTLV.check(count == batch.size());
	}
}
