/*
 * Represents an elliptic-curve private key held in a partition: getS and getEncoded return null,
 * so neither exposes the scalar, while the cached public key supplies the curve and parameters and
 * key agreement runs inside the partition. The creation paths turn a generation request, a raw
 * ECPrivateKeySpec, a PKCS#8 spec or another provider's ECPrivateKey into a KMIP template or
 * managed object. Curve-dependent methods need the inherited pub field to hold an ECPublicKey.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyParameters;
import com.quanetix.common.Converter;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.SHA256;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.IntAttribute;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.ManagedObject;
import com.quanetix.provider.kmip.object.PrivateKey;
import com.quanetix.provider.kmip.request.dy.DyDeriveRequest;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.dy.DyDeriveResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class UBECPrivateKey extends UBPrivateKey implements ECPrivateKey
{
	UBECPrivateKey(Partition p) { super(p); }
	
	/**
	 * The same algorithm code is written into every key object built here, and the key store
	 * locates these keys by it.
	 */
	int getKmipAlg() { return (26); }
	int getDefaultUsageMask() { return (KMIP.UsageMask.Sign); }

	UBECPrivateKey(Partition p, long uid, GetAttributesResponse getAttrResp) throws InvalidKeySpecException
	{
		super(p, uid, getAttrResp);
	}
	
	/**
	 * The key block bytes of the returned object are parsed as an X.509 public key encoding by an
	 * EC KeyFactory obtained from SystemProvider.
	 */
	PublicKey convertResponseToPublicKey(GetResponse get) throws InvalidKeySpecException
	{
		PrivateKey kmipManagedObject = (PrivateKey)get.object;
		
		X509EncodedKeySpec spec = new X509EncodedKeySpec(kmipManagedObject.keyBlock.buf);
		KeyFactory kf = SystemProvider.KeyFactory.getInstance("EC");
		return kf.generatePublic(spec);
	}

	public ECPublicKey ecPublicKey() { return ((ECPublicKey)pub); }
	EC.Curve getCurve() { return (EC.getCurve(ecPublicKey())); }
	
	int size() { return (getCurve().size); }
	
	/**
	 * Starts from the Sign usage mask; params, when given, may change it and add their own
	 * attributes first, and the algorithm, curve code and final mask are appended after them.
	 */
	TemplateAttribute prepareGenerateTemplate(KeyParameters params, int bitSize, EC.Curve curve) 
	{
		int usage = getDefaultUsageMask();
		TemplateAttribute template = new TemplateAttribute();

		if (params != null)
		{
			usage = updateKmipKeyUsageMask(params, usage, false);
			updateAttrs(params, template.attrs);
		}
		
		template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, 26));
		template.attrs.add(new EnumAttribute(KMIP.Tag.RecommendedCurve, curve.kmipCode));
		template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, usage));

		return template;
	}
	
	/**
	 * Carries the scalar S with the curve's KMIP code; a curve that EC.getCurve doesn't know is
	 * rejected before anything is built.
	 */
	private ManagedObject prepareManagedObjectRaw(ECPrivateKeySpec keySpec) throws InvalidKeySpecException
	{
		EC.Curve curve = EC.getCurve(keySpec.getParams());
		if (curve == null) throw new InvalidKeySpecException("Curve not supported");

		PrivateKey mo = new PrivateKey();
		
		mo.keyBlock.formatType = 20;
		mo.keyBlock.D = keySpec.getS();
		mo.keyBlock.curveType = curve.kmipCode;
		mo.keyBlock.algorithm = getKmipAlg();
		
		return (mo);
	}
	
	/**
	 * The PKCS#8 bytes pass through unparsed, so unlike the raw path no curve check happens here.
	 */
	private ManagedObject prepareManagedObjectPkcs8(PKCS8EncodedKeySpec keySpec)
	{
		PrivateKey mo = new PrivateKey();
		mo.keyBlock.formatType = 4;
		mo.keyBlock.buf = keySpec.getEncoded();
		mo.keyBlock.algorithm = getKmipAlg();
		return (mo);
	}

	ManagedObject prepareManagedObject(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof ECPrivateKeySpec) return (prepareManagedObjectRaw((ECPrivateKeySpec)keySpec));
		if (keySpec instanceof PKCS8EncodedKeySpec) return (prepareManagedObjectPkcs8((PKCS8EncodedKeySpec)keySpec));
		
		return (null);
	}
	
	/**
	 * Builds the same key block as the raw-spec path from any ECPrivateKey; a non-EC key yields
	 * null, not an exception.
	 */
	ManagedObject prepareManagedObject(java.security.PrivateKey privateKey) throws InvalidKeySpecException
	{
		if ((privateKey instanceof ECPrivateKey) == false) return (null);

		ECPrivateKey key = (ECPrivateKey)privateKey;
		EC.Curve curve = EC.getCurve(key.getParams());
		if (curve == null) throw new InvalidKeySpecException("Curve not supported");

		PrivateKey mo = new PrivateKey();
		mo.keyBlock.formatType = 20;
		mo.keyBlock.D = key.getS();
		mo.keyBlock.curveType = curve.kmipCode;
		mo.keyBlock.algorithm = getKmipAlg();

		return (mo);
	}
	
	/**
	 * The uid depends only on the public point: SHA-256 over the curve's DER encoding of W, with
	 * Converter.getBE8 reading the long at offset 0 of the digest.
	 */
	static long getKeyUid(ECPublicKey pub)
	{
		EC.Curve curve = EC.getCurve(pub);
		byte[] hash = SHA256.hash(curve.toDer(pub.getW()));

		return (Converter.getBE8(hash, 0));
	}

	/**
	 * Sends the peer point, DER-encoded on this key's curve, in a derive request addressed by this
	 * key's uid with algorithm code 14, and returns the response data unchanged; failures are
	 * logged and rethrown as they are.
	 */
	byte[] ecdh(ECPoint otherPub) throws IOException
	{
		Log log = Log.func("UBECPrivateKey.ecdh").end();
		try
		{
			DyDeriveRequest req = new DyDeriveRequest();
			req.uid = uidToStr(uid);
			req.data = getCurve().toDer(otherPub);
			req.params = new CryptoParams();
			req.params.cryptoAlg = 14;

			DyDeriveResponse resp = (DyDeriveResponse)partition.transmit(req);
			return (resp.data);
		}
		catch (Exception e)
		{
			log.failed(e);
			throw (e);
		}
		finally
		{
			log.leave();
		}
	}
	
	// ECPrivateKey interface methods
	
	@Override
	public String getAlgorithm() { return ("EC"); }

	/**
	 * No key material is exported: the format is N/A, and getEncoded and getS return null.
	 */
	@Override
	public String getFormat() { return ("N/A"); }

	@Override
	public byte[] getEncoded() { return (null); }

	@Override
	public BigInteger getS() { return (null); }

	@Override
	public ECParameterSpec getParams() { return (ecPublicKey().getParams()); }
}
