/*
 * Encrypt batch item; all its fields come from CipherRequest.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;

public class EncryptRequest extends CipherRequest
{
	public EncryptRequest() { super(KMIP.Op.Encrypt); }
}
