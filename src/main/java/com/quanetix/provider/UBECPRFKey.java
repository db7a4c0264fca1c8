/*
 * Represents an EC-PRF private key held in a server partition and identified by its numeric uid.
 * Callers find one by partition name plus uid or key name, then call derive. derive packs a
 * purpose code and tweak into a derive request, sends it through the partition and returns the
 * server's output bytes.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyParameters;
import com.quanetix.common.Converter;
import com.quanetix.common.Log;
import com.quanetix.common.crypto.EC;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.attribute.TemplateAttribute;
import com.quanetix.provider.kmip.object.ManagedObject;
import com.quanetix.provider.kmip.request.dy.DyDeriveRequest;
import com.quanetix.provider.kmip.response.GetAttributesResponse;
import com.quanetix.provider.kmip.response.GetResponse;
import com.quanetix.provider.kmip.response.dy.DyDeriveResponse;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class UBECPRFKey extends UBPrivateKey
{
	UBECPRFKey(Partition partition)
	{
		super(partition);
	}

	UBECPRFKey(Partition partition, long uid, GetAttributesResponse getAttrResp)
	{
		super(partition, uid, getAttrResp);
	}

	public static UBECPRFKey find(String partitionName, long uid)
		throws CertificateException, InvalidKeySpecException, IOException
	{
		// An unknown partition name yields null, not an exception; if the uid names an object of
		// another kind the cast throws ClassCastException.
		Partition partition = Partition.get(partitionName);
		if (partition == null)
			return null;
		return (UBECPRFKey) UBObject.read(partition, uid, false);
	}

	public static UBECPRFKey find(String partitionName, String keyName)
		throws IOException, InvalidKeySpecException, CertificateException
	{
		Partition partition = Partition.get(partitionName);
		if (partition == null)
			return null;
		// Searches by name among objects of the DyECPRF algorithm in that partition.
		return (UBECPRFKey) UBPrivateKey.locate(partition, KMIP.CryptographicAlgorithm.DyECPRF, keyName);
	}

	public String getPartitionName()
	{
		return partition.name;
	}

	public long getUid()
	{
		return uid;
	}

	/**
	 * tweak must be non-null; an empty tweak sends only the purpose. For purpose 1 and tweak
	 * {0x0A,0x0B}, data is 6 bytes: 00 00 00 01 0A 0B, and size is sent unchanged as secretSize.
	 */
	public byte[] derive(int purpose, byte[] tweak, int size) throws IOException
	{
		Log log = com.quanetix.common.Log.func("UBECPRFKey.derive").
				log("purpose", purpose).
				log("size", size).
				logLen("tweakLen", tweak).
				end();
		try
		{
			DyDeriveRequest req = new DyDeriveRequest();
			// The request carries the uid in the string form produced by uidToStr.
			req.uid = UBObject.uidToStr(uid);
			req.secretSize = size;
			req.params = new CryptoParams();
			req.params.cryptoAlg = KMIP.CryptographicAlgorithm.DyECPRF;
			// request data: 4-byte big-endian purpose followed by the tweak
			req.data = new byte[4 + tweak.length];
			Converter.setBE4(req.data, 0, purpose);
			System.arraycopy(tweak, 0, req.data, 4, tweak.length);

			DyDeriveResponse resp = (DyDeriveResponse) partition.transmit(req);
			return resp.data;
		}
		catch (Exception e)
		{
			// Any failure, including from transmit, is logged and rethrown unchanged.
			log.failed(e);
			throw e;
		}
		finally
		{
			log.leave();
		}
	}

	@Override
	int getKmipAlg()
	{
		return 0;
	}

	@Override
	int getDefaultUsageMask()
	{
		return 0;
	}

	@Override
	ManagedObject prepareManagedObject(KeySpec keySpec) throws InvalidKeySpecException
	{
		return null;
	}

	@Override
	ManagedObject prepareManagedObject(PrivateKey key) throws InvalidKeySpecException
	{
		return null;
	}

	@Override
	PublicKey convertResponseToPublicKey(GetResponse resp) throws InvalidKeySpecException
	{
		return null;
	}

	@Override
	TemplateAttribute prepareGenerateTemplate(KeyParameters keyParameter, int bitSize, EC.Curve curve)
	{
		return null;
	}

	@Override
	public String getAlgorithm()
	{
		return null;
	}

	@Override
	public String getFormat()
	{
		return null;
	}

	@Override
	public byte[] getEncoded()
	{
		return null;
	}
}
