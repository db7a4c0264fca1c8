/*
 * Compares AES in each mode and padding, HMAC with four digests, and generated keys between the
 * providers and the platform. The platform's output is the expected value, and the provider must
 * encrypt to it and decrypt it back. Failure cases check that a changed GCM ciphertext and a CBC
 * input of the wrong length are refused.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.provider.DYCryptoProvider;

import java.security.Provider;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SecretKeyServicesTest
{
	/**
	 * 32 ASCII bytes, so every AES key here is AES-256; the same bytes also serve as the HMAC key.
	 */
	static final byte[] KEY = "0123456789abcdef0123456789ABCDEF".getBytes();
	static final byte[] IV = "fedcba9876543210".getBytes();
	/**
	 * 48 bytes is three whole AES blocks, so NoPadding works in the block modes.
	 */
	static final byte[] DATA = "Two blocks and a bit of plaintext, 48 bytes long".getBytes();

	static Cipher cipher(String t, Provider p, int mode, SecretKey key) throws Exception
	{
		Cipher c = (p == null) ? Cipher.getInstance(t) : Cipher.getInstance(t, p);
		// ECB takes no IV. GCM gets a 96-bit tag and the first 12 IV bytes as its nonce. The other
		// modes take the whole 16-byte IV.
		if (t.contains("/ECB/")) c.init(mode, key);
		else if (t.contains("/GCM/")) c.init(mode, key, new GCMParameterSpec(96, Arrays.copyOf(IV, 12)));
		else c.init(mode, key, new IvParameterSpec(IV));
		// The AAD must go in before any data, so it is added right after init.
		if (t.contains("/GCM/")) c.updateAAD(IV);
		return (c);
	}

	static void modes(Provider p) throws Exception
	{
		SecretKeySpec soft = new SecretKeySpec(KEY, "AES");
		// The raw key is imported into the provider, while the platform keeps using soft.
		SecretKey key = SecretKeyFactory.getInstance("AES", p).generateSecret(soft);
		for (String mode : new String[] { "ECB", "CBC", "OFB128", "CFB128", "CTR", "GCM" })
			for (String padding : new String[] { "NoPadding", "PKCS5Padding" })
			{
				String t = "AES/" + mode + "/" + padding;
				// With padding, 37 bytes are used, so the cipher must add 11 bytes to reach 48.
				byte[] data = padding.equals("NoPadding") ? DATA : Arrays.copyOf(DATA, 37);
				byte[] expected;
				try
				{
					expected = cipher(t, null, Cipher.ENCRYPT_MODE, soft).doFinal(data);
				}
				catch (java.security.GeneralSecurityException e)
				{
					continue; // a combination the platform does not have
				}
				assertArrayEquals(expected, cipher(t, p, Cipher.ENCRYPT_MODE, key).doFinal(data), t);
				assertArrayEquals(data, cipher(t, p, Cipher.DECRYPT_MODE, key).doFinal(expected), t);
			}

		byte[] sealed = cipher("AES/GCM/NoPadding", p, Cipher.ENCRYPT_MODE, key).doFinal(DATA);
		// One flipped bit in byte 5, inside the ciphertext, must make the tag check fail.
		sealed[5] ^= 1;
		assertThrows(AEADBadTagException.class, () -> cipher("AES/GCM/NoPadding", p, Cipher.DECRYPT_MODE, key).doFinal(sealed));
		// 20 bytes is not a multiple of 16, so CBC without padding must reject it.
		assertThrows(IllegalBlockSizeException.class, () -> cipher("AES/CBC/NoPadding", p, Cipher.DECRYPT_MODE, key).doFinal(new byte[20]));
	}

	@Test
	void aesModesGiveThePlatformsCiphertext() throws Exception
	{
		modes(new UBCryptoProvider());
		modes(new DYCryptoProvider());
	}

	@Test
	void macsGiveThePlatformsValue() throws Exception
	{
		Provider p = new UBCryptoProvider();
		// One key made for HmacSHA256 is used with all four MAC algorithms.
		SecretKey key = SecretKeyFactory.getInstance("Hmac", p).generateSecret(new SecretKeySpec(KEY, "HmacSHA256"));
		for (String alg : new String[] { "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512" })
		{
			Mac platform = Mac.getInstance(alg);
			platform.init(new SecretKeySpec(KEY, alg));
			Mac ub = Mac.getInstance(alg, p);
			ub.init(key);
			// Feeding the data in two parts checks that the provider's result does not depend on
			// the split.
			ub.update(DATA, 0, 10);
			ub.update(DATA, 10, DATA.length - 10);
			assertArrayEquals(platform.doFinal(DATA), ub.doFinal(), alg);
		}
	}

	@Test
	void generatedKeysWork() throws Exception
	{
		Provider p = new UBCryptoProvider();
		KeyGenerator gen = KeyGenerator.getInstance("AES", p);
		gen.init(256);
		SecretKey aes = gen.generateKey();
		Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", p);
		enc.init(Cipher.ENCRYPT_MODE, aes);
		byte[] sealed = enc.doFinal(DATA);
		Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", p);
		// The provider chose the GCM nonce at init, and enc.getParameters carries it to the
		// decrypting cipher.
		dec.init(Cipher.DECRYPT_MODE, aes, enc.getParameters());
		assertArrayEquals(DATA, dec.doFinal(sealed));

		SecretKey hmac = KeyGenerator.getInstance("Hmac", p).generateKey();
		Mac mac = Mac.getInstance("HmacSHA256", p);
		mac.init(hmac);
		byte[] value = mac.doFinal(DATA);
		assertEquals(32, value.length);
		// doFinal resets the Mac, so a second call over the same data repeats the value.
		assertArrayEquals(value, mac.doFinal(DATA));
	}
}
