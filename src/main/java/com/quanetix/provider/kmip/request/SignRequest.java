/*
 * Sign batch item; its uid, parameters and data come from CryptoRequest.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;

public class SignRequest extends CryptoRequest
{
	public SignRequest() { super(KMIP.Op.Sign); }
}
