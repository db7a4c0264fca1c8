/*
 * Signs with an EC slot key through RSASignature's sign and a slot mechanism. It verifies in
 * software, because the superclass gets no platform algorithm name. engineInitVerify stores the
 * public key and clears the buffer; engineVerify consumes the buffer, rebuilds the commitment
 * point from the signature and compares hashes.
 */
package com.evderex.provider;

import com.quanetix.common.Converter;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.SystemProvider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * EC-Schnorr, made in the slot with an EC key: EC-SDSA (ISO/IEC 14888-3, the optimized form) with
 * SHA-256. The signature is e || s, e = SHA-256(x(kG) || M) and s = (k + e*d) mod n in the curve's
 * size, e read as a number mod n. The platform has no Schnorr, so this class verifies:
 * e == SHA-256(x(sG - eQ) || M).
 */
public final class SchnorrSignature extends RSASignature {
	/**
	 * Set by engineInitVerify, which must run before engineVerify.
	 */
	private ECPublicKey pub = null;

	public SchnorrSignature() {
		super(-2147451248, null, ECPrivateKey.class);
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		if (!(key instanceof ECPublicKey) || EC.getCurve((ECPublicKey) key) == null) throw new InvalidKeyException("EC public key expected");
		pub = (ECPublicKey) key;
		data.reset();
	}

	@Override
	protected boolean engineVerify(byte[] sig) {
		byte[] msg = data.toByteArray();
		data.reset();
		EC.Curve curve = EC.getCurve(pub);
		// With a curve of size 32, only a 64-byte signature is accepted: 32 bytes of e, then s.
		if (sig.length != 32 + curve.size) return false;
		// e is reduced mod n before use, so a 32-byte hash above the order still works.
		BigInteger e = new BigInteger(1, Arrays.copyOf(sig, 32)).mod(curve.order);
		try {
			ECPoint sG = curve.mul(Converter.binToBigNum(sig, 32, curve.size), curve.generator);
			ECPoint eQ = curve.mul(e, pub.getW());
			// Negates eQ as (x, p - y), so the sum is sG - eQ.
			ECPoint r = curve.add(sG, new ECPoint(eQ.getAffineX(), curve.field.getP().subtract(eQ.getAffineY())));
			MessageDigest sha = SystemProvider.MessageDigest.getInstance("SHA-256");
			sha.update(Converter.bigNumToBin(r.getAffineX(), curve.size));
			return Arrays.equals(Arrays.copyOf(sig, 32), sha.digest(msg));
		} catch (IllegalArgumentException | ArithmeticException ex) {
			// A malformed s or a point the curve arithmetic rejects counts as a failed signature,
			// not an error.
			return false;
		}
	}
}
