/*
 * Converts the Message Extension in a fixed order: the vendor identification and the criticality
 * flag with fixed values, then a Vendor Extension structure with the MGF, any number of auth byte
 * strings and the salt size.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP.Tag;
import com.quanetix.provider.kmip.TTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * The vendor Message Extension of a batch item: the MGF hash, the OAEP label (auth) and the PSS
 * salt size. It is marked critical, so a server that does not know it must refuse the item.
 */
public class MessageExt implements TTLV.Item
{
	public int mgf;
	public List<byte[]> auth = new ArrayList<>();
	public int pssSaltSize;

	public void convert(TTLV t)
	{
		t.text(Tag.VendorIdentification, "ekm");
		t.num(Tag.CriticalityIndicator, TTLV.BOOLEAN, 1);
		t.begin(Tag.VendorExtension);
		mgf = t.opt(Tag.DyMgf, TTLV.ENUMERATION, mgf);
		// Each auth entry is its own byte string under the same tag, so several labels can be
		// sent.
		t.list(auth, a -> t.bytes(Tag.DyAuth, a));
		pssSaltSize = t.opt(Tag.DyPssSaltSize, TTLV.INTEGER, pssSaltSize);
		t.end();
	}
}
