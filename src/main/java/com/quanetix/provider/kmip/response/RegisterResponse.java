/*
 * Register reply; its payload is only the base uid.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class RegisterResponse extends Response
{
	public RegisterResponse() { super(KMIP.Op.Register); }
}
