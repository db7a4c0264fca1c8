/*
 * Signs in the partition and verifies on the platform. engineInitSign and engineInitVerify choose
 * the mode by setting one of signer and verifier and clearing the other. The update methods then
 * either feed the platform verifier directly or buffer the bytes in data. engineSign drains the
 * buffer and passes it to sign, which subclasses override. The nested classes only choose the hash
 * code and the platform algorithm name.
 */
package com.quanetix.provider;

import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.request.SignRequest;
import com.quanetix.provider.kmip.response.SignResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * A signature made in the partition with its private key and verified with a public key on the
 * platform's provider. The data is sent whole at sign, and hashed there with the hashing
 * algorithm (none for the NONE forms, whose bytes are signed as they are). The nested classes are
 * RSA PKCS#1 v1.5; RSASignaturePSS and ECDSASignature extend this class.
 */
public abstract class RSASignature extends SignatureSpi
{
	/**
	 * The KMIP codes put into each SignRequest; platformAlg is used only to create the verifier.
	 */
	private final int kmipCryptoAlg;
	private final int kmipPadding;
	private final int kmipHashAlg;
	private final String platformAlg;
	/**
	 * The private key class engineInitSign accepts; subclasses pass their own.
	 */
	private final Class<? extends PrivateKey> keyClass;

	/**
	 * Non-null only after engineInitVerify, and the update methods route on it.
	 */
	Signature verifier = null;
	protected PrivateKey signer = null;
	/**
	 * Holds every byte given since the last init or sign, because the whole message goes to the
	 * partition in one request.
	 */
	protected final ByteArrayOutputStream data = new ByteArrayOutputStream();

	protected RSASignature(int kmipCryptoAlg, int kmipPadding, int kmipHashAlg, String platformAlg, Class<? extends PrivateKey> keyClass)
	{
		this.kmipCryptoAlg = kmipCryptoAlg;
		this.kmipPadding = kmipPadding;
		this.kmipHashAlg = kmipHashAlg;
		this.platformAlg = platformAlg;
		this.keyClass = keyClass;
	}

	RSASignature(int kmipHashAlg, String platformAlg)
	{
		// Fixes the algorithm and padding codes shared by the PKCS#1 v1.5 classes, and accepts
		// only UBRSAPrivateKey.
		this(4, 8, kmipHashAlg, platformAlg, UBRSAPrivateKey.class);
	}

	/**
	 * Lets a subclass give the platform's verifier its parameters.
	 */
	void initVerifier(Signature verifier) throws InvalidKeyException
	{
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		// A new platform Signature is made each time, so an earlier verifier's state is dropped.
		Signature platform = SystemProvider.Signature.getInstance(platformAlg);
		platform.initVerify(publicKey);
		// Called after initVerify, so the subclass hook sees an initialised verifier;
		// RSASignaturePSS uses it to pass its PSS spec.
		initVerifier(platform);
		// Assigned only after both steps succeed, so a failed init leaves the previous mode in
		// place.
		verifier = platform;
		signer = null;
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		// Checked by class, so a private key of another provider or another key type is refused
		// rather than sent.
		if (keyClass.isInstance(privateKey) == false) throw new InvalidKeyException("Unsupported key");
		signer = privateKey;
		verifier = null;
		// Drops bytes buffered for an earlier signature that was never finished.
		data.reset();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException
	{
		// With no verifier the byte is buffered, even before any init.
		if (verifier != null) verifier.update(b);
		else data.write(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		if (verifier != null) verifier.update(b, off, len);
		else data.write(b, off, len);
	}

	/**
	 * Sends the data to the partition's key; a subclass signs with a key held elsewhere.
	 */
	protected byte[] sign(byte[] in) throws IOException
	{
		// The cast holds because engineInitSign accepted only keyClass, which the nested classes
		// set to UBRSAPrivateKey.
		UBPrivateKey signer = (UBPrivateKey)this.signer;
		SignRequest req = new SignRequest();
		req.uid = UBObject.uidToStr(signer.uid);
		req.params = new CryptoParams();
		req.params.cryptoAlg = kmipCryptoAlg;
		req.params.padding = kmipPadding;
		req.params.hashingAlg = kmipHashAlg;
		req.data = in;
		// The response carries the signature bytes; a transmit failure arrives as IOException.
		return (((SignResponse)signer.partition.transmit(req)).data);
	}

	@Override
	protected byte[] engineSign() throws SignatureException
	{
		byte[] in = data.toByteArray();
		// Reset before signing, so the next signature starts empty whether or not this one fails.
		data.reset();
		try
		{
			return (sign(in));
		}
		catch (IOException e)
		{
			throw new SignatureException(e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		return (verifier.verify(sigBytes));
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value)
	{
		// Every string-named parameter is refused, for get as well as set.
		throw new InvalidParameterException("Unsupported parameter " + param);
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param)
	{
		throw new InvalidParameterException("Unsupported parameter " + param);
	}

	public static final class NONEwithRSA extends RSASignature
	{
		public NONEwithRSA()
		{
			// Code 0 serves the NONE form, whose bytes are signed as given.
			super(0, "NONEwithRSA");
		}
	}

	public static final class SHA1withRSA extends RSASignature
	{
		public SHA1withRSA()
		{
			super(4, "SHA1withRSA");
		}
	}

	public static final class SHA256withRSA extends RSASignature
	{
		public SHA256withRSA()
		{
			super(6, "SHA256withRSA");
		}
	}

	public static final class SHA384withRSA extends RSASignature
	{
		public SHA384withRSA()
		{
			super(7, "SHA384withRSA");
		}
	}

	public static final class SHA512withRSA extends RSASignature
	{
		public SHA512withRSA()
		{
			super(8, "SHA512withRSA");
		}
	}
}
