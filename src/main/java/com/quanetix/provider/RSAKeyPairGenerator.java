/*
 * Generates RSA key pairs inside the partition. The initialize methods only record a bit size and
 * an optional policy in fields, and generateKeyPair passes both to generate. Every pair made after
 * one initialize therefore shares its settings. With no initialize, a 2048-bit key with no policy
 * is made.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyGenSpec;
import com.evderex.provider.KeyParameters;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Generates RSA key pairs in the partition; the private half stays there. A KeyGenSpec carries
 * the key's policy with its size or RSAKeyGenParameterSpec.
 */
public class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
	private final Partition partition;
	private int bitSize = 2048;
	private KeyParameters params = null;

	public RSAKeyPairGenerator(Partition partition)
	{
		this.partition = partition;
	}

	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		bitSize = keysize;
		// A plain size drops any policy left by an earlier KeyGenSpec.
		params = null;
	}

	/**
	 * The partition uses the public exponent 65537, so another exponent is refused.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		params = null;
		if (spec instanceof KeyGenSpec)
		{
			KeyGenSpec gen = (KeyGenSpec)spec;
			params = gen.getKeyParams();
			spec = gen.getOriginal();
			// A KeyGenSpec with no inner spec gives the size itself. With an inner spec, that spec
			// is checked below as a bare one would be.
			if (spec == null)
			{
				bitSize = gen.getBitSize();
				return;
			}
		}
		if ((spec instanceof RSAKeyGenParameterSpec) == false) throw new InvalidAlgorithmParameterException("Unsupported parameter spec");
		RSAKeyGenParameterSpec rsa = (RSAKeyGenParameterSpec)spec;
		// For example, RSAKeyGenParameterSpec(3072, F4) passes and sets bitSize to 3072, while the
		// same size with F0 is refused.
		if (RSAKeyGenParameterSpec.F4.equals(rsa.getPublicExponent()) == false) throw new InvalidAlgorithmParameterException("Only the public exponent 65537 is supported");
		bitSize = rsa.getKeysize();
	}

	@Override
	public KeyPair generateKeyPair()
	{
		return (generate(params, bitSize));
	}

	/**
	 * Generates in the partition; a subclass generates elsewhere.
	 */
	protected KeyPair generate(KeyParameters params, int bitSize)
	{
		UBRSAPrivateKey key = new UBRSAPrivateKey(partition);
		try
		{
			key.generate(params, bitSize, null);
		}
		catch (IOException | InvalidKeySpecException e)
		{
			// generateKeyPair declares no checked exceptions, so a partition failure surfaces as
			// ProviderException.
			throw new ProviderException(e);
		}
		// The public half is the key's pub field as filled by generate; the private half is the
		// UBRSAPrivateKey itself.
		return (new KeyPair(key.pub, key));
	}
}
