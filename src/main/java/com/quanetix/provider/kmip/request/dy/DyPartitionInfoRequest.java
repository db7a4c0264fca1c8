/*
 * Vendor batch item with no fields of its own; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.request.dy;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.request.Request;

/** Asks for the partition the connection belongs to. */
public class DyPartitionInfoRequest extends Request
{
	public DyPartitionInfoRequest() { super(KMIP.Op.DyPartitionInfo); }
}
