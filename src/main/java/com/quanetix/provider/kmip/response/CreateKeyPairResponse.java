/*
 * CreateKeyPair reply: the private key uid, then the public key uid; convert does not call
 * super.convert, so the base uid stays unset.
 */
package com.quanetix.provider.kmip.response;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public class CreateKeyPairResponse extends Response
{
	public String prvUid;
	public String pubUid;

	public CreateKeyPairResponse() { super(KMIP.Op.CreateKeyPair); }

	public void convert(TTLV t)
	{
		prvUid = t.text(KMIP.Tag.PrivateKeyUniqueIdentifier, prvUid);
		pubUid = t.text(KMIP.Tag.PublicKeyUniqueIdentifier, pubUid);
	}
}
