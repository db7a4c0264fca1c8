/*
 * Decrypt batch item; all its fields come from CipherRequest.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;

public class DecryptRequest extends CipherRequest
{
	public DecryptRequest() { super(KMIP.Op.Decrypt); }
}
