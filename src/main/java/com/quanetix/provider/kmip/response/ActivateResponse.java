/*
 * Activate reply; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class ActivateResponse extends Response
{
	public ActivateResponse() { super(KMIP.Op.Activate); }
}
