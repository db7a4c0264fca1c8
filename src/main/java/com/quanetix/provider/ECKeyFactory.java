/*
 * Bridges the platform EC KeyFactory and the partition. Private key specs become UBECPrivateKey
 * objects bound to this factory's partition, through RSAKeyFactory.importPrivate. Public keys, key
 * specs and key translation go to the platform's EC KeyFactory, through the shared helpers in
 * RSAKeyFactory.
 */
package com.quanetix.provider;

import com.quanetix.common.crypto.SystemProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Imports EC private keys (ECPrivateKeySpec or PKCS#8, bare or in a KeyFactorySpec with their
 * policy) into the partition. Public keys are the platform's.
 */
public class ECKeyFactory extends KeyFactorySpi
{
	private final Partition partition;

	public ECKeyFactory(Partition partition)
	{
		this.partition = partition;
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException
	{
		return (SystemProvider.KeyFactory.getInstance("EC").generatePublic(spec));
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException
	{
		// Each call makes a fresh key object bound to the partition and hands it to importPrivate
		// together with the spec.
		return (RSAKeyFactory.importPrivate(new UBECPrivateKey(partition), spec));
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> specClass) throws InvalidKeySpecException
	{
		return (RSAKeyFactory.getKeySpec(SystemProvider.KeyFactory.getInstance("EC"), key, specClass));
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		return (RSAKeyFactory.translateKey(SystemProvider.KeyFactory.getInstance("EC"), key));
	}
}
