/*
 * Holds what every partition object shares and turns server answers into the matching class. read
 * fetches attributes, and optionally the object itself, in one message, then switches on Object
 * Type and, for private keys, on Cryptographic Algorithm to build a certificate, a secret key or
 * one of three private key classes. The static helpers convert uids between hex strings and longs,
 * search attribute lists, batch Destroy requests and fold KeyParameters into a KMIP usage mask and
 * extra attributes for the subclasses that create keys.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyParameters;
import com.quanetix.common.HEX;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.Attribute;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.request.DestroyRequest;
import com.quanetix.provider.kmip.request.ModifyAttributeRequest;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.ResponseMessage;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

/**
 * An object held in a partition: its uid, name and initial date (in seconds, -1 when unknown).
 */
public abstract class UBObject
{
	Partition partition;
	/**
	 * 0 until the object is stored and the server's uid is parsed into it.
	 */
	long uid = 0;
	String name = null;
	long initialDate = -1;

	UBObject(Partition partition)
	{
		this.partition = partition;
	}

	UBObject(Partition partition, long uid, GetAttributesResponse getAttrResp)
	{
		this.partition = partition;
		this.uid = uid;
		// Absent attributes leave the defaults, a null name and a -1 date.
		Name n = (Name)findAttr(getAttrResp.attrs, KMIP.Tag.Name);
		if (n != null) name = n.value;
		DateAttribute date = (DateAttribute)findAttr(getAttrResp.attrs, KMIP.Tag.InitialDate);
		if (date != null) initialDate = date.value;
	}

	static Attribute findAttr(List<Attribute> attrs, int tag)
	{
		// The first attribute with the tag wins; duplicates after it are ignored.
		for (Attribute attr : attrs)
			if (attr.tag == tag) return (attr);
		return (null);
	}

	static int findEnum(List<Attribute> attrs, int tag)
	{
		Attribute attr = findAttr(attrs, tag);
		// An absent attribute reads as 0, which no case of read accepts as an object type.
		return (attr == null) ? 0 : ((EnumAttribute)attr).value;
	}

	static String uidToStr(long uid)
	{
		return (HEX.toString(uid));
	}

	static long strToUid(String str)
	{
		// Parsed as unsigned hex, so "ffffffffffffffff" becomes -1 and uids above Long.MAX_VALUE
		// survive as negative longs.
		return (Long.parseUnsignedLong(str, 16));
	}

	/**
	 * Makes the class that fits the object type and algorithm; with withObject a private key
	 * also gets its public key and a certificate its X.509 value.
	 */
	static UBObject read(Partition partition, long uid, boolean withObject) throws CertificateException, InvalidKeySpecException, IOException
	{
		ResponseMessage resp = partition.read(uid, withObject);
		GetAttributesResponse attrs = (GetAttributesResponse)resp.batch.get(0);
		// The Get reply is only in the batch when withObject asked for it.
		GetResponse get = withObject ? (GetResponse)resp.batch.get(1) : null;

		int alg = findEnum(attrs.attrs, KMIP.Tag.CryptographicAlgorithm);
		switch (findEnum(attrs.attrs, KMIP.Tag.ObjectType))
		{
		case KMIP.ObjectType.Certificate:
			return (new UBCertificate(partition, uid, attrs, get));

		case KMIP.ObjectType.SymmetricKey:
			return (new UBSecretKey(partition, uid, attrs));

		case KMIP.ObjectType.PrivateKey:
			UBPrivateKey key;
			// 4 builds an RSA key, 26 an EC key, and any other algorithm, 0 included, an EC PRF
			// key.
			if (alg == 4) key = new UBRSAPrivateKey(partition, uid, attrs);
			else if (alg == 26) key = new UBECPrivateKey(partition, uid, attrs);
			else key = new UBECPRFKey(partition, uid, attrs);
			if (get != null) key.pub = key.convertResponseToPublicKey(get);
			return (key);
		}
		// Any other object type, including an absent one, ends here.
		throw new InvalidKeySpecException("Unsupported object type");
	}

	static UBObject[] read(Partition partition, long[] uids, boolean withObject) throws CertificateException, InvalidKeySpecException, IOException
	{
		UBObject[] objects = new UBObject[uids.length];
		for (int i = 0; i < uids.length; ++i)
			objects[i] = read(partition, uids[i], withObject);
		return (objects);
	}

	/**
	 * Destroys the given objects in one message; null objects are skipped.
	 */
	static void delete(Partition partition, UBObject... objects) throws IOException
	{
		RequestMessage req = new RequestMessage();
		for (UBObject object : objects)
		{
			if (object == null) continue;
			DestroyRequest destroy = new DestroyRequest();
			destroy.uid = uidToStr(object.uid);
			req.batch.add(destroy);
		}
		// No message is sent when every object was null or none was given.
		if (req.batch.isEmpty() == false) partition.transmit(req);
	}

	void setName(String name) throws IOException
	{
		ModifyAttributeRequest req = new ModifyAttributeRequest();
		req.uid = uidToStr(uid);
		req.attr = new Name(name);
		partition.transmit(req);
		// The local name changes only after transmit returns, so a failed request leaves it as it
		// was.
		this.name = name;
	}

	/**
	 * Each usage the parameters set turns its bit on or off. For a secret key sign and verify are
	 * the MAC bits.
	 */
	static int updateKmipKeyUsageMask(KeyParameters params, int usage, boolean secret)
	{
		// A choice left unset keeps the incoming bit. Example: usage 0x1 with sign set to false
		// and encrypt set to true becomes 0x0, then 0x4.
		if (params.isSetSign()) usage = setBit(usage, secret ? KMIP.UsageMask.MACGenerate : KMIP.UsageMask.Sign, params.isAllowSign());
		if (params.isSetVerify()) usage = setBit(usage, secret ? KMIP.UsageMask.MACVerify : KMIP.UsageMask.Verify, params.isAllowVerify());
		if (params.isSetEncrypt()) usage = setBit(usage, KMIP.UsageMask.Encrypt, params.isAllowEncrypt());
		if (params.isSetDecrypt()) usage = setBit(usage, KMIP.UsageMask.Decrypt, params.isAllowDecrypt());
		if (params.isSetWrap()) usage = setBit(usage, KMIP.UsageMask.WrapKey, params.isAllowWrap());
		if (params.isSetUnwrap()) usage = setBit(usage, KMIP.UsageMask.UnwrapKey, params.isAllowUnwrap());
		if (params.isSetDerive()) usage = setBit(usage, KMIP.UsageMask.DeriveKey, params.isAllowDerive());
		return (usage);
	}

	private static int setBit(int usage, int bit, boolean on)
	{
		// Clearing uses the complement, so other bits are never touched.
		return on ? (usage | bit) : (usage & ~bit);
	}

	/**
	 * Choices with no usage bit travel as attributes of their own.
	 */
	static void updateAttrs(KeyParameters params, List<Attribute> attrs)
	{
		if (params.isSetExportProtection()) attrs.add(new EnumAttribute(KMIP.Tag.DyExportLevel, params.getExportProtection()));
		// Trusted travels as enumeration 1 or 0.
		if (params.isSetTrusted()) attrs.add(new EnumAttribute(KMIP.Tag.DyTrusted, params.isTrusted() ? 1 : 0));
	}
}
