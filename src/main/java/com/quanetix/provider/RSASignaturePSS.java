/*
 * Adds RSASSA-PSS to RSASignature. engineSetParameter validates a PSSParameterSpec, maps its
 * digest and its MGF1 digest to KMIP codes through RSACipher.kmipHashAlg, and keeps all three.
 * sign then calls signPss on the key with these codes and the salt length. Verification receives
 * the same spec through initVerifier, or directly when a verifier already exists. The spec
 * survives later inits, so one setParameter serves both modes.
 */
package com.quanetix.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * RSASSA-PSS with the hash, MGF1 hash and salt length of its PSSParameterSpec, which must be set
 * before signing as on the platform.
 */
public class RSASignaturePSS extends RSASignature
{
	protected PSSParameterSpec spec = null;
	/**
	 * Kept apart from the superclass's private hash code, which is 0 here and is never sent
	 * because sign is overridden.
	 */
	private int kmipHashAlg;
	private int kmipMgfAlg;

	public RSASignaturePSS()
	{
		this(UBRSAPrivateKey.class);
	}

	protected RSASignaturePSS(Class<? extends PrivateKey> keyClass)
	{
		// The superclass codes go unused in signing; the platform name is what verification uses.
		super(4, 10, 0, "RSASSA-PSS", keyClass);
	}

	@Override
	void initVerifier(Signature verifier) throws InvalidKeyException
	{
		// With no spec yet, the verifier stays unconfigured until engineSetParameter sets it
		// directly.
		if (spec == null) return;
		try
		{
			verifier.setParameter(spec);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			// Wrapped because engineInitVerify declares only InvalidKeyException.
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		if ((params instanceof PSSParameterSpec) == false) throw new InvalidAlgorithmParameterException("PSSParameterSpec expected");
		PSSParameterSpec pss = (PSSParameterSpec)params;
		if (pss.getMGFAlgorithm().equalsIgnoreCase("MGF1") == false || (pss.getMGFParameters() instanceof MGF1ParameterSpec) == false) throw new InvalidAlgorithmParameterException("Only MGF1 is supported");
		if (pss.getTrailerField() != PSSParameterSpec.TRAILER_FIELD_BC) throw new InvalidAlgorithmParameterException("Unsupported trailer field");
		// Both digests are mapped before any field changes, so a rejected spec leaves the earlier
		// one in force.
		int hash = RSACipher.kmipHashAlg(pss.getDigestAlgorithm());
		int mgf = RSACipher.kmipHashAlg(((MGF1ParameterSpec)pss.getMGFParameters()).getDigestAlgorithm());
		// In verify mode the live verifier also gets the spec. If it refuses, the fields below
		// stay unchanged.
		if (verifier != null) verifier.setParameter(pss);
		spec = pss;
		kmipHashAlg = hash;
		kmipMgfAlg = mgf;
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (spec == null) return (null);
		try
		{
			AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
			params.init(spec);
			return (params);
		}
		catch (Exception e)
		{
			throw new ProviderException(e);
		}
	}

	@Override
	protected byte[] sign(byte[] in) throws IOException
	{
		// The salt length comes straight from the spec, and the data is the whole buffered
		// message.
		return (((UBRSAPrivateKey)signer).signPss(in, kmipHashAlg, kmipMgfAlg, spec.getSaltLength()));
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		// Checked before the superclass drains the buffer, so the data is kept when this error is
		// thrown.
		if (spec == null) throw new SignatureException("Parameters required for RSASSA-PSS signatures");
		return (super.engineSign());
	}
}
