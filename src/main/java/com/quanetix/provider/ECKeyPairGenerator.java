/*
 * Chooses a curve and an optional key policy through the two initialize methods, then creates each
 * pair in the partition through generate. Before any initialize the curve is P-256 and there is no
 * policy. initialize(int) drops any policy. initialize(AlgorithmParameterSpec) unwraps a
 * KeyGenSpec into its policy and either its original spec or its bit size. It resolves a curve
 * name to parameters through the platform and accepts only parameters that EC.getCurve recognizes.
 */
package com.quanetix.provider;

import com.evderex.provider.KeyGenSpec;
import com.evderex.provider.KeyParameters;
import com.quanetix.common.crypto.EC;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;

/**
 * Generates EC key pairs in the partition on P-256, P-384 or P-521, chosen by size, by curve
 * name or parameters, or by a KeyGenSpec that also carries the key's policy.
 */
public class ECKeyPairGenerator extends KeyPairGeneratorSpi
{
	private final Partition partition;
	private EC.Curve curve = EC.P256;
	/**
	 * Policy from the last KeyGenSpec, passed on to key generation; null generates without one.
	 */
	private KeyParameters params = null;

	public ECKeyPairGenerator(Partition partition)
	{
		this.partition = partition;
	}

	private static EC.Curve curveBySize(int bitSize)
	{
		EC.Curve curve = EC.getCurveBySize(bitSize);
		if (curve == null) throw new InvalidParameterException("Curve not supported: " + bitSize);
		return (curve);
	}

	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		curve = curveBySize(keysize);
		params = null;
	}

	/**
	 * A curve name is resolved by the platform, so the names it knows ("secp384r1", "NIST P-384",
	 * "1.3.132.0.34", ...) work; "P-384" is not one of them.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// Cleared first, so a plain spec never inherits the policy of an earlier KeyGenSpec.
		params = null;
		if (spec instanceof KeyGenSpec)
		{
			KeyGenSpec gen = (KeyGenSpec)spec;
			params = gen.getKeyParams();
			spec = gen.getOriginal();
			// A KeyGenSpec without an original spec picks the curve by its bit size, and a size
			// error is rethrown as the checked exception this method declares.
			if (spec == null)
			{
				try
				{
					curve = curveBySize(gen.getBitSize());
				}
				catch (InvalidParameterException e)
				{
					throw new InvalidAlgorithmParameterException(e.getMessage());
				}
				return;
			}
		}
		if (spec instanceof ECGenParameterSpec)
		{
			try
			{
				AlgorithmParameters algParams = AlgorithmParameters.getInstance("EC");
				algParams.init(spec);
				// The platform turns the name into full parameters, which EC.getCurve below
				// matches against the supported curves; a name the platform doesn't know fails
				// here instead.
				spec = algParams.getParameterSpec(ECParameterSpec.class);
			}
			catch (Exception e)
			{
				throw new InvalidAlgorithmParameterException("Curve not supported: " + ((ECGenParameterSpec)spec).getName(), e);
			}
		}
		if ((spec instanceof ECParameterSpec) == false) throw new InvalidAlgorithmParameterException("Unsupported parameter spec");
		EC.Curve found = EC.getCurve((ECParameterSpec)spec);
		if (found == null) throw new InvalidAlgorithmParameterException("Curve not supported");
		curve = found;
	}

	@Override
	public KeyPair generateKeyPair()
	{
		return (generate(params, curve));
	}

	/**
	 * Generates in the partition; a subclass generates elsewhere.
	 */
	protected KeyPair generate(KeyParameters params, EC.Curve curve)
	{
		UBECPrivateKey key = new UBECPrivateKey(partition);
		try
		{
			// Library errors become a ProviderException, because generateKeyPair declares no
			// checked exceptions; the pair's public half is read from key.pub after this call.
			key.generate(params, curve.bits, curve);
		}
		catch (IOException | InvalidKeySpecException e)
		{
			throw new ProviderException(e);
		}
		return (new KeyPair(key.pub, key));
	}
}
