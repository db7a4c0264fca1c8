/*
 * Carries out one engine key operation per request item. handle picks the method by request class.
 * Each method checks the key's usage mask through require, then the key's algorithm and material.
 * It then maps the KMIP enumerations in CryptoParams and MessageExt onto platform algorithm names
 * and runs the platform Signature, Cipher or Mac. Every refusal is an Engine.Failure carrying a
 * result reason; invalid builds the ones for bad fields. unwrap reuses the RSA decryption path
 * under the UnwrapKey bit instead of Decrypt.
 */
package com.quanetix.provider;

import com.quanetix.common.Converter;
import com.quanetix.common.crypto.DER;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.kmip.KMIP;
import com.quanetix.provider.kmip.attribute.CryptoParams;
import com.quanetix.provider.kmip.attribute.MessageExt;
import com.quanetix.provider.kmip.request.CipherRequest;
import com.quanetix.provider.kmip.request.DecryptRequest;
import com.quanetix.provider.kmip.request.EncryptRequest;
import com.quanetix.provider.kmip.request.MACRequest;
import com.quanetix.provider.kmip.request.Request;
import com.quanetix.provider.kmip.request.SignRequest;
import com.quanetix.provider.kmip.request.dy.DyDeriveRequest;
import com.quanetix.provider.kmip.response.DataResponse;
import com.quanetix.provider.kmip.response.DecryptResponse;
import com.quanetix.provider.kmip.response.EncryptResponse;
import com.quanetix.provider.kmip.response.MACResponse;
import com.quanetix.provider.kmip.response.Response;
import com.quanetix.provider.kmip.response.SignResponse;
import com.quanetix.provider.kmip.response.dy.DyDeriveResponse;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * The engine's key operations: sign, decrypt, encrypt, MAC, unwrap and derive, each run on the
 * platform's provider with the key's material, and each refused when the key's usage mask lacks
 * its bit.
 */
final class EngineCrypto
{
	/**
	 * Result reason (vendor range) of an authenticated decryption whose tag does not match;
	 * SecretKeyCipher turns it back into AEADBadTagException.
	 */
	static final int TAG_INVALID = KMIP.ResultReason.DyTagInvalid;

	/**
	 * Vendor algorithm value that selects the HMAC-SHA256 counter derivation in derive. It is both
	 * the algorithm the request must name and the algorithm the key must have.
	 */
	private static final int PRF = KMIP.CryptographicAlgorithm.DyECPRF;

	/**
	 * Dispatches on the request's class, and a class it does not know ends in
	 * OperationNotSupported rather than a field error. Only a successful result reaches
	 * Engine.withUid, which receives the response together with the key.
	 */
	static Response handle(Engine.Obj key, Request item) throws GeneralSecurityException
	{
		DataResponse out;
		if (item instanceof SignRequest) out = sign(key, (SignRequest)item);
		else if (item instanceof DecryptRequest) out = decrypt(key, (DecryptRequest)item);
		else if (item instanceof EncryptRequest) out = encrypt(key, (EncryptRequest)item);
		else if (item instanceof MACRequest) out = mac(key, (MACRequest)item);
		else if (item instanceof DyDeriveRequest) out = derive(key, (DyDeriveRequest)item);
		else throw new Engine.Failure(KMIP.ResultReason.OperationNotSupported, "Operation not supported");
		return (Engine.withUid(out, key));
	}

	/**
	 * Same RSA decryption as decrypt, but gated on the UnwrapKey bit, so the right to unwrap and
	 * the right to decrypt are granted apart. The answer is the raw unwrapped bytes, not a
	 * response.
	 */
	static byte[] unwrap(Engine.Obj key, CryptoParams params, MessageExt ext, byte[] wrapped) throws GeneralSecurityException
	{
		require(key, KMIP.UsageMask.UnwrapKey, "unwrap");
		return (rsaDecrypt(key, params, ext, wrapped));
	}

	/**
	 * A plain bit test against the key's usage mask, so a mask of 0 refuses every operation. The
	 * method declares no checked exception, so Engine.Failure is unchecked and ends the operation
	 * wherever it is thrown.
	 */
	private static void require(Engine.Obj key, int bit, String operation)
	{
		if ((key.usage & bit) == 0) throw new Engine.Failure(KMIP.ResultReason.PermissionDenied, "Key usage does not allow " + operation);
	}

	/**
	 * Returns the failure instead of throwing it, so callers write throw invalid(...). That lets
	 * the compiler see that the branch ends, as after the switch in hashName, which then needs no
	 * return.
	 */
	private static Engine.Failure invalid(String message)
	{
		return (new Engine.Failure(KMIP.ResultReason.InvalidField, message));
	}

