package com.quanetix.provider;

import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.request.CipherRequest;
import com.quanetix.provider.kmip.request.DecryptRequest;
import com.quanetix.provider.kmip.request.EncryptRequest;
import com.quanetix.provider.kmip.response.DataResponse;
import com.quanetix.provider.kmip.response.EncryptResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A secret-key cipher run in the partition: the data (and GCM's additional data) is kept here
 * and sent in one request at doFinal. The IV and GCM tag length travel as on the platform; GCM's
 * tag is appended to the ciphertext. Encrypting without an IV draws a random one.
 */
public abstract class SecretKeyCipher extends CipherSpi
{
	private static final int BLOCK = 16;
	private static final int ECB = 2, CBC = 1, CTR = 6, GCM = 9;

	private final int kmipAlg;
	private int kmipMode = ECB;
	private int kmipPadding = 3;
	private int opmode;
	private UBSecretKey key = null;
	private byte[] iv = null;
	private int tagLength = 16;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private final ByteArrayOutputStream aad = new ByteArrayOutputStream();

	SecretKeyCipher(int kmipAlg)
	{
		this.kmipAlg = kmipAlg;
	}

	/**
	 * The KMIP result reason of a failed request, read from the message Partition.transmit gives
	 * it ("KMIP error <reason>: ..."); 0 when there is none.
	 */
	static int reason(IOException e)
	{
		String message = e.getMessage();
		String prefix = "KMIP error ";
		if (message == null || message.startsWith(prefix) == false) return (0);
		int end = message.indexOf(':', prefix.length());
		try
		{
			return (Integer.parseInt(message.substring(prefix.length(), end)));
		}
		catch (RuntimeException ex)
		{
			return (0);
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		switch (mode.toUpperCase())
		{
		case "ECB": kmipMode = ECB; break;
		case "CBC": kmipMode = CBC; break;
		case "CFB128": kmipMode = 4; break;
		case "OFB128": kmipMode = 5; break;
		case "CTR": kmipMode = CTR; break;
		case "GCM": kmipMode = GCM; break;
		default: throw new NoSuchAlgorithmException("Unsupported mode " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (padding.equalsIgnoreCase("NOPADDING")) kmipPadding = 1;
		else if (padding.equalsIgnoreCase("PKCS5PADDING") && kmipMode != CTR && kmipMode != GCM) kmipPadding = 3;
		else throw new NoSuchPaddingException("Unsupported padding " + padding);
	}

	@Override
	protected int engineGetBlockSize()
	{
		return (BLOCK);
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		int total = data.size() + inputLen;
		if (kmipMode == GCM) return (opmode == Cipher.ENCRYPT_MODE) ? total + tagLength : Math.max(0, total - tagLength);
		if (opmode == Cipher.ENCRYPT_MODE && kmipPadding == 3) return ((total / BLOCK + 1) * BLOCK);
		return (total);
	}

	@Override
	protected byte[] engineGetIV()
	{
		return (iv == null) ? null : iv.clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (iv == null) return (null);
		try
		{
			AlgorithmParameters params;
			if (kmipMode == GCM)
			{
				params = AlgorithmParameters.getInstance("GCM");
				params.init(new GCMParameterSpec(tagLength * 8, iv));
			}
			else
			{
				params = AlgorithmParameters.getInstance("AES");
				params.init(new IvParameterSpec(iv));
			}
			return (params);
		}
		catch (NoSuchAlgorithmException | InvalidParameterSpecException e)
		{
			throw new ProviderException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try
		{
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec spec = null;
		try
		{
			if (params != null && kmipMode == GCM) spec = params.getParameterSpec(GCMParameterSpec.class);
			else if (params != null) spec = params.getParameterSpec(IvParameterSpec.class);
		}
		catch (InvalidParameterSpecException e)
		{
			throw new InvalidAlgorithmParameterException(e);
		}
		engineInit(opmode, key, spec, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if ((key instanceof UBSecretKey) == false || ((UBSecretKey)key).kmipAlg != kmipAlg) throw new InvalidKeyException("Unsupported key");
		if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) throw new UnsupportedOperationException("Only encryption and decryption are supported");
		byte[] newIv = null;
		int newTagLength = 16;
		if (kmipMode == GCM && spec instanceof GCMParameterSpec)
		{
			newIv = ((GCMParameterSpec)spec).getIV();
			newTagLength = ((GCMParameterSpec)spec).getTLen() / 8;
		}
		else if (kmipMode != GCM && kmipMode != ECB && spec instanceof IvParameterSpec)
		{
			newIv = ((IvParameterSpec)spec).getIV();
			if (newIv.length != BLOCK) throw new InvalidAlgorithmParameterException("IV must be " + BLOCK + " bytes");
		}
		else if (spec != null) throw new InvalidAlgorithmParameterException("Unsupported parameter spec");
		else if (kmipMode != ECB)
		{
			if (opmode == Cipher.DECRYPT_MODE) throw new InvalidAlgorithmParameterException("IV missing");
			newIv = CryptoRandom.generate(kmipMode == GCM ? 12 : BLOCK);
		}
		this.opmode = opmode;
		this.key = (UBSecretKey)key;
		this.iv = newIv;
		this.tagLength = newTagLength;
		data.reset();
		aad.reset();
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		data.write(input, inputOffset, inputLen);
		return (new byte[0]);
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	{
		data.write(input, inputOffset, inputLen);
		return (0);
	}

	@Override
	protected void engineUpdateAAD(byte[] src, int offset, int len)
	{
		if (kmipMode != GCM) throw new IllegalStateException("Additional data needs GCM");
		aad.write(src, offset, len);
	}

	/**
	 * Sends the kept data in one request and starts over with the same key and IV.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		if (input != null) data.write(input, inputOffset, inputLen);
		byte[] in = data.toByteArray();
		byte[] add = aad.toByteArray();
		data.reset();
		aad.reset();
		boolean decrypt = opmode == Cipher.DECRYPT_MODE;
		if ((kmipMode == ECB || kmipMode == CBC) && (kmipPadding == 1 || decrypt) && (in.length % BLOCK) != 0) throw new IllegalBlockSizeException("Input length not multiple of " + BLOCK + " bytes");

		CipherRequest req = decrypt ? new DecryptRequest() : new EncryptRequest();
		req.uid = UBObject.uidToStr(key.uid);
		req.params = new CryptoParams();
		req.params.cryptoAlg = kmipAlg;
		req.params.blockCipherMode = kmipMode;
		req.params.padding = kmipPadding;
		req.iv = iv;
		req.data = in;
		if (kmipMode == GCM)
		{
			if (decrypt && in.length < tagLength) throw new AEADBadTagException("Input shorter than the tag");
			req.params.tagLength = tagLength;
			if (add.length != 0) req.aad = add;
			if (decrypt)
			{
				req.data = Arrays.copyOf(in, in.length - tagLength);
				req.tag = Arrays.copyOfRange(in, in.length - tagLength, in.length);
			}
		}

		DataResponse resp;
		try
		{
			resp = (DataResponse)key.partition.transmit(req);
		}
		catch (IOException e)
		{
			int reason = reason(e);
			if (reason == EngineCrypto.TAG_INVALID) throw (AEADBadTagException)new AEADBadTagException(e.getMessage()).initCause(e);
			if (reason == KMIP.ResultReason.CryptographicFailure) throw (BadPaddingException)new BadPaddingException(e.getMessage()).initCause(e);
			throw new ProviderException(e);
		}
		if (kmipMode != GCM || decrypt) return (resp.data);
		byte[] tag = ((EncryptResponse)resp).tag;
		byte[] out = Arrays.copyOf(resp.data, resp.data.length + tag.length);
		System.arraycopy(tag, 0, out, resp.data.length, tag.length);
		return (out);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		if (output.length - outputOffset < engineGetOutputSize(inputLen)) throw new ShortBufferException("Output buffer too short");
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return (out.length);
	}

	public static final class AES extends SecretKeyCipher
	{
		public AES()
		{
			super(3);
		}
	}
}
