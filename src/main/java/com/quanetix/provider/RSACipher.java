/*
 * Serves RSA through the JCE cipher interface, taking one of two paths chosen at init by the key.
 * A public key gets a platform RSA cipher built with the same padding name, and every later call
 * is passed to it. A private key of keyClass may only decrypt or unwrap: input is buffered until
 * doFinal and then sent to the key's partition through decrypt, and unwrap registers the wrapped
 * key there. engineSetPadding must run before init, since init reads the padding name and hash,
 * and each init resets the per-key state.
 */
package com.quanetix.provider;

import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.attribute.MessageExt;
import com.quanetix.provider.kmip.request.RegisterRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA with PKCS#1 v1.5, no padding or OAEP. Decrypt and unwrap run in the partition with its
 * private key; encrypt and wrap with a public key run on the platform's provider.
 */
public class RSACipher extends CipherSpi
{
	/**
	 * The private key class that init accepts: UBRSAPrivateKey unless a subclass passes another.
	 */
	private final Class<? extends PrivateKey> keyClass;
	/**
	 * Padding name as given, passed unchanged to the platform cipher for public keys.
	 */
	private String padding = "PKCS1Padding";
	/**
	 * KMIP padding sent to the partition: 8 by default, 1 for none, 2 for OAEP.
	 */
	private int kmipPadding = 8;
	// OAEP: hash, MGF1 hash and label; the padding name sets the hash, the MGF1 hash is SHA-1
	// unless an OAEPParameterSpec says otherwise, as on the platform.
	private int paddingHashAlg = 4;
	/**
	 * The OAEP values actually used. Init resets them to paddingHashAlg, SHA-1 and no label, and
	 * then an OAEP spec may override them.
	 */
	private int kmipHashAlg = 4;
	private int kmipMgfAlg = 4;
	private byte[] label = null;

	/**
	 * Non-null exactly when init received a public key, and every operation checks it first.
	 */
	private Cipher platform = null;
	/**
	 * Set only by a successful private-key init.
	 */
	private PrivateKey key = null;
	/**
	 * Private-key input gathered across update calls, because the whole block is decrypted at
	 * once.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public RSACipher()
	{
		this(UBRSAPrivateKey.class);
	}

	protected RSACipher(Class<? extends PrivateKey> keyClass)
	{
		this.keyClass = keyClass;
	}

	/**
	 * Decrypts in the partition; a subclass decrypts with a key held elsewhere. kmipPadding: 8
	 * PKCS#1 v1.5, 1 none, 2 OAEP with the parameters oaep.
	 */
	protected byte[] decrypt(PrivateKey key, byte[] in, int kmipPadding, OAEPParameterSpec oaep) throws IOException
	{
		// The default hands the OAEP hash, MGF1 hash and label fields to the key. oaep carries the
		// same values as a spec built from those fields, for subclasses that need one.
		return (((UBRSAPrivateKey)key).decrypt(in, kmipPadding, kmipHashAlg, kmipMgfAlg, label));
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// Nothing is stored, since ECB and NONE both mean the single-block RSA operation.
		if (mode.equalsIgnoreCase("ECB") == false && mode.equalsIgnoreCase("NONE") == false) throw new NoSuchAlgorithmException("Unsupported mode " + mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		String name = padding.toUpperCase();
		// The name is compared in upper case. For example, OAEPWithSHA-256AndMGF1Padding sets
		// paddingHashAlg 6 and then, because it starts with OAEP, kmipPadding 2. PKCS1Padding
		// leaves paddingHashAlg as it was; outside OAEP it goes unused.
		if (name.equals("PKCS1PADDING")) kmipPadding = 8;
		else if (name.equals("NOPADDING")) kmipPadding = 1;
		else if (name.equals("OAEPPADDING") || name.equals("OAEPWITHSHA1ANDMGF1PADDING") || name.equals("OAEPWITHSHA-1ANDMGF1PADDING")) paddingHashAlg = 4;
		else if (name.equals("OAEPWITHSHA-256ANDMGF1PADDING")) paddingHashAlg = 6;
		else if (name.equals("OAEPWITHSHA-384ANDMGF1PADDING")) paddingHashAlg = 7;
		else if (name.equals("OAEPWITHSHA-512ANDMGF1PADDING")) paddingHashAlg = 8;
		else throw new NoSuchPaddingException("Unsupported padding " + padding);
		if (name.startsWith("OAEP")) kmipPadding = 2;
		// The caller's spelling is kept for the platform transformation name.
		this.padding = padding;
	}

	@Override
	protected int engineGetBlockSize()
	{
		// 0 marks a cipher that does not work in blocks.
		return (0);
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		if (platform != null) return (platform.getOutputSize(inputLen));
		// The private-key answer is the modulus length in bytes, rounded up: 2048 bits give
		// (2048+7)/8 = 256, and 2047 bits also give 256.
		return (((RSAKey)key).getModulus().bitLength() + 7) / 8;
	}

	@Override
	protected byte[] engineGetIV()
	{
		return (null);
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (platform != null) return (platform.getParameters());
		// Only OAEP has parameters to report, built from the current hash, MGF1 hash and label.
		if (kmipPadding != 2) return (null);
		try
		{
			AlgorithmParameters params = AlgorithmParameters.getInstance("OAEP");
			params.init(oaepSpec());
			return (params);
		}
		catch (NoSuchAlgorithmException | InvalidParameterSpecException e)
		{
			throw new ProviderException(e);
		}
	}

	private OAEPParameterSpec oaepSpec()
	{
		// No label means the empty default label.
		PSource source = (label == null) ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label);
		return (new OAEPParameterSpec(hashName(kmipHashAlg), "MGF1", new MGF1ParameterSpec(hashName(kmipMgfAlg)), source));
	}