	/**
	 * The key must be of this algorithm and hold its private key or secret value.
	 */
	private static void requireKey(Engine.Obj key, int alg)
	{
		// Either a private key or a secret value counts as material. The RSA paths go on to use
		// key.prv, while the AES, MAC and PRF paths use key.value.
		if (key.alg != alg || (key.prv == null && key.value == null)) throw invalid("Key algorithm does not fit the operation");
	}

	private static CryptoParams params(CryptoParams params)
	{
		// A missing parameter block becomes a fresh CryptoParams, so the code below reads its
		// default fields instead of testing for null at every use.
		return (params == null) ? new CryptoParams() : params;
	}

	/**
	 * "SHA256" style for signatures, "SHA-256" style (dash) for OAEP, PSS and MGF1; 0 is none.
	 */
	private static String hashName(int kmipHashAlg, boolean dash)
	{
		switch (kmipHashAlg)
		{
		// NONE only makes sense in the signature names, where it yields NONEwithRSA or
		// NONEwithECDSA and the data is signed as given.
		case 0: return ("NONE");
		case 4: return (dash ? "SHA-1" : "SHA1");
		case 6: return (dash ? "SHA-256" : "SHA256");
		case 7: return (dash ? "SHA-384" : "SHA384");
		case 8: return (dash ? "SHA-512" : "SHA512");
		}
		throw invalid("Hashing algorithm not supported: " + kmipHashAlg);
	}

	/**
	 * RSA PKCS#1 v1.5 (padding 8 or absent) or PSS (padding 10), ECDSA in DER; the data is
	 * hashed here with the given hashing algorithm, or signed as it is without one.
	 */
	private static DataResponse sign(Engine.Obj key, SignRequest req) throws GeneralSecurityException
	{
		// Usage is checked before the key's form, so a key without the Sign bit is refused for
		// permission even when it holds no private key.
		require(key, KMIP.UsageMask.Sign, "sign");
		if (key.prv == null) throw invalid("Not a private key");
		CryptoParams params = params(req.params);
		Signature signature;
		// Only key.alg 4 takes the RSA branches and only 26 the ECDSA one; an RSA padding other
		// than 0, 8 or 10 is refused.
		if (key.alg == 4 && params.padding == 10)
		{
			if (params.hashingAlg == 0) throw invalid("PSS needs a hashing algorithm");
			// The MGF1 hash defaults to the message hash and the salt to 0. For example,
			// hashingAlg 6 with no ext gives SHA-256 for both hashes and an empty salt. The final
			// 1 is the standard trailer field.
			int mgf = (req.ext == null || req.ext.mgf == 0) ? params.hashingAlg : req.ext.mgf;
			int salt = (req.ext == null) ? 0 : req.ext.pssSaltSize;
			signature = SystemProvider.Signature.getInstance("RSASSA-PSS");
			signature.setParameter(new PSSParameterSpec(hashName(params.hashingAlg, true), "MGF1", new MGF1ParameterSpec(hashName(mgf, true)), salt, 1));
		}
		else if (key.alg == 4 && (params.padding == 0 || params.padding == 8)) signature = SystemProvider.Signature.getInstance(hashName(params.hashingAlg, false) + "withRSA");
		else if (key.alg == 26) signature = SystemProvider.Signature.getInstance(hashName(params.hashingAlg, false) + "withECDSA");
		else throw invalid("Signature not supported");
		// The whole input goes in one update, so the signature covers exactly req.data.
		signature.initSign(key.prv);
		signature.update(req.data);
		SignResponse out = new SignResponse();
		out.data = signature.sign();
		return (out);
	}

	private static DataResponse decrypt(Engine.Obj key, DecryptRequest req) throws GeneralSecurityException
	{
		require(key, KMIP.UsageMask.Decrypt, "decrypt");
		DecryptResponse out = new DecryptResponse();
		// Private keys decrypt with RSA, and every other object goes to AES, whose requireKey
		// rejects any key that is not AES. Passing null as the response tells aes to return before
		// answering an IV or tag.
		if (key.objectType == KMIP.ObjectType.PrivateKey) out.data = rsaDecrypt(key, params(req.params), req.ext, req.data);
		else out.data = aes(key, Cipher.DECRYPT_MODE, req, null);
		return (out);
	}

	private static DataResponse encrypt(Engine.Obj key, EncryptRequest req) throws GeneralSecurityException
	{
		require(key, KMIP.UsageMask.Encrypt, "encrypt");
		// Only symmetric keys encrypt here. The response object is passed down so that aes can
		// fill in a drawn IV and a GCM tag.
		if (key.objectType != KMIP.ObjectType.SymmetricKey) throw invalid("Public-key encryption is the caller's");
		EncryptResponse out = new EncryptResponse();
		out.data = aes(key, Cipher.ENCRYPT_MODE, req, out);
		return (out);
	}

