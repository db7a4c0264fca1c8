/*
 * Runs KMIP request batches against one object store per partition. serve decodes a TTLV message,
 * and process checks each item against the partition password and fills in a missing uid from the
 * previous item's answer. handle then dispatches the item: creation, registration and locate need
 * no existing object, while the rest look one up by uid. These either change it here or pass it to
 * EngineCrypto.handle. Objects are Obj records in a Store keyed by uid. Private keys take a uid
 * derived from their public key, and other objects a random one.
 */
package com.quanetix.provider;

import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.TTLV;
import com.quanetix.provider.kmip.attribute.Attribute;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.IntAttribute;
import com.quanetix.provider.kmip.attribute.LongAttribute;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.Certificate;
import com.quanetix.provider.kmip.object.KeyBlock;
import com.quanetix.provider.kmip.object.PrivateKey;
import com.quanetix.provider.kmip.object.SymmetricKey;
import com.quanetix.provider.kmip.request.ActivateRequest;
import com.quanetix.provider.kmip.request.CreateKeyPairRequest;
import com.quanetix.provider.kmip.request.CreateRequest;
import com.quanetix.provider.kmip.request.DestroyRequest;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.GetRequest;
import com.quanetix.provider.kmip.request.LocateRequest;
import com.quanetix.provider.kmip.request.ModifyAttributeRequest;
import com.quanetix.provider.kmip.request.RegisterRequest;
import com.quanetix.provider.kmip.request.Request;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.request.dy.DyPartitionInfoRequest;
import com.quanetix.provider.kmip.response.ActivateResponse;
import com.quanetix.provider.kmip.response.CreateKeyPairResponse;
import com.quanetix.provider.kmip.response.CreateResponse;
import com.quanetix.provider.kmip.response.DestroyResponse;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.LocateResponse;
import com.quanetix.provider.kmip.response.ModifyAttributeResponse;
import com.quanetix.provider.kmip.response.RegisterResponse;
import com.quanetix.provider.kmip.response.Response;
import com.quanetix.provider.kmip.response.ResponseMessage;
import com.quanetix.provider.kmip.response.dy.DyPartitionInfoResponse;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The key server's work on KMIP messages: each partition's objects, their names, dates and usage
 * masks, and the key operations, which run here and nowhere else. The simulator serves its
 * partition with it in process; the stand-in key server serves it over HTTPS.
 */
public final class Engine
{
	static final String SIMULATOR = "simulator";

	/**
	 * One object of a partition. A private key keeps its public half too.
	 */
	static final class Obj
	{
		/**
		 * Key in its Store; UBObject.uidToStr turns it into the uid string that responses carry.
		 */
		long uid;
		int objectType;
		int alg;
		int length;
		int usage;
		/**
		 * Activation and createPrfKey set 2; every other object starts at 1.
		 */
		int state = 1;
		/**
		 * add defaults it to the uid string; Locate compares it ignoring case.
		 */
		String name;
		long initialDate;
		/**
		 * Set by a template's key uid attribute or, for a certificate, from its public key;
		 * Locate's key uid criterion compares against it.
		 */
		long keyUid;
		java.security.PrivateKey prv;
		PublicKey pub;
		/**
		 * Raw bytes: a certificate's encoding, a symmetric key, or a PRF key's random value.
		 */
		byte[] value;
		/**
		 * Template attributes that applyTemplate doesn't map to a field, kept in order;
		 * createKeyPair reads the curve from here.
		 */
		List<Attribute> attrs = new ArrayList<Attribute>();
	}

	private static final class Store
	{
		/**
		 * Insertion-ordered, so Locate answers uids in the order the objects were added.
		 */
		final Map<Long, Obj> objects = new LinkedHashMap<Long, Obj>();
		/**
		 * Null leaves the partition open to any message.
		 */
		String password = null;
	}

	/**
	 * A failed batch item, with the KMIP result reason it answers.
	 */
	static final class Failure extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		/**
		 * The KMIP result reason that process writes into the failed item's response.
		 */
		final int reason;

