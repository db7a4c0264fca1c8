/*
 * Presents an RSA key held in a partition as a standard RSAPrivateCrtKey, filling in the
 * RSA-specific steps that the UBPrivateKey base leaves to subclasses. Imported keys become KMIP
 * PrivateKey managed objects, generated keys get a KMIP template, and the public half comes back
 * as X.509 bytes and is parsed locally. Decryption and PSS signing are sent to the partition as
 * KMIP requests keyed by the stored uid, so the private values never pass through this object. For
 * that reason the CRT getters return null, and only the modulus and public exponent are answered,
 * from the cached public key.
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
import com.quanetix.provider.kmip.attribute.MessageExt;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.ManagedObject;
import com.quanetix.provider.kmip.object.PrivateKey;
import com.quanetix.provider.kmip.request.DecryptRequest;
import com.quanetix.provider.kmip.request.SignRequest;
import com.quanetix.provider.kmip.response.DecryptResponse;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.SignResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;

final public class UBRSAPrivateKey extends UBPrivateKey implements RSAPrivateCrtKey
	{
	//*******************************************************************************************************************************************************************************************************************
	// RSA Private Methods
	//*******************************************************************************************************************************************************************************************************************

	UBRSAPrivateKey(Partition partition)
		{
		super(partition);
		}
	
	int getKmipAlg()
		{
		return 4; // KMIP RSA
		}
	
	int getDefaultUsageMask()
		{
		// Starting usage mask; prepareGenerateTemplate may change it through
		// updateKmipKeyUsageMask when key parameters are given.
		return 41;
		}
	
	UBRSAPrivateKey(Partition partition,long uid,GetAttributesResponse getAttrResp)
		{
		super(partition,uid,getAttrResp);
		}
	
	//**************************************************************************************************************************************************************************************************************************
	// UBPrivateKey Abstract Function Implementations
	//**************************************************************************************************************************************************************************************************************************
	
	PublicKey convertResponseToPublicKey(GetResponse get) throws InvalidKeySpecException
		{
		// The partition sends the public half as X.509 SubjectPublicKeyInfo bytes in keyBlock.buf;
		// bytes of any other form make generatePublic throw InvalidKeySpecException.
		PrivateKey kmipManagedObject=(PrivateKey)get.object;
		X509EncodedKeySpec	spec=new X509EncodedKeySpec(kmipManagedObject.keyBlock.buf);
		KeyFactory kf=SystemProvider.KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
		}
	
	TemplateAttribute prepareGenerateTemplate(KeyParameters keyParameter,int bitSize,EC.Curve curve)
		{
		// Begins with the default mask so that a null keyParameter still gives a usable template;
		// the algorithm, length and usage attributes go in after any caller attributes.
		int usage=getDefaultUsageMask();
		
		TemplateAttribute template=new TemplateAttribute();
		if(keyParameter!=null)
			{
			usage=updateKmipKeyUsageMask(keyParameter,usage,false);
			updateAttrs(keyParameter,template.attrs);
			}
		
		template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm,4));
		template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicLength,bitSize));
		template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask,usage));
		return template;
		}

	private ManagedObject prepareManagedObjectCrt(RSAPrivateCrtKeySpec keySpec)
		{
		PrivateKey mo=new PrivateKey();
		mo.keyBlock.algorithm=getKmipAlg();
		// CRT components are sent one by one under format type 10, while the PKCS#8 path sends one
		// encoded blob under format type 4.
		mo.keyBlock.formatType=10;
		mo.keyBlock.N=keySpec.getModulus();
		mo.keyBlock.E=keySpec.getPublicExponent();
		mo.keyBlock.D=keySpec.getPrivateExponent();
		mo.keyBlock.P=keySpec.getPrimeP();
		mo.keyBlock.Q=keySpec.getPrimeQ();
		mo.keyBlock.DP=keySpec.getPrimeExponentP();
		mo.keyBlock.DQ=keySpec.getPrimeExponentQ();
		mo.keyBlock.QINV=keySpec.getCrtCoefficient();
		return mo;
		}
	
	private ManagedObject prepareManagedObjectPkcs8(PKCS8EncodedKeySpec keySpec)
		{
		PrivateKey mo=new PrivateKey();
		mo.keyBlock.formatType=4;
		mo.keyBlock.buf=keySpec.getEncoded();
		mo.keyBlock.algorithm=getKmipAlg();
		return mo;
		}
	
	ManagedObject prepareManagedObject(KeySpec keySpec)
		{
		if(keySpec instanceof RSAPrivateCrtKeySpec)
			return prepareManagedObjectCrt((RSAPrivateCrtKeySpec)keySpec);
		if(keySpec instanceof PKCS8EncodedKeySpec)
			return prepareManagedObjectPkcs8((PKCS8EncodedKeySpec)keySpec);
		// Any other spec, for example a plain RSAPrivateKeySpec with no CRT values, gives null,
		// and the caller must handle that.
		return null;
		}
	
	ManagedObject prepareManagedObject(java.security.PrivateKey privateKey)
		{
		// Only CRT keys can fill all eight key block fields; a non-CRT RSA key gives null.
		if(!(privateKey instanceof RSAPrivateCrtKey))
			return null;
		RSAPrivateCrtKey key=(RSAPrivateCrtKey)privateKey;
		PrivateKey mo=new PrivateKey();
		mo.keyBlock.formatType=10;
		mo.keyBlock.N=key.getModulus();
		mo.keyBlock.E=key.getPublicExponent();
		mo.keyBlock.D=key.getPrivateExponent();
		mo.keyBlock.P=key.getPrimeP();
		mo.keyBlock.Q=key.getPrimeQ();
		mo.keyBlock.DP=key.getPrimeExponentP();
		mo.keyBlock.DQ=key.getPrimeExponentQ();
		mo.keyBlock.QINV=key.getCrtCoefficient();
		mo.keyBlock.algorithm=getKmipAlg();
		return mo;
		}

	//**************************************************************************************************************************************************************************************************************************
	// RSA Public Methods
	//**************************************************************************************************************************************************************************************************************************

	RSAPublicKey rsaPublicKey()
		{
		// pub is inherited state; the cast fails if it holds a non-RSA key, and every
		// modulus-based getter below depends on it being set.
		return (RSAPublicKey)pub;
		}

	int getBitSize()
		{
		// The bit length of the modulus, so a 2048-bit modulus gives 2048.
		return rsaPublicKey().getModulus().bitLength();
		}
	
	static long getKeyUid(RSAPublicKey pub)
		{
		// BigInteger.toByteArray is two's complement, so a 2048-bit modulus with its top bit set
		// hashes as 257 bytes with a leading zero; the uid comes from the start of the SHA-256
		// digest and depends only on the modulus, not on the exponent.
		byte[] hash=SHA256.hash(pub.getModulus().toByteArray());
		return Converter.getBE8(hash,0);
		}

	 byte[] decrypt(byte[] in,int kmipPadding,int kmipHashAlg,int kmipMgfAlg,byte[] label) throws IOException
		{
		Log log=Log.func("UBRSAPrivateKey.decrypt").log("alias",name).log("kmipPadding",kmipPadding).log("kmipHashAlg",kmipHashAlg).log("kmipMgfAlg",kmipMgfAlg).end();
		try
			{
			DecryptRequest  req=new DecryptRequest();
			req.uid=uidToStr(uid);
			req.params=new CryptoParams();
			// Algorithm 4 is RSA, the same value that getKmipAlg returns.
			req.params.cryptoAlg=4;
			req.params.padding=kmipPadding;
			req.data=in;

			// OAEP padding carries hash, MGF and optional label
			if(kmipPadding==2)
				{
				req.params.hashingAlg=kmipHashAlg;

				req.ext=new MessageExt();
				req.ext.mgf=kmipMgfAlg;
				// A null label and an empty label build the same request, since only a non-empty
				// label is added to ext.auth.
				if(label!=null && label.length!=0) req.ext.auth.add(label);
				}

			// The partition does the RSA operation and sends back the plaintext; any failure is
			// logged and then rethrown unchanged.
			DecryptResponse resp=(DecryptResponse)partition.transmit(req);
			return resp.data;
			}
		catch(Exception e)
			{
			log.failed(e);
			throw e;
			}
		finally
			{
			log.leave();
			}
		}

	 byte[] signPss(byte[] in,int kmipHashAlg,int kmipMgfAlg,int saltLen) throws IOException
		{
		// in must not be null: in.length is read here, before the try, so a null throws
		// NullPointerException without log.failed being called.
		Log log=Log.func("UBRSAPrivateKey.signPss").log("kmipHashAlg",kmipHashAlg).log("kmipMgfAlg",kmipMgfAlg).log("saltLen",saltLen).log("in.length",in.length).end();
		try
			{
			SignRequest req=new SignRequest();
			req.uid=uidToStr(uid);
			req.data=in;

			req.params=new CryptoParams();
			req.params.cryptoAlg=4;
			// Padding and signing algorithm are fixed for PSS; only the hash, the MGF and the salt
			// length come from the caller.
			req.params.padding=10;
			req.params.signingAlg=8;
			req.params.hashingAlg=kmipHashAlg;

			req.ext=new MessageExt();
			req.ext.mgf=kmipMgfAlg;
			// The salt size goes in the message extension rather than in CryptoParams.
			req.ext.pssSaltSize=saltLen;

			SignResponse resp=(SignResponse)partition.transmit(req);
			return resp.data;
			}
		catch(Exception e)
			{
			log.failed(e);
			throw e;
			}
		finally
			{
			log.leave();
			}
		}

	//*******************************************************************************************************************************************************************************************************************
	// From PrivateKey
	//*******************************************************************************************************************************************************************************************************************

	public String getAlgorithm()
		{
		return "RSA";
		}

	public String getFormat()
		{
		// The key material never leaves the partition, so there is no encoding to name and
		// getEncoded returns null.
		return "N/A";
		}

	public byte[] getEncoded()
		{
		return null;
		}

	//*******************************************************************************************************************************************************************************************************************
	// From RSAPrivateKey
	//*******************************************************************************************************************************************************************************************************************

	public BigInteger getPrivateExponent()
		{
		// Each private component returns null because only the uid and the public key are held in
		// this object.
		return null;
		}

	public BigInteger getModulus()
		{
		// Served from the cached public key, because the modulus is shared by both halves.
		return rsaPublicKey().getModulus();
		}

	//*******************************************************************************************************************************************************************************************************************
	// From RSAPrivateCrtKey
	//*******************************************************************************************************************************************************************************************************************

	public BigInteger getPublicExponent()
		{
		return rsaPublicKey().getPublicExponent();
		}

	public BigInteger getPrimeP()
		{
		return null;
		}

	public BigInteger getPrimeQ()
		{
		return null;
		}

	public BigInteger getPrimeExponentP()
		{
		return null;
		}

	public BigInteger getPrimeExponentQ()
		{
		return null;
		}

	public BigInteger getCrtCoefficient()
		{
		return null;
		}

	}
