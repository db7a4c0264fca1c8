/*
 * Implements a buffering cipher over partition keys. Init picks the key, IV and tag length and
 * clears both buffers, and the update and updateAAD methods only append to them. engineDoFinal
 * checks block alignment, drains the buffers and passes everything to crypt. crypt builds one
 * EncryptRequest or DecryptRequest, splits or joins the GCM tag, and maps KMIP failure reasons to
 * the standard cipher exceptions. Init reads the mode set by engineSetMode to decide which
 * parameter spec it accepts.
 */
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
 * A secret-key cipher run in the partition: the data (and the additional data of GCM, CCM and
 * SIV) is kept here and sent in one request at doFinal. The IV and tag length travel as on the
 * platform; the tag of GCM and CCM is appended to the ciphertext. Encrypting without an IV draws
 * a random one. A subclass runs the modes of its own key (CCM, key wrap, XTS, SIV, or a block of
 * 8 bytes) elsewhere.
 */
public abstract class SecretKeyCipher extends CipherSpi
{
	/**
	 * KMIP block cipher modes; SIV, which KMIP has not, in its vendor range. Padding: 1 none, 3
	 * PKCS#5.
	 */
	protected static final int CBC = 1, ECB = 2, CFB = 4, OFB = 5, CTR = 6, CCM = 8, GCM = 9, XTS = 11, WRAP = 13, SIV = 0x80000001;

	/**
	 * The algorithm code sent in every request; isKey compares it with the key's code.
	 */
	private final int kmipAlg;
	/**
	 * Block size in bytes. It is also the IV length outside GCM and CCM, and the unit PKCS#5
	 * rounds to.
	 */
	private final int block;
	private int kmipMode;
	private int kmipPadding;
	private int opmode;
	private Key key = null;
	private byte[] iv = null;
	/**
	 * Tag length in bytes, not bits; every init without a GCMParameterSpec resets it to 16.
	 */
	private int tagLength = 16;
	/**
	 * Data and additional data are kept apart until doFinal sends them together.
	 */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private final ByteArrayOutputStream aad = new ByteArrayOutputStream();

	SecretKeyCipher(int kmipAlg)
	{
		this(kmipAlg, 16, ECB);
	}

	protected SecretKeyCipher(int kmipAlg, int block, int mode)
	{
		this.kmipAlg = kmipAlg;
		this.block = block;
		this.kmipMode = mode;
		// ECB pads by default, as on the platform; the modes of a subclass's own default don't.
		this.kmipPadding = (mode == ECB) ? 3 : 1;
	}

	/**
	 * A partition key of this cipher's algorithm; a subclass takes its own keys.
	 */
	protected boolean isKey(Key key)
	{
		// A key of another algorithm is refused even when it lives in the partition, for example
		// an HMAC key given to the AES cipher.
		return ((key instanceof UBSecretKey) && ((UBSecretKey)key).kmipAlg == kmipAlg);
	}

	private boolean aead()
	{
		return (kmipMode == GCM || kmipMode == CCM);
	}

	private boolean hasIv()
	{
		// Modes that take no IV. Init leaves iv null for them and refuses an IvParameterSpec.
		return (kmipMode != ECB && kmipMode != WRAP && kmipMode != XTS && kmipMode != SIV);
	}

