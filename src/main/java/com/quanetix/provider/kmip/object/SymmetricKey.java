/*
 * Symmetric key object holding one Key Block structure; the field starts as an empty KeyBlock.
 */
package com.quanetix.provider.kmip.object;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;

public class SymmetricKey extends ManagedObject
{
	public KeyBlock keyBlock = new KeyBlock();

	public void convert(TTLV t)
	{
		keyBlock = t.struct(KMIP.Tag.KeyBlock, keyBlock, KeyBlock::new);
	}
}
