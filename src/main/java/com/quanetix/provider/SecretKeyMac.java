/*
 * Computes HMACs with partition keys. engineInit checks the key and clears the buffer, and the
 * update methods append to data. engineDoFinal drains the buffer and passes the whole message to
 * mac, which sends one MACRequest with the nested class's algorithm code. The MAC length is fixed
 * by the nested class and reported by engineGetMacLength.
 */
package com.quanetix.provider;

import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.request.MACRequest;
import com.quanetix.provider.kmip.response.MACResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * HMAC made in the partition with its secret key: the data is kept here and sent in one request
 * at doFinal.
 */
public abstract class SecretKeyMac extends MacSpi
{
	private final int kmipAlg;
	/**
	 * Bytes reported by engineGetMacLength, for example 32 for HmacSHA256.
	 */
	private final int length;
	private Key key = null;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	protected SecretKeyMac(int kmipAlg, int length)
	{
		this.kmipAlg = kmipAlg;
		this.length = length;
	}

	/**
	 * A partition key; a subclass takes its own keys.
	 */
	protected boolean isKey(Key key)
	{
		// Any partition secret key is accepted, and its algorithm is not compared with kmipAlg.
		return (key instanceof UBSecretKey);
	}

	@Override
	protected int engineGetMacLength()
	{
		return (length);
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Parameters are checked before the key, so a bad parameter is reported ahead of a bad
		// key.
		if (params != null) throw new InvalidAlgorithmParameterException("No parameters expected");
		if (isKey(key) == false) throw new InvalidKeyException("Unsupported key");
		this.key = key;
		// Drops data from an earlier unfinished MAC.
		data.reset();
	}

	@Override
	protected void engineUpdate(byte input)
	{
		data.write(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		data.write(input, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		byte[] in = data.toByteArray();
		// Cleared before the request, so the Mac is ready for the next message even if this one
		// fails; the key stays.
		data.reset();
		try
		{
			return (mac(key, in));
		}
		catch (IOException e)
		{
			// engineDoFinal declares no checked exceptions, so a partition failure becomes
			// ProviderException.
			throw new ProviderException(e);
		}
	}

	/**
	 * The MAC made in the partition; a subclass makes it elsewhere.
	 */
	protected byte[] mac(Key key, byte[] in) throws IOException
	{
		MACRequest req = new MACRequest();
		req.uid = UBObject.uidToStr(((UBSecretKey)key).uid);
		req.params = new CryptoParams();
		// The code comes from the nested class, not the key, so one key can make a SHA-1 or a
		// SHA-512 MAC.
		req.params.cryptoAlg = kmipAlg;
		req.data = in;
		return (((MACResponse)((UBSecretKey)key).partition.transmit(req)).data);
	}

	@Override
	protected void engineReset()
	{
		// Only the buffer is cleared; the key stays for the next message.
		data.reset();
	}

	public static final class HmacSHA1 extends SecretKeyMac
	{
		public HmacSHA1()
		{
			super(7, 20);
		}
	}

	public static final class HmacSHA256 extends SecretKeyMac
	{
		public HmacSHA256()
		{
			super(9, 32);
		}
	}

	public static final class HmacSHA384 extends SecretKeyMac
	{
		public HmacSHA384()
		{
			super(10, 48);
		}
	}

	public static final class HmacSHA512 extends SecretKeyMac
	{
		public HmacSHA512()
		{
			super(11, 64);
		}
	}
}
