/*
 * Generates AES and HMAC keys inside the partition. The init methods validate a size through
 * setBitSize and record it with an optional policy. engineGenerateKey passes those fields to
 * generate, which creates a UBSecretKey with the algorithm code and has the partition make its
 * material. With no init, the nested classes give 128-bit AES or 256-bit HMAC keys.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyGenSpec;
import com.evderex.provider.KeyParameters;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Generates AES and HMAC keys in the partition, of a size or of a KeyGenSpec that also carries
 * the key's policy.
 */
public abstract class SecretKeyGenerator extends KeyGeneratorSpi
{
	private final Partition partition;
	private final int kmipAlg;
	/**
	 * Starts at the subclass default and changes only through setBitSize.
	 */
	private int bitSize;
	private KeyParameters params = null;

	protected SecretKeyGenerator(Partition partition, int kmipAlg, int bitSize)
	{
		this.partition = partition;
		this.kmipAlg = kmipAlg;
		this.bitSize = bitSize;
	}

	/**
	 * AES takes 128, 192 or 256 bits; HMAC any whole number of bytes.
	 */
	private void setBitSize(int bitSize)
	{
		// Code 3 is the one the AES subclass passes. Every other code takes whole bytes: for
		// example, 264 passes for HMAC while 260 fails, and 0 or a negative size is refused.
		boolean valid = (kmipAlg == 3) ? (bitSize == 128 || bitSize == 192 || bitSize == 256) : (bitSize > 0 && (bitSize % 8) == 0);
		if (valid == false) throw new InvalidParameterException("Invalid key size: " + bitSize);
		// Set only after the check, so a bad size leaves the previous one.
		this.bitSize = bitSize;
	}

	@Override
	protected void engineInit(SecureRandom random)
	{
		// Keeps the current size but drops any policy.
		params = null;
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		setBitSize(keysize);
		params = null;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// Only a KeyGenSpec with no inner spec is taken, since the size must come from the
		// KeyGenSpec itself.
		if ((spec instanceof KeyGenSpec) == false || ((KeyGenSpec)spec).getOriginal() != null) throw new InvalidAlgorithmParameterException("Unsupported parameter spec");
		try
		{
			setBitSize(((KeyGenSpec)spec).getBitSize());
		}
		catch (InvalidParameterException e)
		{
			// Turned into the checked exception this init form declares.
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
		// The policy is set only after the size passes, so a rejected spec changes neither field.
		params = ((KeyGenSpec)spec).getKeyParams();
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		return (generate(params, bitSize));
	}

	/**
	 * Generates in the partition; a subclass generates elsewhere.
	 */
	protected SecretKey generate(KeyParameters params, int bitSize)
	{
		UBSecretKey key = new UBSecretKey(partition, kmipAlg);
		try
		{
			key.generate(params, bitSize);
		}
		catch (IOException e)
		{
			// engineGenerateKey declares no checked exceptions, so a partition failure becomes
			// ProviderException.
			throw new ProviderException(e);
		}
		return (key);
	}

	public static final class AES extends SecretKeyGenerator
	{
		public AES(Partition partition)
		{
			super(partition, 3, 128);
		}
	}

	public static final class Hmac extends SecretKeyGenerator
	{
		public Hmac(Partition partition)
		{
			super(partition, 9, 256);
		}
	}
}
