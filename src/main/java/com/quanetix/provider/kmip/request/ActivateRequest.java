/*
 * Activate batch item; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;

public class ActivateRequest extends Request
{
	public ActivateRequest() { super(KMIP.Op.Activate); }
}
