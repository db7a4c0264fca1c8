/*
 * Get batch item; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;

public class GetRequest extends Request
{
	public GetRequest() { super(KMIP.Op.Get); }
}
