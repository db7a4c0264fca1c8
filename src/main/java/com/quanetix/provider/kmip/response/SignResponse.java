/*
 * Binds DataResponse to the Sign operation and the SignatureData tag.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class SignResponse extends DataResponse
{
	public SignResponse() { super(KMIP.Op.Sign, KMIP.Tag.SignatureData); }
}