	private static String hashName(int kmipHashAlg)
	{
		switch (kmipHashAlg)
		{
		case 6: return ("SHA-256");
		case 7: return ("SHA-384");
		case 8: return ("SHA-512");
		}
		// Any value other than 6, 7 or 8 is named SHA-1, matching the default of 4 used elsewhere.
		return ("SHA-1");
	}

	static int kmipHashAlg(String name) throws InvalidAlgorithmParameterException
	{
		// Accepts both the dashed and undashed spellings in any case; other hashes are refused.
		switch (name.toUpperCase())
		{
		case "SHA-1": case "SHA1": return (4);
		case "SHA-256": case "SHA256": return (6);
		case "SHA-384": case "SHA384": return (7);
		case "SHA-512": case "SHA512": return (8);
		}
		throw new InvalidAlgorithmParameterException("Unsupported hash " + name);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try
		{
			// This overload may only throw InvalidKeyException, so a parameter error is wrapped as
			// one.
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec spec = null;
		try
		{
			// Only an OAEP spec is taken from the parameters, and parameters of another kind fail
			// as InvalidAlgorithmParameterException.
			if (params != null) spec = params.getParameterSpec(OAEPParameterSpec.class);
		}
		catch (InvalidParameterSpecException e)
		{
			throw new InvalidAlgorithmParameterException(e);
		}
		engineInit(opmode, key, spec, random);
	}

	/**
	 * A public key goes to the platform's cipher; the partition's private key decrypts and
	 * unwraps.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Everything from the previous init is cleared first, so buffered input, a platform cipher
		// or OAEP values never carry over to the new key.
		this.platform = null;
		this.key = null;
		data.reset();
		kmipHashAlg = paddingHashAlg;
		kmipMgfAlg = 4;
		label = null;
		if (key instanceof PublicKey)
		{
			// The platform cipher gets the same padding and spec, so encryption, wrapping and
			// their parameter checks are the platform's.
			Cipher cipher = SystemProvider.Cipher.getInstance("RSA/ECB/" + padding);
			cipher.init(opmode, key, spec, random);
			platform = cipher;
			return;
		}
		// Checked only after the public-key branch, so any platform public key is accepted, but a
		// private key must be of keyClass.
		if (keyClass.isInstance(key) == false) throw new InvalidKeyException("Unsupported key");
		if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) throw new InvalidKeyException("A private key only decrypts and unwraps");
		if (spec != null)
		{
			// A spec is allowed only with OAEP padding, and only with MGF1. For example, SHA-256
			// with MGF1 over SHA-1 and the default source sets kmipHashAlg 6, kmipMgfAlg 4 and an
			// empty label.
			if (kmipPadding != 2 || (spec instanceof OAEPParameterSpec) == false) throw new InvalidAlgorithmParameterException("Unsupported parameter spec");
			OAEPParameterSpec oaep = (OAEPParameterSpec)spec;
			if (oaep.getMGFAlgorithm().equalsIgnoreCase("MGF1") == false || (oaep.getMGFParameters() instanceof MGF1ParameterSpec) == false) throw new InvalidAlgorithmParameterException("Only MGF1 is supported");
			kmipHashAlg = kmipHashAlg(oaep.getDigestAlgorithm());
			kmipMgfAlg = kmipHashAlg(((MGF1ParameterSpec)oaep.getMGFParameters()).getDigestAlgorithm());
			label = ((PSource.PSpecified)oaep.getPSource()).getValue();
		}
		this.key = (PrivateKey)key;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		// The private-key path outputs nothing on update; all input waits in data until doFinal.
		if (platform != null) return (platform.update(input, inputOffset, inputLen));
		data.write(input, inputOffset, inputLen);
		return (new byte[0]);
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
	{
		if (platform != null) return (platform.update(input, inputOffset, inputLen, output, outputOffset));
		data.write(input, inputOffset, inputLen);
		return (0);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		if (platform != null) return (platform.doFinal(input, inputOffset, inputLen));
		if (input != null) data.write(input, inputOffset, inputLen);
		// The buffer is emptied before the partition call, so a failed decryption leaves no input
		// behind for the next one.
		byte[] in = data.toByteArray();
		data.reset();
		try
		{
			return (decrypt(key, in, kmipPadding, (kmipPadding == 2) ? oaepSpec() : null));
		}
		catch (IOException e)
		{
			// A cryptographic failure reported by the partition surfaces as BadPaddingException,
			// and any other failure as a ProviderException.
			if (SecretKeyCipher.reason(e) == KMIP.ResultReason.CryptographicFailure) throw (BadPaddingException)new BadPaddingException(e.getMessage()).initCause(e);
			throw new ProviderException(e);
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		if (platform != null) return (platform.doFinal(input, inputOffset, inputLen, output, outputOffset));
		// The room is checked against the modulus length, not the actual plaintext, so a 2048-bit
		// key needs 256 free bytes even for a short result.
		if (output.length - outputOffset < engineGetOutputSize(inputLen)) throw new ShortBufferException("Output buffer too short");
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return (out.length);
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		// Wrapping needs the public-key path, so it is refused after a private-key init.
		if (platform == null) throw new InvalidKeyException("Wrapping takes a public key");
		return (platform.wrap(key));
	}

	/**
	 * The wrapped secret key is registered in the private key's partition, which decrypts it
	 * there: AES, or HMAC for the Hmac names.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
	{
		if (platform != null) return (platform.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType));
		if (wrappedKeyType != Cipher.SECRET_KEY) throw new InvalidKeyException("Only secret keys can be unwrapped");
		int kmipAlg;
		// Any name starting with HMAC, such as HmacSHA512, takes kmipAlg 9 whatever its hash.
		if (wrappedKeyAlgorithm.equalsIgnoreCase("AES")) kmipAlg = 3;
		else if (wrappedKeyAlgorithm.toUpperCase().startsWith("HMAC")) kmipAlg = 9;
		else throw new NoSuchAlgorithmException("Unsupported key algorithm " + wrappedKeyAlgorithm);

		// The RSA decryption parameters travel with the registration. The padding always goes; for
		// OAEP, the hash goes in params, and the MGF1 hash and a non-empty label go in ext as the
		// first ext.auth entry. These are the fields EngineCrypto.rsaDecrypt reads.
		CryptoParams params = new CryptoParams();
		params.cryptoAlg = 4;
		params.padding = kmipPadding;
		RegisterRequest req = new RegisterRequest();
		if (kmipPadding == 2)
		{
			params.hashingAlg = kmipHashAlg;
			req.ext = new MessageExt();
			req.ext.mgf = kmipMgfAlg;
			if (label != null && label.length != 0) req.ext.auth.add(label);
		}
		UBRSAPrivateKey key = (UBRSAPrivateKey)this.key;
		// The new secret key lives in the same partition as the RSA private key, which is named by
		// its uid.
		UBSecretKey secret = new UBSecretKey(key.partition, kmipAlg);
		try
		{
			secret.unwrap(null, req, key.uid, params, wrappedKey);
		}
		catch (IOException e)
		{
			// Partition errors reach the caller as InvalidKeyException, with the IOException as
			// cause.
			throw new InvalidKeyException(e);
		}
		return (secret);
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// Partition keys report their stored bit size, and other RSA keys their modulus length.
		if (key instanceof UBRSAPrivateKey) return (((UBRSAPrivateKey)key).getBitSize());
		if (key instanceof RSAKey) return (((RSAKey)key).getModulus().bitLength());
		throw new InvalidKeyException("Unsupported key");
	}
}