	/**
	 * The KMIP result reason of a failed request, read from the message Partition.transmit gives
	 * it ("KMIP error <reason>: ..."); 0 when there is none.
	 */
	static int reason(IOException e)
	{
		String message = e.getMessage();
		String prefix = "KMIP error ";
		// A null message or one from another source gives 0.
		if (message == null || message.startsWith(prefix) == false) return (0);
		// With no colon, end is -1 and substring throws; the catch turns that, and a reason that
		// is not a number, into 0. For example, "KMIP error 17: bad" gives 17.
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
		// Names are matched case-insensitively. The 64 and 128 forms of CFB and OFB map to one
		// mode, so crypt never sends the feedback size, and the padding is left as it was.
		switch (mode.toUpperCase())
		{
		case "ECB": kmipMode = ECB; break;
		case "CBC": kmipMode = CBC; break;
		case "CFB128": case "CFB64": kmipMode = CFB; break;
		case "OFB128": case "OFB64": kmipMode = OFB; break;
		case "CTR": kmipMode = CTR; break;
		case "GCM": kmipMode = GCM; break;
		case "CCM": kmipMode = CCM; break;
		case "WRAP": kmipMode = WRAP; break;
		case "XTS": kmipMode = XTS; break;
		case "SIV": kmipMode = SIV; break;
		default: throw new NoSuchAlgorithmException("Unsupported mode " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		// PKCS5Padding is taken only for the listed modes, so the mode must be set first. For
		// example, CTR followed by PKCS5Padding is refused.
		if (padding.equalsIgnoreCase("NOPADDING")) kmipPadding = 1;
		else if (padding.equalsIgnoreCase("PKCS5PADDING") && (kmipMode == ECB || kmipMode == CBC || kmipMode == CFB || kmipMode == OFB)) kmipPadding = 3;
		else throw new NoSuchPaddingException("Unsupported padding " + padding);
	}

	@Override
	protected int engineGetBlockSize()
	{
		return (block);
	}

	@Override
	protected int engineGetOutputSize(int inputLen)
	{
		// Bytes already buffered are counted, since nothing is output before doFinal.
		int total = data.size() + inputLen;
		// What encrypting adds: the tag of GCM and CCM, SIV's 16 bytes, key wrap's 8.
		int added = aead() ? tagLength : (kmipMode == SIV) ? 16 : (kmipMode == WRAP) ? 8 : 0;
		// When decrypting, or before any init while opmode is still 0, the result is the input
		// less what encrypting adds, and never below zero.
		if (opmode != Cipher.ENCRYPT_MODE) return (Math.max(0, total - added));
		// PKCS#5 always adds 1 to block bytes. With block 16, 32 bytes give (2 + 1) * 16 = 48, and
		// 30 bytes give 32.
		if (kmipPadding == 3) return ((total / block + 1) * block);
		return (total + added);
	}

	@Override
	protected byte[] engineGetIV()
	{
		// A copy, so callers can't change the IV that the next doFinal sends.
		return (iv == null) ? null : iv.clone();
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (iv == null) return (null);
		try
		{
			AlgorithmParameters params;
			if (aead())
			{
				// Both AEAD modes report as GCM parameters, with the tag length given in bits.
				params = AlgorithmParameters.getInstance("GCM");
				params.init(new GCMParameterSpec(tagLength * 8, iv));
			}
			else
			{
				// The block size chooses the name: 16 gives AES, any other size DESede.
				params = AlgorithmParameters.getInstance(block == 16 ? "AES" : "DESede");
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
			// Keeps the cause, since this init form declares only InvalidKeyException.
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		AlgorithmParameterSpec spec = null;
		try
		{
			// The parameters are read in the form the mode expects, and parameters that can't give
			// it are refused.
			if (params != null && aead()) spec = params.getParameterSpec(GCMParameterSpec.class);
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
		// Every check comes before any field changes, so a failed init leaves the previous state.
		if (isKey(key) == false) throw new InvalidKeyException("Unsupported key");
		if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) throw new UnsupportedOperationException("Only encryption and decryption are supported");
		byte[] newIv = null;
		int newTagLength = 16;
		if (aead() && spec instanceof GCMParameterSpec)
		{
			newIv = ((GCMParameterSpec)spec).getIV();
			// GCM gives the tag in bits; for example, 128 becomes 16 bytes here.
			newTagLength = ((GCMParameterSpec)spec).getTLen() / 8;
		}
		else if (aead() == false && hasIv() && spec instanceof IvParameterSpec)
		{
			newIv = ((IvParameterSpec)spec).getIV();
			// Only IVs of non-AEAD modes are length-checked; a GCM IV of any length is passed on.
			if (newIv.length != block) throw new InvalidAlgorithmParameterException("IV must be " + block + " bytes");
		}
		else if (spec != null) throw new InvalidAlgorithmParameterException("Unsupported parameter spec");
		else if (hasIv())
		{
			// Decryption can't make up an IV, while encryption draws a fresh one: 12 bytes for GCM
			// and CCM, one block otherwise. engineGetIV then hands it to the caller.
			if (opmode == Cipher.DECRYPT_MODE) throw new InvalidAlgorithmParameterException("IV missing");
			newIv = CryptoRandom.generate(aead() ? 12 : block);
		}
		this.opmode = opmode;
		this.key = key;
		this.iv = newIv;
		this.tagLength = newTagLength;
		// Clearing both buffers drops any data left from an unfinished operation.
		data.reset();
		aad.reset();
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		data.write(input, inputOffset, inputLen);
		// Nothing is output until doFinal, so an empty array is returned.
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
		// Allowed only for GCM, CCM and SIV. Because the buffers stay apart until doFinal,
		// additional data may also come after the data.
		if (aead() == false && kmipMode != SIV) throw new IllegalStateException("Additional data needs GCM, CCM or SIV");
		aad.write(src, offset, len);
	}

	/**
	 * Sends the kept data in one request and starts over with the same key and IV.
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// A null input finishes with what was already buffered.
		if (input != null) data.write(input, inputOffset, inputLen);
		byte[] in = data.toByteArray();
		byte[] add = aad.toByteArray();
		// Buffers are cleared before crypt, so the next operation starts empty even if this one
		// fails. Key, IV and mode stay, so the next doFinal sends the same IV.
		data.reset();
		aad.reset();
		boolean decrypt = opmode == Cipher.DECRYPT_MODE;
		// ECB and CBC need whole blocks unless encrypting with PKCS#5. For example, 20 bytes under
		// CBC with NoPadding are refused, while encrypting them with PKCS5Padding goes ahead.
		if ((kmipMode == ECB || kmipMode == CBC) && (kmipPadding == 1 || decrypt) && (in.length % block) != 0) throw new IllegalBlockSizeException("Input length not multiple of " + block + " bytes");
		return (crypt(key, decrypt, kmipMode, kmipPadding, iv, tagLength, add, in));
	}

	/**
	 * Runs the whole input (with the tag of GCM and CCM at its end) in the partition; a subclass
	 * runs it elsewhere.
	 */
	protected byte[] crypt(Key key, boolean decrypt, int kmipMode, int kmipPadding, byte[] iv, int tagLength, byte[] add, byte[] in) throws BadPaddingException
	{
		UBSecretKey ubKey = (UBSecretKey)key;
		CipherRequest req = decrypt ? new DecryptRequest() : new EncryptRequest();
		req.uid = UBObject.uidToStr(ubKey.uid);
		req.params = new CryptoParams();
		req.params.cryptoAlg = kmipAlg;
		req.params.blockCipherMode = kmipMode;
		req.params.padding = kmipPadding;
		req.iv = iv;
		req.data = in;
		if (kmipMode == GCM)
		{
			// A GCM ciphertext shorter than its tag can't be split, so it is reported as a bad
			// tag.
			if (decrypt && in.length < tagLength) throw new AEADBadTagException("Input shorter than the tag");
			req.params.tagLength = tagLength;
			// Empty additional data is left out of the request.
			if (add.length != 0) req.aad = add;
			if (decrypt)
			{
				// The request carries ciphertext and tag separately. For example, 40 input bytes
				// with a 16-byte tag give 24 data bytes, and the last 16 bytes become the tag.
				req.data = Arrays.copyOf(in, in.length - tagLength);
				req.tag = Arrays.copyOfRange(in, in.length - tagLength, in.length);
			}
		}

		DataResponse resp;
		try
		{
			resp = (DataResponse)ubKey.partition.transmit(req);
		}
		catch (IOException e)
		{
			int reason = reason(e);
			// A tag mismatch and a cryptographic failure become the checked exceptions doFinal
			// declares. Any other failure becomes ProviderException.
			if (reason == EngineCrypto.TAG_INVALID) throw (AEADBadTagException)new AEADBadTagException(e.getMessage()).initCause(e);
			if (reason == KMIP.ResultReason.CryptographicFailure) throw (BadPaddingException)new BadPaddingException(e.getMessage()).initCause(e);
			throw new ProviderException(e);
		}
		// Only GCM encryption returns its tag separately; every other case returns the output
		// whole.
		if (kmipMode != GCM || decrypt) return (resp.data);
		byte[] tag = ((EncryptResponse)resp).tag;
		// Appends the tag after the ciphertext, the layout the decrypt branch above splits.
		byte[] out = Arrays.copyOf(resp.data, resp.data.length + tag.length);
		System.arraycopy(tag, 0, out, resp.data.length, tag.length);
		return (out);
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// Checked against the estimate before running, so a short buffer fails without sending
		// anything or clearing buffered data.
		if (output.length - outputOffset < engineGetOutputSize(inputLen)) throw new ShortBufferException("Output buffer too short");
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return (out.length);
	}

	public static final class AES extends SecretKeyCipher
	{
		public AES()
		{
			// Through the one-argument constructor: code 3, a 16-byte block, and ECB with PKCS#5
			// as defaults.
			super(3);
		}
	}
}
