/*
 * Decrypt reply; the plaintext comes back under the Data tag.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;

public class DecryptResponse extends DataResponse
{
	public DecryptResponse() { super(KMIP.Op.Decrypt, KMIP.Tag.Data); }
}
