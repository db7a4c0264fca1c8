/*
 * Create reply; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class CreateResponse extends Response
{
	public CreateResponse() { super(KMIP.Op.Create); }
}
