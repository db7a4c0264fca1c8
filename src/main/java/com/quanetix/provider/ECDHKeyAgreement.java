/*
 * Implements single-phase ECDH for the platform's KeyAgreement API. engineInit accepts only a key
 * of the class given at construction and clears any earlier secret. engineDoPhase must be the last
 * phase; it passes the peer public key to agree and keeps the result. Each engineGenerateSecret
 * variant hands that secret out once and then clears it, so a new secret needs another doPhase.
 */
package com.quanetix.provider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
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
public class ECDHKeyAgreement extends KeyAgreementSpi
{
	/**
	 * The private key type engineInit accepts; a subclass pairs its own key type with its own
	 * agree.
	 */
	private final Class<? extends PrivateKey> keyClass;
	private PrivateKey key = null;
	private byte[] secret = null;

	public ECDHKeyAgreement()
	{
		this(UBECPrivateKey.class);
	}

	protected ECDHKeyAgreement(Class<? extends PrivateKey> keyClass)
	{
		this.keyClass = keyClass;
	}

	/**
	 * The shared secret of the partition's key; a subclass agrees with a key held elsewhere.
	 */
	protected byte[] agree(PrivateKey key, ECPublicKey peer) throws IOException
	{
		// Only the peer's public point goes to the key, not its curve parameters.
		return (((UBECPrivateKey)key).ecdh(peer.getW()));
	}

	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
	{
		if (keyClass.isInstance(key) == false) throw new InvalidKeyException("Unsupported key");
		this.key = (PrivateKey)key;
		// Drops the secret of an earlier agreement so it can't be read after re-initialization.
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
			secret = agree(this.key, (ECPublicKey)key);
		}
		catch (IOException e)
		{
			// A failure of the key operation reaches the caller as an InvalidKeyException that
			// keeps the cause.
			throw new InvalidKeyException(e);
		}
		// There is no intermediate key to return, since there is only one phase.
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
		// The length is checked before the secret is consumed, so after a ShortBufferException the
		// same secret can still be fetched into a larger buffer. With no secret, the call below
		// throws IllegalStateException instead.
		if (secret != null && sharedSecret.length - offset < secret.length) throw new ShortBufferException("Output buffer too short");
		byte[] out = engineGenerateSecret();
		System.arraycopy(out, 0, sharedSecret, offset, out.length);
		return (out.length);
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException
	{
		// The algorithm name only labels the SecretKeySpec; its bytes are the agreed secret as it
		// is.
		return (new SecretKeySpec(engineGenerateSecret(), algorithm));
	}
}