		Failure(int reason, String message)
		{
			super(message);
			this.reason = reason;
		}
	}

	/**
	 * Reached only through store, which holds the engine's monitor.
	 */
	private final Map<String, Store> partitions = new HashMap<String, Store>();

	/**
	 * An unknown name creates an empty, open partition, so any partition name is served.
	 */
	private synchronized Store store(String partition)
	{
		Store store = partitions.get(partition);
		if (store == null)
		{
			store = new Store();
			partitions.put(partition, store);
		}
		return (store);
	}

	/**
	 * Makes the partition if it is new; a non-null password is then required of every message.
	 */
	public void addPartition(String partition, String password)
	{
		// Also replaces the password of an existing partition; null opens it again.
		store(partition).password = password;
	}

	/**
	 * A PRF key (algorithm 0x80000001) of its own random value, as an administrator makes it.
	 */
	public synchronized long createPrfKey(String partition, String name)
	{
		Obj obj = new Obj();
		obj.objectType = KMIP.ObjectType.PrivateKey;
		obj.alg = KMIP.CryptographicAlgorithm.DyECPRF;
		obj.usage = KMIP.UsageMask.DeriveKey;
		obj.value = CryptoRandom.generate(32);
		obj.name = name;
		obj.state = 2;
		// A uid of 0 makes add draw a random, unused uid.
		return (add(store(partition), obj, 0).uid);
	}

	/**
	 * One TTLV message in, one TTLV message out.
	 */
	public byte[] serve(String partition, byte[] request)
	{
		return (TTLV.encode(process(partition, TTLV.decodeRequest(request))));
	}

	public synchronized ResponseMessage process(String partition, RequestMessage req)
	{
		Store store = store(partition);
		ResponseMessage resp = new ResponseMessage();
		String last = null;
		// Every item is answered, in order. A failure neither stops the batch nor undoes items
		// already done.
		for (Request item : req.batch)
		{
			Response out;
			try
			{
				// Before login a client may only ask which partition it belongs to.
				boolean anonymous = req.password == null && item instanceof DyPartitionInfoRequest;
				// With password "p" set, a message without a password may ask for partition info,
				// but a Create in the same message fails with AuthenticationNotSuccessful. A wrong
				// password fails every item.
				if (store.password != null && store.password.equals(req.password) == false && anonymous == false)
					throw new Failure(KMIP.ResultReason.AuthenticationNotSuccessful, "Partition login required");
				// An item without a uid acts on the object named by the previous successful item;
				// a failed item leaves last unchanged.
				if (item.uid == null) item.uid = last;
				out = handle(partition, store, item);
				if (out.uid != null) last = out.uid;
			}
			catch (Failure e)
			{
				out = failed(item, e.reason, e.getMessage());
			}
			catch (GeneralSecurityException | RuntimeException e)
			{
				// Any other error, including a ClassCastException from a template attribute of the
				// wrong type, is reported as a cryptographic failure with the exception's text.
				out = failed(item, KMIP.ResultReason.CryptographicFailure, e.toString());
			}
			resp.batch.add(out);
		}
		return (resp);
	}

	static Response failed(Request item, int reason, String message)
	{
		Response out = TTLV.newResponse(item);
		out.status = KMIP.ResultStatus.OperationFailed;
		out.reason = reason;
		out.message = message;
		return (out);
	}

	private Response handle(String partition, Store store, Request item) throws GeneralSecurityException
	{
		if (item instanceof DyPartitionInfoRequest)
		{
			DyPartitionInfoResponse out = new DyPartitionInfoResponse();
			out.name = partition;
			return (out);
		}
		if (item instanceof CreateRequest) return (create(store, (CreateRequest)item));
		if (item instanceof CreateKeyPairRequest) return (createKeyPair(store, (CreateKeyPairRequest)item));
		if (item instanceof RegisterRequest) return (register(store, (RegisterRequest)item));
		if (item instanceof LocateRequest) return (locate(store, (LocateRequest)item));

		// Everything below needs an existing object; find fails with ItemNotFound for a null or
		// unknown uid.
		Obj obj = find(store, item.uid);
		if (item instanceof ActivateRequest)
		{
			obj.state = 2;
			return (withUid(new ActivateResponse(), obj));
		}
		if (item instanceof GetAttributesRequest) return (getAttributes(obj, (GetAttributesRequest)item));
		if (item instanceof GetRequest) return (get(obj));
		if (item instanceof DestroyRequest)
		{
			// Only this map entry is removed; other objects whose keyUid names this one keep that
			// value.
			store.objects.remove(obj.uid);
			return (withUid(new DestroyResponse(), obj));
		}
		if (item instanceof ModifyAttributeRequest)
		{
			ModifyAttributeRequest modify = (ModifyAttributeRequest)item;
			// Other attributes are refused with FeatureNotSupported, not stored.
			if ((modify.attr instanceof Name) == false) throw new Failure(KMIP.ResultReason.FeatureNotSupported, "Only the name can be modified");
			obj.name = ((Name)modify.attr).value;
			return (withUid(new ModifyAttributeResponse(), obj));
		}
		// Any remaining operation is a key operation on this object.
		return (EngineCrypto.handle(obj, item));
	}

	static Response withUid(Response out, Obj obj)
	{
		out.uid = UBObject.uidToStr(obj.uid);
		return (out);
	}

	private static Obj find(Store store, String uid)
	{
		Obj obj = (uid == null) ? null : store.objects.get(UBObject.strToUid(uid));
		if (obj == null) throw new Failure(KMIP.ResultReason.ItemNotFound, "Object not found: " + uid);
		return (obj);
	}

	/**
	 * Template attributes set the object's algorithm, length, usage and name; the others are kept
	 * as they came. A uid of 0 is drawn at random.
	 */
	private static Obj add(Store store, Obj obj, long uid)
	{
		// A uid of 0 is always redrawn, and other objects redraw on a collision too. A private key
		// keeps the uid derived from its public key, so registering the same key again replaces
		// the earlier entry.
		while (uid == 0 || (obj.objectType != KMIP.ObjectType.PrivateKey && store.objects.containsKey(uid)))
			uid = new BigInteger(1, CryptoRandom.generate(8)).longValue();
		obj.uid = uid;
		// Creation time in whole seconds since the epoch, as Initial Date reports it.
		obj.initialDate = System.currentTimeMillis() / 1000;
		if (obj.name == null) obj.name = UBObject.uidToStr(uid);
		store.objects.put(uid, obj);
		return (obj);
	}

	private static void applyTemplate(Obj obj, TemplateAttribute template)
	{
		if (template == null) return;
		for (Attribute attr : template.attrs)
		{
			// Each attribute is cast to the class its tag implies; a mismatch throws a
			// ClassCastException.
			if (attr.tag == KMIP.Tag.CryptographicAlgorithm) obj.alg = ((EnumAttribute)attr).value;
			else if (attr.tag == KMIP.Tag.CryptographicLength) obj.length = ((IntAttribute)attr).value;
			else if (attr.tag == KMIP.Tag.CryptographicUsageMask) obj.usage = ((IntAttribute)attr).value;
			else if (attr.tag == KMIP.Tag.Name) obj.name = ((Name)attr).value;
			else if (attr.tag == KMIP.Tag.DyKeyUid) obj.keyUid = ((LongAttribute)attr).value;
			else obj.attrs.add(attr);
		}
	}

	private static Response create(Store store, CreateRequest req)
	{
		Obj obj = new Obj();
		obj.objectType = req.objectType;
		applyTemplate(obj, req.template);
		// The length is in bits and must be a whole number of bytes. 256 gives 32 random bytes,
		// while 0, 100 or a type other than a symmetric key fails with InvalidField.
		if (req.objectType != KMIP.ObjectType.SymmetricKey || obj.length <= 0 || (obj.length % 8) != 0)
			throw new Failure(KMIP.ResultReason.InvalidField, "Invalid symmetric key");
		obj.value = CryptoRandom.generate(obj.length / 8);
		return (withUid(new CreateResponse(), add(store, obj, 0)));
	}

	private static Response createKeyPair(Store store, CreateKeyPairRequest req) throws GeneralSecurityException
	{
		Obj obj = new Obj();
		obj.objectType = KMIP.ObjectType.PrivateKey;
		applyTemplate(obj, req.template);
		KeyPairGenerator gen;
		// Algorithm 4 generates RSA at the template's length, and 26 generates EC on the curve
		// given by the template's RecommendedCurve; any other value is refused.
		if (obj.alg == 4)
		{
			gen = SystemProvider.KeyPairGenerator.getInstance("RSA");
			gen.initialize(obj.length);
		}
		else if (obj.alg == 26)
		{
			EC.Curve curve = EC.getCurveByKmipCode(findEnum(obj.attrs, KMIP.Tag.RecommendedCurve));
			if (curve == null) throw new Failure(KMIP.ResultReason.InvalidField, "Curve not supported");
			gen = SystemProvider.KeyPairGenerator.getInstance("EC");
			gen.initialize(curve.genSpec);
		}
		else throw new Failure(KMIP.ResultReason.InvalidField, "Algorithm not supported");
		KeyPair pair = gen.generateKeyPair();
		// setPrivateKey replaces the template's algorithm and length with those of the generated
		// key and sets obj.uid, which add then keeps.
		setPrivateKey(obj, pair.getPrivate(), pair.getPublic());
		CreateKeyPairResponse out = new CreateKeyPairResponse();
		// One object holds both halves, so the private, public and item uids are the same string.
		out.prvUid = out.pubUid = out.uid = UBObject.uidToStr(add(store, obj, obj.uid).uid);
		return (out);
	}

	private static int findEnum(List<Attribute> attrs, int tag)
	{
		return UBObject.findEnum(attrs, tag);
	}

	/**
	 * A private key's uid follows from its public key.
	 */
	private static void setPrivateKey(Obj obj, java.security.PrivateKey prv, PublicKey pub)
	{
		obj.prv = prv;
		obj.pub = pub;
		// A 2048-bit RSA modulus sets the length to 2048; for EC, the length is the matched
		// curve's size.
		if (pub instanceof RSAPublicKey)
		{
			obj.alg = 4;
			obj.length = ((RSAPublicKey)pub).getModulus().bitLength();
			obj.uid = UBRSAPrivateKey.getKeyUid((RSAPublicKey)pub);
		}
		else
		{
			obj.alg = 26;
			obj.length = EC.getCurve((ECPublicKey)pub).bits;
			obj.uid = UBECPrivateKey.getKeyUid((ECPublicKey)pub);
		}
	}

	private static Response register(Store store, RegisterRequest req) throws GeneralSecurityException
	{
		Obj obj = new Obj();
		obj.objectType = req.objectType;
		applyTemplate(obj, req.template);
		if (req.object instanceof Certificate)
		{
			obj.value = ((Certificate)req.object).value;
			// The key uid is derived from the certificate's public key.
			obj.keyUid = UBCertificate.getKeyUid(UBCertificate.toX509(obj.value));
		}
		else if (req.object instanceof SymmetricKey)
		{
			KeyBlock block = ((SymmetricKey)req.object).keyBlock;
			// A wrapped key is unwrapped with another object of the same partition, found by the
			// wrapping key's uid, so that key must be there first.
			obj.value = (block.keyWrap == null) ? block.buf : EngineCrypto.unwrap(find(store, block.keyWrap.encKey.uid), block.keyWrap.encKey.params, req.ext, block.buf);
			// The length in bits comes from the unwrapped bytes: 32 bytes give 256.
			obj.length = obj.value.length * 8;
		}
		else if (req.object instanceof PrivateKey)
			importPrivateKey(obj, ((PrivateKey)req.object).keyBlock);
		else throw new Failure(KMIP.ResultReason.InvalidField, "Object not supported");
		// Only a private key keeps the uid derived from its public key; certificates and symmetric
		// keys take a random one.
		return (withUid(new RegisterResponse(), add(store, obj, obj.objectType == KMIP.ObjectType.PrivateKey ? obj.uid : 0)));
	}

	private static void importPrivateKey(Obj obj, KeyBlock block) throws GeneralSecurityException
	{
		java.security.PrivateKey prv;
		switch (block.formatType)
		{
		// A PKCS#8 key is decoded as EC when the template or the key block names algorithm 26, and
		// as RSA otherwise.
		case 4:
			prv = SystemProvider.KeyFactory.getInstance(obj.alg == 26 || block.algorithm == 26 ? "EC" : "RSA").generatePrivate(new PKCS8EncodedKeySpec(block.buf));
			break;
		// This format carries the RSA CRT components one by one.
		case 10:
			prv = SystemProvider.KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(block.N, block.E, block.D, block.P, block.Q, block.DP, block.DQ, block.QINV));
			break;
		// This format carries the EC private value D and a curve code, which must name a supported
		// curve.
		case 20:
			EC.Curve curve = EC.getCurveByKmipCode(block.curveType);
			if (curve == null) throw new Failure(KMIP.ResultReason.InvalidField, "Curve not supported");
			prv = SystemProvider.KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(block.D, curve.spec));
			break;
		default:
			throw new Failure(KMIP.ResultReason.InvalidField, "Key format not supported");
		}
		PublicKey pub;
		// The public half is rebuilt from the private key, because setPrivateKey derives the uid
		// from it and get answers with it.
		if (prv instanceof RSAPrivateCrtKey)
		{
			RSAPrivateCrtKey rsa = (RSAPrivateCrtKey)prv;
			pub = SystemProvider.KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
		}
		else pub = EC.getPublicKey((ECPrivateKey)prv);
		setPrivateKey(obj, prv, pub);
	}

	/**
	 * Matches the object type, and the algorithm, name and key uid where they are given. Names
	 * match whatever their case, as aliases do.
	 */
	private static Response locate(Store store, LocateRequest req)
	{
		LocateResponse out = new LocateResponse();
		for (Obj obj : store.objects.values())
		{
			boolean match = true;
			// Every given attribute must match. An attribute with any other tag matches nothing,
			// and an empty list matches every object.
			for (Attribute attr : req.attrs)
			{
				if (attr.tag == KMIP.Tag.ObjectType) match &= obj.objectType == ((EnumAttribute)attr).value;
				else if (attr.tag == KMIP.Tag.CryptographicAlgorithm) match &= obj.alg == ((EnumAttribute)attr).value;
				else if (attr.tag == KMIP.Tag.Name) match &= obj.name.equalsIgnoreCase(((Name)attr).value);
				else if (attr.tag == KMIP.Tag.DyKeyUid) match &= obj.keyUid == ((LongAttribute)attr).value;
				else match = false;
			}
			if (match) out.uids.add(UBObject.uidToStr(obj.uid));
		}
		return (out);
	}

	/**
	 * Answers the asked attributes in the asked order; one the object lacks is left out.
	 */
	private static Response getAttributes(Obj obj, GetAttributesRequest req)
	{
		GetAttributesResponse out = new GetAttributesResponse();
		for (String name : req.names)
		{
			// Unknown names are skipped, and an algorithm or length of 0 counts as absent and is
			// left out.
			if (name.equals("Name")) out.attrs.add(new Name(obj.name));
			else if (name.equals("Initial Date")) out.attrs.add(new DateAttribute(KMIP.Tag.InitialDate, obj.initialDate));
			else if (name.equals("Object Type")) out.attrs.add(new EnumAttribute(KMIP.Tag.ObjectType, obj.objectType));
			else if (name.equals("Cryptographic Algorithm") && obj.alg != 0) out.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm, obj.alg));
			else if (name.equals("Cryptographic Length") && obj.length != 0) out.attrs.add(new IntAttribute(KMIP.Tag.CryptographicLength, obj.length));
			else if (name.equals("Cryptographic Usage Mask")) out.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask, obj.usage));
		}
		return (withUid(out, obj));
	}

	/**
	 * Key material never leaves: a private key answers its public key as X.509
	 * SubjectPublicKeyInfo, and a secret key is refused.
	 */
	private static Response get(Obj obj)
	{
		GetResponse out = new GetResponse();
		out.objectType = obj.objectType;
		if (obj.objectType == KMIP.ObjectType.Certificate)
		{
			Certificate cert = new Certificate();
			cert.value = obj.value;
			out.object = cert;
		}
		else if (obj.objectType == KMIP.ObjectType.PrivateKey)
		{
			PrivateKey key = new PrivateKey();
			key.keyBlock.algorithm = obj.alg;
			key.keyBlock.formatType = KMIP.KeyFormatType.X509;
			// A PRF key from createPrfKey has no public key, so its key block goes out without key
			// bytes.
			if (obj.pub != null) key.keyBlock.buf = obj.pub.getEncoded();
			out.object = key;
		}
		else throw new Failure(KMIP.ResultReason.PermissionDenied, "Key material can't be exported");
		return (withUid(out, obj));
	}
}
