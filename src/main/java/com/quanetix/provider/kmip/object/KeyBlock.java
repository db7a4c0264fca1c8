/*
 * Converts a key block in both directions, choosing among three layouts of its key value: wrapped
 * bytes, raw key material bytes, or a transparent structure of big integers. Writing decides the
 * layout by which fields are set; reading decides it by looking at the type of the next item.
 */
package com.quanetix.provider.kmip.object;

import com.quanetix.provider.kmip.KMIP.Tag;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.KeyWrappingData;

import java.math.BigInteger;

/**
 * A key block. Its key material is buf when buf is set; otherwise the transparent key: the
 * curve and D of an EC key, or N, D, E, P, Q, DP, DQ, QINV of an RSA key. A wrapped key (keyWrap
 * set) carries buf as the whole key value.
 */
public class KeyBlock implements TTLV.Item
{
	public int formatType;
	public int algorithm;
	public int length;
	public int curveType;
	public byte[] buf;
	public KeyWrappingData keyWrap;
	public BigInteger N, E, D, P, Q, DP, DQ, QINV;

	public void convert(TTLV t)
	{
		formatType = (int)t.num(Tag.KeyFormatType, TTLV.ENUMERATION, formatType);
		// Writing, a set keyWrap sends the Key Value as a byte string; reading, a byte-string Key
		// Value is taken as wrapped.
		if (t.isWrite() ? keyWrap != null : t.next(Tag.KeyValue) == TTLV.BYTES) buf = t.bytes(Tag.KeyValue, buf);
		else
		{
			t.begin(Tag.KeyValue);
			// Writing with buf set sends raw Key Material bytes; otherwise the transparent fields
			// below are sent.
			if (t.isWrite() ? buf != null : t.next(Tag.KeyMaterial) == TTLV.BYTES) buf = t.bytes(Tag.KeyMaterial, buf);
			else
			{
				t.begin(Tag.KeyMaterial);
				curveType = t.opt(Tag.RecommendedCurve, TTLV.ENUMERATION, curveType);
				N = t.big(Tag.Modulus, N);
				// A nonzero curve marks an EC key, whose private value uses the D tag; otherwise
				// it is an RSA Private Exponent.
				D = t.big(curveType != 0 ? Tag.D : Tag.PrivateExponent, D);
				E = t.big(Tag.PublicExponent, E);
				P = t.big(Tag.P, P);
				Q = t.big(Tag.Q, Q);
				DP = t.big(Tag.PrimeExponentP, DP);
				DQ = t.big(Tag.PrimeExponentQ, DQ);
				QINV = t.big(Tag.CRTCoefficient, QINV);
				t.end();
			}
			t.end();
		}
		algorithm = t.opt(Tag.CryptographicAlgorithm, TTLV.ENUMERATION, algorithm);
		length = t.opt(Tag.CryptographicLength, TTLV.INTEGER, length);
		keyWrap = t.struct(Tag.KeyWrappingData, keyWrap, KeyWrappingData::new);
	}
}
