/*
 * Stores X.509 certificates in a partition and finds them again by alias, by key uid or by
 * equality. A new certificate is registered together with the uid of its matching private key,
 * which getKeyUid derives from the public key through the RSA or EC key class; the locate methods
 * then use that uid to find every certificate of a key. Reads go through UBObject.read, which
 * builds this class from the server's attributes and DER value, and getChain assembles an issuer
 * chain from all certificates in the partition.
 */
package com.quanetix.provider;

import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.LongAttribute;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.Certificate;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.RegisterRequest;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.RegisterResponse;
import com.quanetix.provider.kmip.response.ResponseMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

/**
 * An X.509 certificate stored in a partition. It carries the uid of the private key its public
 * key belongs to, so a key finds its certificate.
 */
public final class UBCertificate extends UBObject
{
	/**
	 * Null when the object was read without its value.
	 */
	X509Certificate x509;

	/**
	 * Stores the certificate in the partition under the alias.
	 */
	UBCertificate(Partition partition, String alias, X509Certificate x509) throws IOException, CertificateException
	{
		super(partition);
		this.x509 = x509;

		RegisterRequest reg = new RegisterRequest();
		reg.objectType = KMIP.ObjectType.Certificate;
		Certificate object = new Certificate();
		object.value = x509.getEncoded();
		reg.object = object;
		reg.template = new TemplateAttribute();
		reg.template.attrs.add(new Name(alias));
		// A certificate whose public key is neither RSA nor EC is stored with key uid 0.
		reg.template.attrs.add(new LongAttribute(KMIP.Tag.DyKeyUid, getKeyUid(x509)));

		RequestMessage reqMsg = new RequestMessage();
		reqMsg.batch.add(reg);
		// Batched with the Register and given no uid; its reply is taken as the new certificate's
		// Initial Date.
		GetAttributesRequest getAttr = new GetAttributesRequest();
		getAttr.names.add("Initial Date");
		reqMsg.batch.add(getAttr);
		ResponseMessage respMsg = partition.transmit(reqMsg);

		// Replies are read by batch position, 0 for Register and 1 for GetAttributes, so the batch
		// order above must not change.
		uid = strToUid(((RegisterResponse)respMsg.batch.get(0)).uid);
		name = alias;
		initialDate = ((DateAttribute)((GetAttributesResponse)respMsg.batch.get(1)).attrs.get(0)).value;
	}

	UBCertificate(Partition partition, long uid, GetAttributesResponse getAttrResp, GetResponse get) throws CertificateException
	{
		super(partition, uid, getAttrResp);
		if (get != null) x509 = toX509(((Certificate)get.object).value);
	}

	static X509Certificate toX509(byte[] der) throws CertificateException
	{
		return ((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
	}

	/**
	 * The uid of the private key that belongs to the certificate's public key.
	 */
	static long getKeyUid(X509Certificate x509)
	{
		PublicKey pub = x509.getPublicKey();
		if (pub instanceof RSAPublicKey) return (UBRSAPrivateKey.getKeyUid((RSAPublicKey)pub));
		if (pub instanceof ECPublicKey) return (UBECPrivateKey.getKeyUid((ECPublicKey)pub));
		return (0);
	}

	boolean match(PublicKey pub)
	{
		return (pub != null && x509.getPublicKey().equals(pub));
	}

	static UBCertificate locate(Partition partition, String alias) throws CertificateException, InvalidKeySpecException, IOException
	{
		long uid = partition.locate(KMIP.ObjectType.Certificate, 0, alias);
		// A uid of 0 from locate means no match and is answered with null.
		if (uid == 0) return (null);
		return ((UBCertificate)read(partition, uid, true));
	}

	static UBCertificate locate(Partition partition, X509Certificate x509) throws CertificateException, InvalidKeySpecException, IOException
	{
		// Narrows the search to certificates of the same key first, then compares whole
		// certificates, so two certificates for one key are told apart.
		for (UBCertificate cert : locateAll(partition, getKeyUid(x509)))
			if (cert.x509.equals(x509)) return (cert);
		return (null);
	}

	static UBCertificate locateByKeyUid(Partition partition, long keyUid) throws CertificateException, InvalidKeySpecException, IOException
	{
		ArrayList<UBCertificate> certs = locateAll(partition, keyUid);
		// With several certificates for the key, the first one the server lists is returned.
		return (certs.isEmpty() ? null : certs.get(0));
	}

	private static ArrayList<UBCertificate> locateAll(Partition partition, long keyUid) throws CertificateException, InvalidKeySpecException, IOException
	{
		ArrayList<UBCertificate> certs = new ArrayList<UBCertificate>();
		for (long uid : partition.locate(KMIP.ObjectType.Certificate, new LongAttribute(KMIP.Tag.DyKeyUid, keyUid)))
			certs.add((UBCertificate)read(partition, uid, true));
		return (certs);
	}

	/**
	 * This certificate, then its issuer, and so on, each issuer found among the partition's
	 * certificates.
	 */
	java.security.cert.Certificate[] getChain() throws InvalidKeySpecException, CertificateException, IOException
	{
		// Reads every certificate of the partition with its value, then builds the chain from
		// them.
		return (getChain(read(partition, partition.locate(KMIP.ObjectType.Certificate, 0), true)));
	}

	java.security.cert.Certificate[] getChain(UBObject[] certs)
	{
		ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
		X509Certificate cert = x509;
		// The contains test stops the walk when issuers lead back to a certificate already taken.
		while (cert != null && chain.contains(cert) == false)
		{
			chain.add(cert);
			// A self-issued certificate ends the chain as its root.
			if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) break;
			X509Certificate issuer = null;
			for (UBObject object : certs)
			{
				if (object == null) continue;
				X509Certificate candidate = ((UBCertificate)object).x509;
				// When several certificates carry the issuer's subject, the last one in the array
				// wins, chosen by name alone.
				if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) issuer = candidate;
			}
			// No issuer found makes cert null, which ends the loop with the chain built so far.
			cert = issuer;
		}
		return (chain.toArray(new java.security.cert.Certificate[chain.size()]));
	}
}
