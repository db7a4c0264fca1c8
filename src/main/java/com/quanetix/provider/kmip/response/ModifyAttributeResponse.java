/*
 * ModifyAttribute reply; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class ModifyAttributeResponse extends Response
{
	public ModifyAttributeResponse() { super(KMIP.Op.ModifyAttribute); }
}
