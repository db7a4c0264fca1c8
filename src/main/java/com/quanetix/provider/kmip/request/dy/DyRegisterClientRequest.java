/*
 * Vendor batch item that registers a client: the partition, client and template names, the
 * activation code, then the csr bytes, in that fixed order.
 */
package com.quanetix.provider.kmip.request.dy;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.request.Request;

public class DyRegisterClientRequest extends Request
{
	public String partitionName;
	public String clientName;
	public String templateName;
	public String activationCode;
	public byte[] csr;

	public DyRegisterClientRequest() { super(KMIP.Op.DyRegisterClient); }

	/**
	 * Does not call super.convert, so no uid is converted in this payload.
	 */
	public void convert(TTLV t)
	{
		partitionName = t.text(KMIP.Tag.DyPartitionName, partitionName);
		clientName = t.text(KMIP.Tag.DyClientName, clientName);
		templateName = t.text(KMIP.Tag.DyTemplateName, templateName);
		activationCode = t.text(KMIP.Tag.DyActivationCode, activationCode);
		csr = t.bytes(KMIP.Tag.DyCsr, csr);
	}
}
