/*
 * Destroy reply; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class DestroyResponse extends Response
{
	public DestroyResponse() { super(KMIP.Op.Destroy); }
}
