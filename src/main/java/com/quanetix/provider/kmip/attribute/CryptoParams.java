/*
 * Converts the Cryptographic Parameters structure field by field in a fixed order, which is the
 * order the items take in the encoding.
 */
package com.quanetix.provider.kmip.attribute;

import com.quanetix.provider.kmip.KMIP.Tag;
import com.quanetix.provider.kmip.TTLV;

/** KMIP Cryptographic Parameters; a field of 0 is absent. */
public class CryptoParams implements TTLV.Item
{
	public int blockCipherMode;
	public int padding;
	public int hashingAlg;
	public int signingAlg;
	public int cryptoAlg;
	public int tagLength;

	public void convert(TTLV t)
	{
		blockCipherMode = t.opt(Tag.BlockCipherMode, TTLV.ENUMERATION, blockCipherMode);
		padding = t.opt(Tag.PaddingMethod, TTLV.ENUMERATION, padding);
		hashingAlg = t.opt(Tag.HashingAlgorithm, TTLV.ENUMERATION, hashingAlg);
		signingAlg = t.opt(Tag.DigitalSignatureAlgorithm, TTLV.ENUMERATION, signingAlg);
		cryptoAlg = t.opt(Tag.CryptographicAlgorithm, TTLV.ENUMERATION, cryptoAlg);
		// Tag length is an integer, unlike the enumerations above it, so it is converted as
		// TTLV.INTEGER.
		tagLength = t.opt(Tag.TagLength, TTLV.INTEGER, tagLength);
	}
}
