/*
 * Destroy batch item; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;

public class DestroyRequest extends Request
{
	public DestroyRequest() { super(KMIP.Op.Destroy); }
}
