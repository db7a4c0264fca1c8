/*
 * A DyPartitionInfo response whose body is a single text field, the partition name under
 * DyPartitionName, passed through TTLV by convert.
 */
package com.quanetix.provider.kmip.response.dy;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.response.Response;

public class DyPartitionInfoResponse extends Response
{
	public String name;

	public DyPartitionInfoResponse() { super(KMIP.Op.DyPartitionInfo); }

	public void convert(TTLV t)
	{
		name = t.text(KMIP.Tag.DyPartitionName, name);
	}
}