	/**
	 * PKCS#1 v1.5 (8), raw (1) or OAEP (2) with the hashing algorithm, the MGF1 hash of ext
	 * (SHA-1 when absent) and its label.
	 */
	private static byte[] rsaDecrypt(Engine.Obj key, CryptoParams params, MessageExt ext, byte[] data) throws GeneralSecurityException
	{
		// Requires an RSA key with material, whichever usage bit let the caller in.
		requireKey(key, 4);
		params = params(params);
		Cipher cipher;
		switch (params.padding)
		{
		case 8:
			cipher = SystemProvider.Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key.prv);
			break;
		case 1:
			cipher = SystemProvider.Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key.prv);
			break;
		case 2:
			// OAEP falls back to SHA-1 for both the message hash and MGF1 when they are unset, and
			// to an empty label. Only the first ext.auth entry serves as the label. For example,
			// hashingAlg 6 with mgf unset decrypts with SHA-256 and MGF1 over SHA-1.
			int mgf = (ext == null || ext.mgf == 0) ? 4 : ext.mgf;
			byte[] label = (ext == null || ext.auth.isEmpty()) ? new byte[0] : ext.auth.get(0);
			String hash = hashName(params.hashingAlg == 0 ? 4 : params.hashingAlg, true);
			cipher = SystemProvider.Cipher.getInstance("RSA/ECB/OAEPPadding");
			cipher.init(Cipher.DECRYPT_MODE, key.prv, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hashName(mgf, true)), new PSource.PSpecified(label)));
			break;
		default:
			throw invalid("Padding not supported: " + params.padding);
		}
		// A padding error from the platform cipher propagates as its own GeneralSecurityException,
		// not as an Engine.Failure.
		return (cipher.doFinal(data));
	}

	/**
	 * Maps the KMIP block cipher mode onto the mode part of the platform transformation; any other
	 * value is refused as an invalid field.
	 */
	private static String aesMode(int kmipMode)
	{
		switch (kmipMode)
		{
		case 1: return ("CBC");
		case 2: return ("ECB");
		case 4: return ("CFB128");
		case 5: return ("OFB128");
		case 6: return ("CTR");
		case 9: return ("GCM");
		}
		throw invalid("Block cipher mode not supported: " + kmipMode);
	}

	/**
	 * AES in the request's mode and padding. GCM's tag travels apart from the data, as req.tag
	 * when decrypting and out.tag when encrypting; a tag that does not match fails with
	 * TAG_INVALID. An IV the encryption drew itself is answered in out.iv.
	 */
	private static byte[] aes(Engine.Obj key, int mode, CipherRequest req, EncryptResponse out) throws GeneralSecurityException
	{
		requireKey(key, 3);
		CryptoParams params = params(req.params);
		String padding;
		// Padding 0 and 1 both mean none, and 3 means PKCS#5. With no padding, CBC and ECB take
		// only whole 16-byte blocks.
		if (params.padding == 0 || params.padding == 1) padding = "NoPadding";
		else if (params.padding == 3) padding = "PKCS5Padding";
		else throw invalid("Padding not supported: " + params.padding);
		boolean gcm = params.blockCipherMode == 9;
		// The tag length is counted in bytes and defaults to 16. The platform spec takes bits, so
		// 16 becomes 128 below.
		int tagLength = (params.tagLength == 0) ? 16 : params.tagLength;

		Cipher cipher = SystemProvider.Cipher.getInstance("AES/" + aesMode(params.blockCipherMode) + "/" + padding);
		SecretKeySpec secret = new SecretKeySpec(key.value, "AES");
		// Without an IV, the platform cipher chooses its own when encrypting, and that IV is
		// returned in out.iv. When decrypting, modes that use an IV need req.iv.
		if (req.iv == null) cipher.init(mode, secret);
		else if (gcm) cipher.init(mode, secret, new GCMParameterSpec(tagLength * 8, req.iv));
		else cipher.init(mode, secret, new IvParameterSpec(req.iv));
		// Additional data must reach a GCM cipher before any data does, so it goes in right after
		// init. Other modes ignore req.aad.
		if (gcm && req.aad != null) cipher.updateAAD(req.aad);

		byte[] data = req.data;
		// The platform GCM cipher expects the tag at the end of the ciphertext, so a separately
		// sent tag is appended. For example, 100 data bytes and a 16-byte tag become one 116-byte
		// input.
		if (mode == Cipher.DECRYPT_MODE && gcm && req.tag != null)
		{
			data = Arrays.copyOf(req.data, req.data.length + req.tag.length);
			System.arraycopy(req.tag, 0, data, req.data.length, req.tag.length);
		}
		byte[] result;
		try
		{
			// A mismatched tag becomes the vendor TAG_INVALID reason, so the caller can tell it
			// apart from other failures.
			result = cipher.doFinal(data);
		}
		catch (AEADBadTagException e)
		{
			throw new Engine.Failure(TAG_INVALID, "Authentication tag does not match");
		}
		// Decryption returns the plaintext here; only encryption goes on to fill the response.
		if (out == null) return (result);
		if (req.iv == null) out.iv = cipher.getIV();
		if (gcm == false) return (result);
		// The platform appends the tag to GCM ciphertext, so the last tagLength bytes are split
		// off. For example, 100 plaintext bytes give 116 output bytes: the last 16 become out.tag
		// and the first 100 are returned.
		out.tag = Arrays.copyOfRange(result, result.length - tagLength, result.length);
		return (Arrays.copyOf(result, result.length - tagLength));
	}

	private static DataResponse mac(Engine.Obj key, MACRequest req) throws GeneralSecurityException
	{
		require(key, KMIP.UsageMask.MACGenerate, "MAC");
		if (key.objectType != KMIP.ObjectType.SymmetricKey) throw invalid("Not a secret key");
		// The algorithm comes from params.cryptoAlg when set, and otherwise from the key itself,
		// so a key of algorithm 9 with no parameters gives HmacSHA256. The key bytes are used as
		// they are, whatever hash is chosen.
		int alg = (req.params == null || req.params.cryptoAlg == 0) ? key.alg : req.params.cryptoAlg;
		String name;
		switch (alg)
		{
		case 7: name = "HmacSHA1"; break;
		case 9: name = "HmacSHA256"; break;
		case 10: name = "HmacSHA384"; break;
		case 11: name = "HmacSHA512"; break;
		default: throw invalid("MAC algorithm not supported: " + alg);
		}
		Mac mac = SystemProvider.Mac.getInstance(name);
		mac.init(new SecretKeySpec(key.value, name));
		MACResponse out = new MACResponse();
		out.data = mac.doFinal(req.data);
		return (out);
	}

	/**
	 * ECDH with the peer point (an OCTET STRING of its octets) answers the x coordinate of the
	 * shared point. The PRF answers secretSize bytes of HMAC-SHA256 keyed with the key's value
	 * over a 4-byte big-endian counter (from 1) and the data, the blocks concatenated.
	 */
	private static DataResponse derive(Engine.Obj key, DyDeriveRequest req) throws GeneralSecurityException
	{
		require(key, KMIP.UsageMask.DeriveKey, "derive");
		// The algorithm is read from params only, so without params it is 0 and the request is
		// refused.
		int alg = (req.params == null) ? 0 : req.params.cryptoAlg;
		DyDeriveResponse out = new DyDeriveResponse();
		if (alg == 14)
		{
			requireKey(key, 26);
			// The curve comes from the key's public half, so key.pub must be an ECPublicKey. The
			// peer point is rebuilt on that same curve before the shared secret is computed.
			EC.Curve curve = EC.getCurve((ECPublicKey)key.pub);
			// The data must be a DER OCTET STRING (tag 0x04), and its content is the encoded
			// point.
			byte[] oct = new DER.Parser(req.data).getTagBytes((byte)0x04);
			ECPublicKey peer = (ECPublicKey)SystemProvider.KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(curve.fromOct(oct), curve.spec));
			out.data = EC.ecdh((ECPrivateKey)key.prv, peer);
		}
		else if (alg == PRF)
		{
			requireKey(key, PRF);
			// A size of zero or less is refused before any MAC work.
			if (req.secretSize <= 0) throw invalid("Invalid secret size");
			Mac mac = SystemProvider.Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.value, "HmacSHA256"));
			out.data = new byte[req.secretSize];
			byte[] data = (req.data == null) ? new byte[0] : req.data;
			// Each pass MACs the 4-byte counter and then the data, and doFinal resets the Mac for
			// the next block. For 40 bytes, counter 1 fills bytes 0 to 31, counter 2 gives its
			// first 8 bytes, and the loop stops with pos at 40.
			for (int counter = 1, pos = 0; pos < out.data.length; ++counter)
			{
				byte[] count = new byte[4];
				Converter.setBE4(count, 0, counter);
				mac.update(count);
				byte[] block = mac.doFinal(data);
				int n = Math.min(block.length, out.data.length - pos);
				System.arraycopy(block, 0, out.data, pos, n);
				pos += n;
			}
		}
		else throw invalid("Derivation not supported: " + alg);
		return (out);
	}
}
