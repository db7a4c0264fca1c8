/*
 * Binds DataResponse to the DyDerive operation and the general Data tag.
 */
package com.quanetix.provider.kmip.response.dy;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.response.DataResponse;

public class DyDeriveResponse extends DataResponse
{
	public DyDeriveResponse() { super(KMIP.Op.DyDerive, KMIP.Tag.Data); }
}
