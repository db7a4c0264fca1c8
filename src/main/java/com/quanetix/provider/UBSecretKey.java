/*
 * Wraps a symmetric key kept in a partition as a javax.crypto.SecretKey, following the KMIP
 * algorithm code stored in kmipAlg. Keys are imported, generated or unwrapped by sending one
 * batched message: Register or Create, then Activate, then GetAttributes. From that reply the
 * inherited uid, name and initialDate are filled in. Lookup by alias goes through
 * partition.locate, and a found uid is turned back into an object from its attributes. The key
 * bytes are never given back: getEncoded always throws.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyParameters;
import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.attribute.DateAttribute;
import com.quanetix.provider.kmip.attribute.EnumAttribute;
import com.quanetix.provider.kmip.attribute.IntAttribute;
import com.quanetix.provider.kmip.attribute.KeyWrappingData;
import com.quanetix.provider.kmip.attribute.KeyWrappingInfo;
import com.quanetix.provider.kmip.attribute.Name;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.SymmetricKey;
import com.quanetix.provider.kmip.request.ActivateRequest;
import com.quanetix.provider.kmip.request.CreateRequest;
import com.quanetix.provider.kmip.request.GetAttributesRequest;
import com.quanetix.provider.kmip.request.RegisterRequest;
import com.quanetix.provider.kmip.request.RequestMessage;
import com.quanetix.provider.kmip.response.CreateResponse;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.RegisterResponse;
import com.quanetix.provider.kmip.response.ResponseMessage;

import java.io.IOException;
import java.security.Key;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

public class UBSecretKey extends UBObject implements javax.crypto.SecretKey
	{
	/**
	 * KMIP algorithm code; newSecretKey sets 3 for AES and 9 for HMAC, and getAlgorithm maps it
	 * back to a JCA name.
	 */
	int kmipAlg;
	
	UBSecretKey(Partition partition,int kmipAlg)
		{
		super(partition);
		this.kmipAlg=kmipAlg;
		}
	
	int getKmipAlg()
		{
		return kmipAlg;
		}
	
	UBSecretKey(Partition partition,long uid,GetAttributesResponse getAttrResp)
		{
		super(partition,uid,getAttrResp);
		// When an existing key is loaded, its algorithm code comes from the CryptographicAlgorithm
		// attribute sent by the server.
		kmipAlg=findEnum(getAttrResp.attrs,KMIP.Tag.CryptographicAlgorithm);
		}

	static UBSecretKey newSecretKey(KeyParameters keyParameter,Partition partition,String alias,Key key) throws IOException
		{
		if(!(key instanceof SecretKey)) throw new ProviderException("Unsupported key type");
		
		String alg=key.getAlgorithm();

		int kmipAlg=0;
		// Names are compared ignoring case but must match exactly, so "aes" is accepted while
		// "HmacSHA256" throws Unsupported algorithm.
		if(alg.equalsIgnoreCase("AES"))
			kmipAlg=3;
		else
		if(alg.equalsIgnoreCase("HMAC"))
			kmipAlg=9;
		else
			throw new ProviderException("Unsupported algorithm");
		
		UBSecretKey secret=new UBSecretKey(partition,kmipAlg);
		secret.register(keyParameter,key.getEncoded(),alias);
		return secret;
		}


	static UBSecretKey locate(Partition partition,String alias) throws CertificateException,InvalidKeySpecException,IOException
		{
		long uid=0;
		Log log=Log.func("UBSecretKey.locate").log("alias",alias).end();
		try
			{
			uid=partition.locate(KMIP.ObjectType.SymmetricKey,0,alias);
			// A uid of 0 means that no symmetric key has this alias, so null is returned in place
			// of an exception.
			if(uid==0) return null;
			return (UBSecretKey)read(partition,uid,false);
			}
		catch(Exception e)
			{
			log.failed(e);
			throw e;
			}
		finally
			{
			// Runs on every path and logs the uid in hex, which is still 0 when nothing was found
			// or the locate call threw.
			log.leavePrint().logHex("uid",uid).end();
			}
		}


	static UBSecretKey read(Partition partition,long uid) throws IOException
		{
		ResponseMessage resp=partition.read(uid,false);
		// The read response holds the GetAttributesResponse as its first batch item, and the
		// constructor reads the algorithm from it.
		GetAttributesResponse getAttrResp=(GetAttributesResponse)resp.batch.get(0);
		return new UBSecretKey(partition,uid,getAttrResp);
		}
	
	

	//*******************************************************************************************************************************************************************************************************************
	// Register a symmetric key value
	//*******************************************************************************************************************************************************************************************************************

	private void register(KeyParameters keyParameter,RegisterRequest reqRegister,String alias) throws IOException
		{
		Log log=Log.func("UBSecretKey.register").log("alias",alias).end();
		try
			{
			// Default usage mask; for AES the extra bits are added, so 384|0xc gives 396, and key
			// parameters may then change it.
			int kmipUsage=384;
			if(kmipAlg==3) kmipUsage|=0xc;

			RequestMessage reqMsg=new RequestMessage();
			reqRegister.template=new TemplateAttribute();
			if(keyParameter!=null)
				{
				kmipUsage=updateKmipKeyUsageMask(keyParameter,kmipUsage,true);
				updateAttrs(keyParameter,reqRegister.template.attrs);
				}
			
			reqRegister.template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm,kmipAlg));
			reqRegister.template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask,kmipUsage));
			// With no alias, no Name attribute is sent and the name the server assigns is read
			// back from the GetAttributes reply.
			if(alias!=null) reqRegister.template.attrs.add(new Name(alias));
			reqMsg.batch.add(reqRegister);
			
			// 2- Activate
			ActivateRequest reqActivate=new ActivateRequest();
			// Activate and GetAttributes have no uid of their own here; they go in the same
			// message straight after the register, and their order fixes the reply indexes 0 and 2
			// used below.
			reqMsg.batch.add(reqActivate);
			
			// 3- Get Name/Data
			GetAttributesRequest reqGetAttr=new GetAttributesRequest();
			reqMsg.batch.add(reqGetAttr);
			reqGetAttr.names.add("Name");
			reqGetAttr.names.add("Initial Date");
			
			// Transmit
			ResponseMessage respMsg=partition.transmit(reqMsg);
			
			// Get responses for each step
			RegisterResponse respRegister=(RegisterResponse)respMsg.batch.get(0);
			// Reply item 1, from Activate, is not read; the first attribute is cast to Name and
			// the second to DateAttribute, matching the order in which they were requested.
			GetAttributesResponse respGetAttr=(GetAttributesResponse)respMsg.batch.get(2);
			
			uid=strToUid(respRegister.uid);
			// A given alias wins over the returned Name, so item 0 is read only when alias is
			// null.
			name=alias==null ? ((Name)respGetAttr.attrs.get(0)).value : alias;
			initialDate=((DateAttribute)respGetAttr.attrs.get(1)).value;
			}
		catch(Exception e)
			{
			log.failed(e);
			throw e;
			}
		finally
			{
			log.leavePrint().logHex("UID",uid).end();
			}
		}

	void register(KeyParameters keyParameter,byte[] keyValue,String alias) throws IOException
		{
		// keyValue must not be null: its length is read before the try.
		Log log=Log.func("UBSecretKey.register").log("bitSize",(keyValue.length)*8).end();
		try
			{
			RegisterRequest reqRegister=new RegisterRequest();
				
			SymmetricKey symmetricKey=new SymmetricKey();
			// Raw key bytes are sent as format type 1, the same type that unwrap uses for wrapped
			// bytes.
			symmetricKey.keyBlock.formatType=1;
			symmetricKey.keyBlock.buf=keyValue;
			
			reqRegister.objectType=KMIP.ObjectType.SymmetricKey;
			reqRegister.object=symmetricKey;
			register(keyParameter,reqRegister,alias);
			}
		catch(Exception e)
			{
			log.failed(e);
			throw e;
			}
		finally
			{
			log.leavePrint().logHex("UID",uid).end();
			}
		}



	void generate(KeyParameters keyParameter,int bitSize) throws IOException
		{
		Log log=Log.func("UBSecretKey.generate").log("bitSize",bitSize).end();
		try
			{
			// 1- Create
			RequestMessage reqMsg=new RequestMessage();
			CreateRequest reqCreate=new CreateRequest();
			reqMsg.batch.add(reqCreate);
			reqCreate.template=new TemplateAttribute();
			reqCreate.objectType=KMIP.ObjectType.SymmetricKey;
			int kmipUsage=384;
			// The same usage rule as register, so generated and imported keys of one algorithm
			// start from the same mask.
			if(kmipAlg==3) kmipUsage|=0xc;
			if(keyParameter!=null)
				{
				kmipUsage=updateKmipKeyUsageMask(keyParameter,kmipUsage,true);	
				updateAttrs(keyParameter,reqCreate.template.attrs);
				}
			
			reqCreate.template.attrs.add(new EnumAttribute(KMIP.Tag.CryptographicAlgorithm,kmipAlg));
			// Unlike register, the key length is sent here because the server must create key
			// bytes of that size.
			reqCreate.template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicLength,bitSize));
			reqCreate.template.attrs.add(new IntAttribute(KMIP.Tag.CryptographicUsageMask,kmipUsage));
			
			// 2- Activate
			ActivateRequest reqActivate=new ActivateRequest();
			reqMsg.batch.add(reqActivate);
			
			// 3- Get Name/Data
			GetAttributesRequest reqGetAttr=new GetAttributesRequest();
			reqMsg.batch.add(reqGetAttr);
			reqGetAttr.names.add("Name");
			reqGetAttr.names.add("Initial Date");
			
			// Transmit
			ResponseMessage respMsg=partition.transmit(reqMsg);
			// Get responses for each step
			CreateResponse respCreate=(CreateResponse)respMsg.batch.get(0);
			GetAttributesResponse respGetAttr=(GetAttributesResponse)respMsg.batch.get(2);
			
			uid=strToUid(respCreate.uid);
			// generate takes no alias, so the name always comes from the server.
			name=((Name)respGetAttr.attrs.get(0)).value;
			initialDate=((DateAttribute)respGetAttr.attrs.get(1)).value;
			}
		catch(Exception e)
			{
			log.failed(e);
			throw e;
			}
		finally
			{
			log.leavePrint().logHex("UID",uid).end();
			}
		}

	void unwrap(KeyParameters keyParameter,RegisterRequest req,long unwrappingKeyUid,CryptoParams kmipParams,byte[] wrapped) throws IOException
		{
		Log log=Log.func("UBSecretKey.unwrap").end();
		try
			{
			SymmetricKey managedObject=new SymmetricKey();
			req.objectType=KMIP.ObjectType.SymmetricKey;
			// The caller's RegisterRequest is reused, and its objectType and object are replaced
			// with a symmetric key.
			req.object=managedObject;
			managedObject.keyBlock.buf=wrapped;
			managedObject.keyBlock.formatType=1;
			
			managedObject.keyBlock.keyWrap=new KeyWrappingData();
			managedObject.keyBlock.keyWrap.encKey=new KeyWrappingInfo();
			managedObject.keyBlock.keyWrap.encKey.uid=uidToStr(unwrappingKeyUid);
			// The key block carries the wrapped bytes together with the uid of the unwrapping key
			// and the parameters to use, and the partition does the unwrapping when it registers
			// the key.
			managedObject.keyBlock.keyWrap.encKey.params=kmipParams;
			
			// A null alias makes register take the name the server assigns.
			register(keyParameter,req,null);
			}
		catch(Exception e)
			{
			log.failed(e);
			throw e;
			}
		finally
			{
			log.leavePrint().logHex("UID",uid).end();
			}
		}

	int kmipObjectType()
		{
		return KMIP.ObjectType.SymmetricKey;
		}


	public String getFormat()
		{
		return null;
		}

	public byte[] getEncoded()
		{
		// The key value stays in the partition, so the encoded form can never be had; code that
		// calls getEncoded on a SecretKey must be ready for this exception.
		throw new ProviderException("Function not supported");
		}

	public String getAlgorithm()
		{
		if(kmipAlg==3) return "AES";

		// Every code other than 3, including 9 from newSecretKey, is reported as "Hmac".
		return "Hmac";
		}
	}
