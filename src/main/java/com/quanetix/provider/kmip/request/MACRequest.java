/*
 * MAC batch item; its uid, parameters and data come from CryptoRequest.
 */
package com.quanetix.provider.kmip.request;

import com.quanetix.provider.kmip.KMIP;

public class MACRequest extends CryptoRequest
{
	public MACRequest() { super(KMIP.Op.MAC); }
}
