/*
 * Turns RSA key specs into keys. Private specs become keys registered in the partition through
 * importPrivate, while public specs and key-spec queries go to the platform's RSA KeyFactory. The
 * static helpers are package-private and take the empty key or the platform factory as arguments.
 * The engine methods bind them to UBRSAPrivateKey and to RSA.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyFactorySpec;
import com.evderex.provider.KeyParameters;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.kmip.object.ManagedObject;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Imports RSA private keys (CRT or PKCS#8 specs, bare or in a KeyFactorySpec with their policy)
 * into the partition. Public keys are the platform's.
 */
public class RSAKeyFactory extends KeyFactorySpi
{
	private final Partition partition;

	public RSAKeyFactory(Partition partition)
	{
		this.partition = partition;
	}

	/**
	 * Registers the spec's key material as key, the empty private key of the right class.
	 */
	static PrivateKey importPrivate(UBPrivateKey key, KeySpec spec) throws InvalidKeySpecException
	{
		// Stays null for a bare spec, so the key is registered without a policy.
		KeyParameters params = null;
		if (spec instanceof KeyFactorySpec)
		{
			params = ((KeyFactorySpec)spec).getKeyParams();
			// The wrapped spec replaces the wrapper, so prepareManagedObject sees the plain CRT or
			// PKCS#8 spec.
			spec = ((KeyFactorySpec)spec).getOriginal();
		}
		ManagedObject mo = key.prepareManagedObject(spec);
		// A null managed object means the key could not build one from this kind of spec.
		if (mo == null) throw new InvalidKeySpecException("Unsupported key spec");
		try
		{
			// Registration talks to the partition, and its IOException is rewrapped as the
			// exception engineGeneratePrivate declares.
			key.register(params, mo, null);
		}
		catch (IOException e)
		{
			throw new InvalidKeySpecException(e);
		}
		// The object passed in is returned, now registered with the spec's material.
		return (key);
	}

	/**
	 * A key of this provider is returned as it is; private key material can't be read back.
	 */
	static <T extends KeySpec> T getKeySpec(KeyFactory platform, Key key, Class<T> specClass) throws InvalidKeySpecException
	{
		// Only this provider's private keys are refused; anything else, a public key for example,
		// is read back by the platform factory.
		if (key instanceof UBPrivateKey) throw new InvalidKeySpecException("Key material can't be exported");
		return (platform.getKeySpec(key, specClass));
	}

	static Key translateKey(KeyFactory platform, Key key) throws InvalidKeyException
	{
		// A key of this provider comes back unchanged. A private key of another provider is
		// refused rather than imported.
		if (key instanceof UBPrivateKey) return (key);
		if (key instanceof PublicKey) return (platform.translateKey(key));
		throw new InvalidKeyException("Unsupported key");
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException
	{
		// Public keys are built on the platform's provider, never in the partition.
		return (SystemProvider.KeyFactory.getInstance("RSA").generatePublic(spec));
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException
	{
		// Each call makes a fresh key bound to this factory's partition.
		return (importPrivate(new UBRSAPrivateKey(partition), spec));
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> specClass) throws InvalidKeySpecException
	{
		return (getKeySpec(SystemProvider.KeyFactory.getInstance("RSA"), key, specClass));
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		return (translateKey(SystemProvider.KeyFactory.getInstance("RSA"), key));
	}
}
