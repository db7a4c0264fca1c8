/*
 * Imports raw secret key bytes into the partition. engineGenerateSecret unwraps an optional
 * KeyFactorySpec to get the policy, rebuilds the SecretKeySpec under the factory's algorithm name,
 * and passes both to importKey. Keys translate only if they are already partition keys, and they
 * are never exported. The nested classes fix the algorithm name.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyFactorySpec;
import com.evderex.provider.KeyParameters;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Imports AES and HMAC key bytes (a SecretKeySpec, bare or in a KeyFactorySpec with the key's
 * policy) into the partition; the key takes the factory's algorithm.
 */
public abstract class SecretKeyFactory extends SecretKeyFactorySpi
{
	private final Partition partition;
	private final String alg;

	protected SecretKeyFactory(Partition partition, String alg)
	{
		this.partition = partition;
		this.alg = alg;
	}

	@Override
	protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException
	{
		// Null when no KeyFactorySpec is given, so the key is imported without a policy.
		KeyParameters params = null;
		if (spec instanceof KeyFactorySpec)
		{
			params = ((KeyFactorySpec)spec).getKeyParams();
			spec = ((KeyFactorySpec)spec).getOriginal();
		}
		if ((spec instanceof SecretKeySpec) == false) throw new InvalidKeySpecException("Unsupported key spec");
		// The spec is rebuilt so the key takes this factory's name whatever the caller's spec
		// named. For example, a spec labelled Blowfish given to the AES factory is passed on as
		// AES.
		return (importKey(params, new SecretKeySpec(((SecretKeySpec)spec).getEncoded(), alg)));
	}

	/**
	 * Imports into the partition; a subclass imports elsewhere.
	 */
	protected SecretKey importKey(KeyParameters params, SecretKeySpec spec) throws InvalidKeySpecException
	{
		try
		{
			return (UBSecretKey.newSecretKey(params, partition, null, spec));
		}
		catch (IOException e)
		{
			// A partition failure becomes the key-spec exception the factory methods declare.
			throw new InvalidKeySpecException(e);
		}
	}

	/**
	 * Key bytes never leave the partition.
	 */
	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> specClass) throws InvalidKeySpecException
	{
		throw new InvalidKeySpecException("Key material can't be exported");
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
	{
		// A key of another provider is refused rather than imported.
		if (key instanceof UBSecretKey) return (key);
		throw new InvalidKeyException("Unsupported key");
	}

	public static final class AES extends SecretKeyFactory
	{
		public AES(Partition partition)
		{
			super(partition, "AES");
		}
	}

	public static final class Hmac extends SecretKeyFactory
	{
		public Hmac(Partition partition)
		{
			super(partition, "HMAC");
		}
	}
}
