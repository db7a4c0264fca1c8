/*
 * Checks DYCryptoProvider's secret-key ciphers and MACs on the native library. Where the platform
 * has the mode, the provider's output must equal the platform's under the same key bytes. For CCM,
 * XTS, SIV and CMAC it must equal fixed expected bytes. The encrypt helper always decrypts its own
 * output back, so every case is also a round trip.
 */
package com.evderex.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * DYCryptoProvider's secret-key services on the stand-in native library: the platform's results
 * where it has the mode, published test vectors where it hasn't.
 */
@Tag("native")
class NativeSecretKeyTest {
	/**
	 * Twenty-three bytes fills no 16- or 8-byte block, so padded modes must pad and the other
	 * modes must handle a partial block.
	 */
	private static final byte[] DATA = "twenty-three bytes long".getBytes();
	private static DYCryptoProvider provider;

	@BeforeAll
	static void setUp() {
		provider = new DYCryptoProvider();
	}

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	/**
	 * Imports raw bytes into the provider; callers keep those bytes to give the platform the same
	 * key.
	 */
	private static SecretKey slotKey(String alg, byte[] value) throws GeneralSecurityException {
		return SecretKeyFactory.getInstance(alg, provider).generateSecret(new SecretKeySpec(value, alg));
	}

	/**
	 * Encrypts with the provider's transformation (AAD when given) and decrypts it back.
	 */
	private static byte[] encrypt(String transformation, Key key, AlgorithmParameterSpec spec, byte[] aad, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, provider);
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		if (aad != null) cipher.updateAAD(aad);
		byte[] enc = cipher.doFinal(data);
		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		if (aad != null) cipher.updateAAD(aad);
		assertArrayEquals(data, cipher.doFinal(enc), transformation);
		return enc;
	}

	/**
	 * The reference: the same transformation on the platform's default provider with the same raw
	 * key bytes.
	 */
	private static byte[] platform(String transformation, byte[] key, String alg, AlgorithmParameterSpec spec, byte[] aad, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), spec);
		if (aad != null) cipher.updateAAD(aad);
		return cipher.doFinal(data);
	}

	@Test
	void aesModesAreThePlatformsAndCcmTheRfcs() throws Exception {
		byte[] value = new byte[32];
		value[0] = 1;
		SecretKey key = slotKey("AES", value);
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		GCMParameterSpec gcm = new GCMParameterSpec(128, new byte[12]);
		// Each pair names a mode as the provider takes it and as the platform does, such as WRAP
		// for KW.
		String[][] modes = {{"ECB/PKCS5Padding", "ECB/PKCS5Padding"}, {"CBC/PKCS5Padding", "CBC/PKCS5Padding"}, {"OFB128/NoPadding", "OFB/NoPadding"},
			{"CFB128/NoPadding", "CFB/NoPadding"}, {"CTR/NoPadding", "CTR/NoPadding"}, {"GCM/NoPadding", "GCM/NoPadding"}, {"WRAP/NoPadding", "KW/NoPadding"}};
		for (String[] mode : modes) {
			// GCM takes its 12-byte-nonce spec, ECB and WRAP take none, and the rest a 16-byte IV.
			AlgorithmParameterSpec spec = mode[0].startsWith("GCM") ? gcm : mode[0].startsWith("ECB") || mode[0].startsWith("WRAP") ? null : iv;
			byte[] aad = mode[0].startsWith("GCM") ? DATA : null;
			// The platform's KW/NoPadding needs a multiple of 8 bytes, which the 23-byte DATA is
			// not, so 24 bytes go in.
			byte[] data = mode[0].startsWith("WRAP") ? new byte[24] : DATA;
			assertArrayEquals(platform("AES/" + mode[1], value, "AES", spec, aad, data), encrypt("AES/" + mode[0], key, spec, aad, data), mode[0]);
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
		cipher.init(Cipher.DECRYPT_MODE, key, gcm);
		byte[] enc = platform("AES/GCM/NoPadding", value, "AES", gcm, null, DATA);
		// GCM appends its 16-byte tag, so flipping the last byte damages the tag and decryption
		// must refuse it.
		enc[enc.length - 1] ^= 1;
		assertThrows(AEADBadTagException.class, () -> cipher.doFinal(enc));

		SecretKey ccmKey = slotKey("AES", hex("c0965aa5e23cb74395fa1141a5a22e99"));
		// CCM takes its 13-byte nonce and 64-bit tag length through GCMParameterSpec; the 31
		// expected bytes are the 23-byte plaintext plus an 8-byte tag.
		GCMParameterSpec nonce = new GCMParameterSpec(64, hex("00000003020100a0a1a2a3a4a5"));
		assertArrayEquals(hex("588c979a61c663d2f066d0c2c0f989806d5f6b61dac38417e8d12cfdf926e0"),
			encrypt("AES/CCM/NoPadding", ccmKey, nonce, hex("0001020304050607"), hex("08090a0b0c0d0e0f101112131415161718191a1b1c1d1e")));
	}

	@Test
	void xtsIsIeee1619s() throws Exception {
		// No parameter spec is passed, and the output keeps the 32-byte input length.
		assertArrayEquals(hex("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e"),
			encrypt("AESXTS", slotKey("AESXTS", new byte[32]), null, null, new byte[32]));
	}

	@Test
	void sivIsRfc5297s() throws Exception {
		SecretKey key = slotKey("AESSIV", hex("fff795ec1bffcc3f205e269c06bad364eb16752a2645da169172fc02985ae777"));
		byte[] aad = hex("101112131415161718191a1b1c1d1e1f2021222324252627");
		byte[] enc = encrypt("AESSIV", key, null, aad, hex("112233445566778899aabbccddee"));
		// The 30-byte result is 16 bytes longer than the 14-byte plaintext.
		assertArrayEquals(hex("85632d07c6e8f37f950acd320a2ecc9340c02b9690c4dc04daef7f6afe5c"), enc);
		Cipher cipher = Cipher.getInstance("AESSIV", provider);
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Decrypting without the AAD used to encrypt must fail authentication.
		assertThrows(AEADBadTagException.class, () -> cipher.doFinal(enc));
	}

	@Test
	void desedeModesAreThePlatforms() throws Exception {
		byte[] value = new byte[24];
		value[0] = 1;
		SecretKey key = slotKey("DESede", value);
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		for (String mode : new String[] {"ECB/PKCS5Padding", "CBC/PKCS5Padding", "OFB64/NoPadding", "CFB64/NoPadding"}) {
			AlgorithmParameterSpec spec = mode.startsWith("ECB") ? null : iv;
			// replace drops the 64 from OFB64 and CFB64 to give the platform's names; the 8-byte
			// IV matches the DESede block.
			assertArrayEquals(platform("DESede/" + mode.replace("64", ""), value, "DESede", spec, null, DATA), encrypt("DESede/" + mode, key, spec, null, DATA), mode);
		}
	}

	@Test
	void hmacsAreThePlatformsThroughTheKeyStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS11", provider);
		store.load(null, null);
		// The secret key goes in through the key store with no password or chain, and one stored
		// key serves all four HMACs, while the platform gets the same bytes under each name.
		store.setKeyEntry("hmac", new SecretKeySpec(new byte[32], "HmacSHA256"), null, null);
		for (String alg : new String[] {"HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512"}) {
			Mac mac = Mac.getInstance(alg, provider);
			mac.init(store.getKey("hmac", null));
			Mac platform = Mac.getInstance(alg);
			platform.init(new SecretKeySpec(new byte[32], alg));
			assertArrayEquals(platform.doFinal(DATA), mac.doFinal(DATA), alg);
		}
		store.deleteEntry("hmac");
		// A deleted secret key reads back as null.
		assertNull(store.getKey("hmac", null));
	}

	@Test
	void cmacIsRfc4493sAndGmacGcmsTag() throws Exception {
		Mac cmac = Mac.getInstance("CMAC", provider);
		cmac.init(slotKey("AES", hex("2b7e151628aed2a6abf7158809cf4f3c")));
		assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), cmac.doFinal(hex("6bc1bee22e409f96e93d7e117393172a")));

		Mac gmac = Mac.getInstance("GMAC", provider);
		gmac.init(slotKey("AES", new byte[16]), new IvParameterSpec(new byte[12]));
		// GMAC with a 12-byte IV must equal the tag from platform GCM over empty plaintext with
		// DATA as AAD, which is all GCM outputs then.
		assertArrayEquals(platform("AES/GCM/NoPadding", new byte[16], "AES", new GCMParameterSpec(128, new byte[12]), DATA, new byte[0]), gmac.doFinal(DATA));
	}

	@Test
	void generatedKeysAreStoredAndWork() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS11", provider);
		store.load(null, null);
		for (String alg : new String[] {"AES", "AESXTS", "AESSIV", "DESede"}) {
			// Each algorithm's key replaces the last under one alias, so a single delete at the
			// end clears it; encrypt is called with the bare algorithm name and no spec on 32
			// bytes.
			store.setKeyEntry("generated", KeyGenerator.getInstance(alg, provider).generateKey(), null, null);
			Key key = store.getKey("generated", null);
			assertEquals(alg, key.getAlgorithm());
			encrypt(alg, key, null, null, new byte[32]);
		}
		store.deleteEntry("generated");
	}
}
