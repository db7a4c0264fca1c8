/*
 * MAC reply; the result bytes use the MAC Data tag.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class MACResponse extends DataResponse
{
	public MACResponse() { super(KMIP.Op.MAC, KMIP.Tag.MACData); }
}
