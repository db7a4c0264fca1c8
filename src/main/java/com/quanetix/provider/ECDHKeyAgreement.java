package com.quanetix.provider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * ECDH of the partition's EC private key with a peer's public key; the secret is the x
 * coordinate of the shared point, as on the platform. The key must allow derivation.
 */
public final class ECDHKeyAgreement extends KeyAgreementSpi
{
	private UBECPrivateKey key = null;
	private byte[] secret = null;

	public ECDHKeyAgreement()
	{
	}

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
	{
		if ((key instanceof UBECPrivateKey) == false) throw new InvalidKeyException("Unsupported key");
		this.key = (UBECPrivateKey)key;
		secret = null;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (params != null) throw new InvalidAlgorithmParameterException("No parameters expected");
		engineInit(key, random);
	}

	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException
	{
		if (lastPhase == false) throw new IllegalStateException("ECDH has only one phase");
		if ((key instanceof ECPublicKey) == false) throw new InvalidKeyException("EC public key expected");
		try
		{
			secret = this.key.ecdh(((ECPublicKey)key).getW());
		}
		catch (IOException e)
		{
			throw new InvalidKeyException(e);
		}
		return (null);
	}

	@Override
	protected byte[] engineGenerateSecret()
	{
		if (secret == null) throw new IllegalStateException("Key agreement not done");
		byte[] out = secret;
		secret = null;
		return (out);
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException
	{
		if (secret != null && sharedSecret.length - offset < secret.length) throw new ShortBufferException("Output buffer too short");
		byte[] out = engineGenerateSecret();
		System.arraycopy(out, 0, sharedSecret, offset, out.length);
		return (out.length);
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException
	{
		return (new SecretKeySpec(engineGenerateSecret(), algorithm));
	}
}
