/*
 * Checks that RSA and EC key pairs generated, imported or agreed through the providers work with
 * the platform. Signatures made on a provider must verify on the platform and fail on the provider
 * for altered data. RSA ciphertext and wrapped keys made on the platform must decrypt on the
 * provider, and ECDH secrets must match. sign and verify share one PSS parameter set, so both
 * sides of a PSS check use the same settings.
 */
package com.quanetix.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.provider.DYCryptoProvider;
import com.evderex.provider.KeyFactorySpec;
import com.evderex.provider.KeyGenSpec;
import com.evderex.provider.KeyParameters;

import java.security.*;
import java.security.spec.*;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PublicKeyServicesTest
{
	/**
	 * SHA-256 for both the message digest and MGF1, a 32-byte salt, and trailer field 1.
	 */
	static final PSSParameterSpec PSS = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
	static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes();

	static KeyPair generate(Provider p, String alg, AlgorithmParameterSpec spec) throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance(alg, p);
		gen.initialize(spec);
		return (gen.generateKeyPair());
	}

	static byte[] sign(Provider p, String alg, PrivateKey key, byte[] data) throws Exception
	{
		Signature s = Signature.getInstance(alg, p);
		s.initSign(key);
		// Only RSASSA-PSS takes explicit parameters here; the other names carry their digest and
		// padding in the algorithm string.
		if (alg.equals("RSASSA-PSS")) s.setParameter(PSS);
		s.update(data);
		return (s.sign());
	}

	/**
	 * On the platform, or on p (which verifies on the platform).
	 */
	static boolean verify(Provider p, String alg, PublicKey key, byte[] data, byte[] sig) throws Exception
	{
		// A null provider lets the platform choose its own implementation.
		Signature s = (p == null) ? Signature.getInstance(alg) : Signature.getInstance(alg, p);
		s.initVerify(key);
		if (alg.equals("RSASSA-PSS")) s.setParameter(PSS);
		s.update(data);
		return (s.verify(sig));
	}

	static void signatures(Provider p, KeyPair pair, String... algs) throws Exception
	{
		for (String alg : algs)
		{
			// The NONE variants sign the input as given, with no digest, so the 43-byte DATA is
			// cut to 32 bytes, the size of a SHA-256 value.
			byte[] data = alg.startsWith("NONE") ? Arrays.copyOf(DATA, 32) : DATA;
			byte[] sig = sign(p, alg, pair.getPrivate(), data);
			// The good signature is verified on the platform and the altered one on the provider,
			// so each side checks the other.
			assertTrue(verify(null, alg, pair.getPublic(), data, sig), alg);
			byte[] changed = data.clone();
			// One flipped bit in byte 3 must make verification fail.
			changed[3] ^= 1;
			assertFalse(verify(p, alg, pair.getPublic(), changed, sig), alg);
		}
	}

	@Test
	void everySignatureVerifiesOnThePlatform() throws Exception
	{
		for (Provider p : new Provider[] { new UBCryptoProvider(), new DYCryptoProvider() })
		{
			KeyPair rsa = generate(p, "RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
			// The generated modulus must be exactly 2048 bits, not merely at most that.
			assertEquals(2048, ((java.security.interfaces.RSAPublicKey)rsa.getPublic()).getModulus().bitLength());
			signatures(p, rsa, "NONEwithRSA", "SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "RSASSA-PSS");
			for (String curve : new String[] { "secp256r1", "secp384r1" })
				signatures(p, generate(p, "EC", new ECGenParameterSpec(curve)), "NONEwithECDSA", "SHA1withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA");
		}
	}

	@Test
	void keyParametersRefuseSigning() throws Exception
	{
		KeyParameters params = new KeyParameters();
		params.setAllowSign(false);
		// The key is created with signing disallowed, so signing with it must throw rather than
		// produce a value.
		KeyPair pair = generate(new UBCryptoProvider(), "EC", new KeyGenSpec(256, params));
		assertThrows(SignatureException.class, () -> sign(new UBCryptoProvider(), "SHA256withECDSA", pair.getPrivate(), DATA));
	}

	@Test
	void rsaDecryptsAndUnwrapsWhatThePlatformEncrypts() throws Exception
	{
		Provider p = new UBCryptoProvider();
		KeyPair pair = generate(p, "RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
		// PKCS#1 v1.5, and OAEP with two digests. Each ciphertext comes from the platform's
		// public-key encryption.
		for (String t : new String[] { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" })
		{
			Cipher platform = Cipher.getInstance(t);
			platform.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			Cipher ub = Cipher.getInstance(t, p);
			ub.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			assertArrayEquals(DATA, ub.doFinal(platform.doFinal(DATA)), t);
		}

		// An all-zero 16-byte AES key is wrapped on the platform.
		SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
		Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		wrap.init(Cipher.WRAP_MODE, pair.getPublic());
		Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", p);
		unwrap.init(Cipher.UNWRAP_MODE, pair.getPrivate());
		Key key = unwrap.unwrap(wrap.wrap(aes), "AES", Cipher.SECRET_KEY);
		Cipher ub = Cipher.getInstance("AES/ECB/NoPadding", p);
		ub.init(Cipher.ENCRYPT_MODE, key);
		Cipher platform = Cipher.getInstance("AES/ECB/NoPadding");
		platform.init(Cipher.ENCRYPT_MODE, aes);
		// The unwrapped key and the original encrypt a zero block alike only if the provider
		// recovered the same 16 key bytes.
		assertArrayEquals(platform.doFinal(new byte[16]), ub.doFinal(new byte[16]));
	}

	@Test
	void ecdhAgreesWithThePlatform() throws Exception
	{
		Provider p = new UBCryptoProvider();
		KeyParameters params = new KeyParameters();
		// Derivation must be allowed on the key for it to take part in ECDH.
		params.setAllowDerive(true);
		for (String curve : new String[] { "secp256r1", "secp384r1" })
		{
			KeyPair mine = generate(p, "EC", new KeyGenSpec(new ECGenParameterSpec(curve), params));
			// The peer's pair comes from SunEC, so one side of each agreement is wholly
			// platform-made.
			KeyPair peer = generate(Security.getProvider("SunEC"), "EC", new ECGenParameterSpec(curve));
			KeyAgreement ub = KeyAgreement.getInstance("ECDH", p);
			ub.init(mine.getPrivate());
			ub.doPhase(peer.getPublic(), true);
			KeyAgreement platform = KeyAgreement.getInstance("ECDH");
			platform.init(peer.getPrivate());
			platform.doPhase(mine.getPublic(), true);
			// Each side combines its own private key with the other's public key, and both secrets
			// must be equal.
			assertArrayEquals(platform.generateSecret(), ub.generateSecret(), curve);
		}
	}

	@Test
	void importedSoftwareKeysSign() throws Exception
	{
		Provider p = new UBCryptoProvider();
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The software RSA key enters the provider through its CRT spec, while the platform-made
		// public key is kept for verification.
		KeySpec rsaSpec = KeyFactory.getInstance("RSA").getKeySpec(rsa.getPrivate(), RSAPrivateCrtKeySpec.class);
		signatures(p, new KeyPair(rsa.getPublic(), KeyFactory.getInstance("RSA", p).generatePrivate(rsaSpec)), "SHA256withRSA");

		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		// The EC key is imported from its PKCS#8 encoding with default key parameters.
		KeySpec ecSpec = new KeyFactorySpec(new PKCS8EncodedKeySpec(ec.getPrivate().getEncoded()), new KeyParameters());
		signatures(p, new KeyPair(ec.getPublic(), KeyFactory.getInstance("EC", p).generatePrivate(ecSpec)), "SHA256withECDSA");
	}
}
