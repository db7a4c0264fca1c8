/*
 * Common base for private keys kept in a partition, of which only the public key is held here.
 * Subclasses supply the algorithm number, default usage mask, conversions to and from KMIP objects
 * and a generate template. A new key comes from register, for imported material, or generate, for
 * a key made by the server; both send their request through transmitNew, which batches activation
 * and a read-back and fills name, initial date and pub before the caller parses the new uid.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyParameters;
import com.quanetix.common.crypto.EC;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.IntAttribute;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.ManagedObject;
import com.quanetix.provider.kmip.request.ActivateRequest;
import com.quanetix.provider.kmip.request.CreateKeyPairRequest;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.GetRequest;
import com.quanetix.provider.kmip.request.RegisterRequest;
import com.quanetix.provider.kmip.request.Request;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.response.CreateKeyPairResponse;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.RegisterResponse;
import com.quanetix.provider.kmip.response.ResponseMessage;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * A private key held in a partition; only its public half, pub, is known here.
 */
public abstract class UBPrivateKey extends UBObject implements java.security.PrivateKey
{
	/**
	 * Null until read with its object or made through transmitNew.
	 */
	PublicKey pub = null;

	UBPrivateKey(Partition partition)
	{
		super(partition);
	}

	UBPrivateKey(Partition partition, long uid, GetAttributesResponse getAttrResp)
	{
		super(partition, uid, getAttrResp);
	}

	abstract int getKmipAlg();
	abstract int getDefaultUsageMask();
	abstract ManagedObject prepareManagedObject(KeySpec keySpec) throws InvalidKeySpecException;
	abstract ManagedObject prepareManagedObject(java.security.PrivateKey key) throws InvalidKeySpecException;
	abstract PublicKey convertResponseToPublicKey(GetResponse resp) throws InvalidKeySpecException;
	abstract TemplateAttribute prepareGenerateTemplate(KeyParameters keyParameter, int bitSize, EC.Curve curve);

	/**
	 * Alg 0 looks for an RSA key first, then an EC key.
	 */
	static UBPrivateKey locate(Partition partition, int alg, String name) throws CertificateException, InvalidKeySpecException, IOException
	{
		long uid = 0;
		if (alg == 0)
		{
			// Locates by name under algorithm 4, the RSA key UBObject.read builds, and on no match
			// under 26, the EC key.
			uid = partition.locate(KMIP.ObjectType.PrivateKey, 4, name);
			if (uid == 0) uid = partition.locate(KMIP.ObjectType.PrivateKey, 26, name);
		}
		else uid = partition.locate(KMIP.ObjectType.PrivateKey, alg, name);
		if (uid == 0) return (null);
		// Reads with the object, so the returned key carries pub.
		return ((UBPrivateKey)read(partition, uid, true));
	}

	/**
	 * Imports a platform RSA or EC private key under the alias.
	 */
	static UBPrivateKey newPrivateKey(KeyParameters params, Partition partition, String alias, Key key) throws IOException, InvalidKeySpecException
	{
		if ((key instanceof java.security.PrivateKey) == false) throw new InvalidKeySpecException("Unsupported key type");
		UBPrivateKey prv = new UBRSAPrivateKey(partition);
		// prepareManagedObject answering null means the key does not fit that class, so RSA is
		// tried first and EC second.
		ManagedObject mo = prv.prepareManagedObject((java.security.PrivateKey)key);
		if (mo == null)
		{
			prv = new UBECPrivateKey(partition);
			mo = prv.prepareManagedObject((java.security.PrivateKey)key);
		}
		if (mo == null) throw new InvalidKeySpecException("Unsupported key type");
		prv.register(params, mo, alias);
		return (prv);
	}

	/**
	 * Registers key material given by a KeySpec or a ManagedObject already made from it.
	 */
	void register(KeyParameters params, ManagedObject mo, String alias) throws IOException, InvalidKeySpecException
	{
		RegisterRequest reg = new RegisterRequest();
		reg.objectType = KMIP.ObjectType.PrivateKey;
		reg.object = mo;
		reg.template = new TemplateAttribute();
		int usage = getDefaultUsageMask();
		// Without params the subclass's default usage mask is sent and no extra attributes.
		if (params != null)
		{
			usage = updateKmipKeyUsageMask(params, usage, false);
			// Export level and trusted flags go into the template before the algorithm and usage
			// mask.
			updateAttrs(params, reg.template.attrs);
		}
		reg.template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, getKmipAlg()));
		reg.template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, usage));
		// A null alias registers the key unnamed; name is then set from the server's reply in
		// transmitNew.
		if (alias != null) reg.template.attrs.add(new Name(alias));
		RegisterResponse resp = (RegisterResponse)transmitNew(reg).batch.get(0);
		uid = strToUid(resp.uid);
	}

	void generate(KeyParameters params, int bitSize, EC.Curve curve) throws IOException, InvalidKeySpecException
	{
		CreateKeyPairRequest create = new CreateKeyPairRequest();
		create.template = prepareGenerateTemplate(params, bitSize, curve);
		CreateKeyPairResponse resp = (CreateKeyPairResponse)transmitNew(create).batch.get(0);
		// The private half's uid identifies the key; pub was already filled by transmitNew.
		uid = strToUid(resp.prvUid);
	}

	/**
	 * Sends the request that makes the key, activates it and reads back its name, initial date
	 * and public key.
	 */
	private ResponseMessage transmitNew(Request create) throws IOException, InvalidKeySpecException
	{
		RequestMessage reqMsg = new RequestMessage();
		reqMsg.batch.add(create);
		// Activate, GetAttributes and Get carry no uid; each follows the create item in the same
		// batch and its reply is read as belonging to the new key.
		reqMsg.batch.add(new ActivateRequest());
		GetAttributesRequest getAttr = new GetAttributesRequest();
		getAttr.names.add("Name");
		getAttr.names.add("Initial Date");
		reqMsg.batch.add(getAttr);
		reqMsg.batch.add(new GetRequest());
		ResponseMessage respMsg = partition.transmit(reqMsg);
		// Replies are taken by batch position, 2 and 3, and the attributes by the order they were
		// asked for, Name then Initial Date; reordering the batch or the names breaks these casts.
		GetAttributesResponse attrs = (GetAttributesResponse)respMsg.batch.get(2);
		name = ((Name)attrs.attrs.get(0)).value;
		initialDate = ((DateAttribute)attrs.attrs.get(1)).value;
		pub = convertResponseToPublicKey((GetResponse)respMsg.batch.get(3));
		return (respMsg);
	}
}
