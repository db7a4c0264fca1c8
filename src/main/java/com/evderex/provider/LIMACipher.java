/*
 * A cipher that only buffers: updates copy input into a byte stream and produce no output. doFinal
 * sends everything gathered since init to the slot in one operate call, using the mechanism and
 * the usage chosen at init. init picks the direction from the mode and the key class together, so
 * encryption goes through the public key's slot object and decryption through the private key's.
 * No mode, padding, IV or parameters have any effect.
 */
package com.evderex.provider;

import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CKKey;
import com.evderex.pkcs11.Library;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * LIMA encryption in the slot: the public key of a LIMA key pair encrypts and its private key
 * decrypts, both by the key pair's object, since the platform has no LIMA. The data is kept here
 * and sent in one call at doFinal.
 */
public final class LIMACipher extends CipherSpi {
	private static final int MECH = -2147451310;
	/**
	 * Set by init to the slot object of the given key; both halves of a key pair from KeyStore
	 * carry the same object.
	 */
	private CKKey key = null;
	private int usage;
	/**
	 * Length of the public key's X.509 encoding, set only for encryption and used as headroom by
	 * engineGetOutputSize.
	 */
	private int publicSize;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// ECB and NONE are accepted, and neither one changes anything.
		if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) throw new NoSuchAlgorithmException("Unsupported mode " + mode);
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!padding.equalsIgnoreCase("NOPADDING")) throw new NoSuchPaddingException("Unsupported padding " + padding);
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	/**
	 * A bound: a plaintext is shorter than its ciphertext, which is at most the public key's size
	 * and the plaintext's.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// Example: with 100 bytes buffered, 20 more given and a 1000-byte public encoding,
		// encryption answers 1120 and decryption answers 120.
		return data.size() + inputLen + (usage == Library.USAGE_ENCRYPT ? publicSize : 0);
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (opmode == Cipher.ENCRYPT_MODE && key instanceof LIMAPublicKey) {
			this.key = ((LIMAPublicKey) key).pkcs11Key;
			// getEncoded answers a copy, so the size is read once here rather than on every call.
			publicSize = ((LIMAPublicKey) key).getEncoded().length;
			usage = Library.USAGE_ENCRYPT;
		} else if (opmode == Cipher.DECRYPT_MODE && key instanceof LIMAPrivateKey) {
			this.key = ((LIMAPrivateKey) key).pkcs11Key;
			usage = Library.USAGE_DECRYPT;
		} else
			throw new InvalidKeyException("A LIMA public key encrypts and its private key decrypts");
		// Re-init discards any data gathered under the previous key.
		data.reset();
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null) throw new InvalidAlgorithmParameterException("No parameters expected");
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null) throw new InvalidAlgorithmParameterException("No parameters expected");
		engineInit(opmode, key, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Nothing is output before doFinal, so both update forms report zero bytes.
		data.write(input, inputOffset, inputLen);
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		data.write(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		// A null input finishes with the buffered data alone.
		if (input != null) data.write(input, inputOffset, inputLen);
		byte[] in = data.toByteArray();
		// The buffer is cleared before the token call, so after a failing operation the cipher is
		// ready for new data under the same key.
		data.reset();
		try {
			return key.operate(MECH, usage, null, in);
		} catch (CKException e) {
			throw new ProviderException(e);
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		// The check runs before any data is consumed, so after a ShortBufferException the buffered
		// input is still there for a retry.
		if (output.length - outputOffset < engineGetOutputSize(inputLen)) throw new ShortBufferException("Output buffer too short");
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}
}
