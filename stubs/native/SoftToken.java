/*
 * STAND-IN for the native PKCS#11 library (libdypkcs11), which can't be had here. dypkcs11.c hands
 * every native method of com.evderex.pkcs11.Library to the static method of the same name here.
 * This is a software token, in memory for the life of the JVM:
 * - slots by name: one, the default slot, named "default" (id 0);
 * - objects by label and uid: certificates, private and secret keys that callers import or
 *   generate, and PRF keys made by -Dsofttoken.prf=LABEL[:REPLACED],... in the default slot
 *   (LABEL:REPLACED replaces the key REPLACED, named before it);
 * - of the mechanisms, the SHA-1/256/384/512 digests and those of TABLE: key pairs generated
 *   (RSA, EC, Ed25519), RSA PKCS#1 v1.5, raw and OAEP decryption, RSA PKCS#1 v1.5 and PSS, ECDSA
 *   and Ed25519 signatures and ECDH, done by the platform; EC-Schnorr, its own code (schnorr);
 *   LIMA, a plain stand-in (LIMA keys are RSA-2048 key pairs with OAEP and SHA-256, not the
 *   lattice scheme, which no served package offers); secret keys (AES, AES-XTS, AES-SIV, DESede,
 *   generic for HMAC) generated; AES ECB, CBC, OFB, CFB, CTR, GCM and key wrap, DESede ECB, CBC,
 *   OFB and CFB, HMAC, and GMAC (GCM over the data as AAD), done by the platform; AES-CCM and
 *   CMAC by Bouncy Castle; AES-SIV (RFC 5297) by the siv-mode package; AES-XTS by
 *   com.quanetix.common.crypto.AES (data unit 0);
 * - self-signed X.509 certificates (version 1) signed with an RSA, EC or Ed25519 key it holds;
 * - PRF derivation: HMAC-SHA256 keyed with the PRF key over a 4-byte counter (from 1), purpose,
 *   key type and tweak, the blocks concatenated.
 */
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_GCM_PARAMS;
import com.evderex.pkcs11.Library;
import com.evderex.pkcs11.Utils;
import com.quanetix.common.Converter;
import com.quanetix.common.crypto.AES;
import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.DER;
import com.quanetix.common.crypto.EC;
import com.quanetix.common.crypto.SystemProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.IntStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.cryptomator.siv.SivMode;

public final class SoftToken {
	static final int CKR_SLOT_ID_INVALID = 0x03, CKR_FUNCTION_FAILED = 0x06, CKR_ATTRIBUTE_SENSITIVE = 0x11,
		CKR_ATTRIBUTE_TYPE_INVALID = 0x12, CKR_ATTRIBUTE_VALUE_INVALID = 0x13, CKR_KEY_HANDLE_INVALID = 0x60,
		CKR_KEY_FUNCTION_NOT_PERMITTED = 0x68, CKR_MECHANISM_INVALID = 0x70, CKR_OBJECT_HANDLE_INVALID = 0x82,
		CKR_BUFFER_TOO_SMALL = 0x150, CKR_KEY_TYPE_INCONSISTENT = 0x63,
		CKR_MECHANISM_PARAM_INVALID = 0x71, CKR_KEY_SIZE_RANGE = 0x62;
	static final int ENCRYPT = Library.USAGE_ENCRYPT, DECRYPT = Library.USAGE_DECRYPT, SIGN = Library.USAGE_SIGN,
		DERIVE = Library.USAGE_DERIVE, CRYPT = ENCRYPT | DECRYPT, RSA_KEY = Library.CKK_RSA, EC_KEY = Library.CKK_EC,
		ED_KEY = Library.CKK_EDDSA, LIMA_KEY = Library.CKK_LIMA, AES_KEY = Library.CKK_AES, XTS_KEY = Library.CKK_AES_XTS,
		SIV_KEY = Library.CKK_AES_SIV, DES3_KEY = Library.CKK_DES3, SECRET_KEY = Library.CKK_GENERIC_SECRET;
	static final Provider BC = new BouncyCastleProvider();
	static final int SCHNORR = 0x80007E90;
	/** CKM_SHA_1, CKM_SHA256, CKM_SHA384, CKM_SHA512 and their platform names. */
	static final int[] MECHS = {0x220, 0x250, 0x260, 0x270};
	static final String[] HASHES = {"SHA1", "SHA256", "SHA384", "SHA512"};
	static final String[] RSA_OIDS = {"1.2.840.113549.1.1.5", "1.2.840.113549.1.1.11", "1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13"};
	static final String[] EC_OIDS = {"1.2.840.10045.4.1", "1.2.840.10045.4.3.2", "1.2.840.10045.4.3.3", "1.2.840.10045.4.3.4"};
	static final String LIMA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	/**
	 * The other mechanisms: number, key type, the usages it serves (0: it generates the key), the
	 * algorithm that does the work and, for a secret key's generation, the sizes it takes in bytes
	 * (null: any).
	 */
	static final Object[][] TABLE = {
		{0x0, RSA_KEY, 0, "RSA"}, {0x1, RSA_KEY, SIGN, "NONEwithRSA"}, {0x1, RSA_KEY, DECRYPT, "RSA/ECB/PKCS1Padding"},
		{0x3, RSA_KEY, DECRYPT, "RSA/ECB/NoPadding"}, {0x9, RSA_KEY, DECRYPT, "RSA/ECB/OAEPPadding"}, {0x6, RSA_KEY, SIGN, "SHA1withRSA"},
		{0x40, RSA_KEY, SIGN, "SHA256withRSA"}, {0x41, RSA_KEY, SIGN, "SHA384withRSA"}, {0x42, RSA_KEY, SIGN, "SHA512withRSA"},
		{0xD, RSA_KEY, SIGN, "RSASSA-PSS"},
		{0x1040, EC_KEY, 0, "EC"}, {0x1041, EC_KEY, SIGN, "NONEwithECDSA"}, {0x1042, EC_KEY, SIGN, "SHA1withECDSA"},
		{0x1044, EC_KEY, SIGN, "SHA256withECDSA"}, {0x1045, EC_KEY, SIGN, "SHA384withECDSA"}, {0x1046, EC_KEY, SIGN, "SHA512withECDSA"},
		{0x1050, EC_KEY, DERIVE, "ECDH"}, {SCHNORR, EC_KEY, SIGN, "SHA-256"},
		{0x80007E82, ED_KEY, 0, "Ed25519"}, {0x80007E81, ED_KEY, SIGN, "Ed25519"},
		{0x80007E52, LIMA_KEY, 0, "RSA"}, {0x80007E52, LIMA_KEY, CRYPT, LIMA},
		{0x1080, AES_KEY, 0, "AES", new int[] {16, 24, 32}}, {0x1081, AES_KEY, CRYPT, "AES/ECB/NoPadding"},
		{0x1082, AES_KEY, CRYPT, "AES/CBC/NoPadding"}, {0x2104, AES_KEY, CRYPT, "AES/OFB/NoPadding"},
		{0x2107, AES_KEY, CRYPT, "AES/CFB/NoPadding"}, {0x1086, AES_KEY, CRYPT, "AES/CTR/NoPadding"},
		{0x1087, AES_KEY, CRYPT, "AES/GCM/NoPadding"}, {0x1088, AES_KEY, CRYPT, "AES/CCM/NoPadding"},
		{0x2109, AES_KEY, CRYPT, "AES/KW/NoPadding"}, {0x108A, AES_KEY, SIGN, "AESCMAC"}, {0x108E, AES_KEY, SIGN, "GMAC"},
		{0x80007E42, XTS_KEY, 0, "AES", new int[] {32, 64}}, {0x80007E41, XTS_KEY, CRYPT, "XTS"},
		{0x80007E02, SIV_KEY, 0, "AES", new int[] {32, 48, 64}}, {0x80007E01, SIV_KEY, CRYPT, "SIV"},
		{0x131, DES3_KEY, 0, "DESede", new int[] {24}}, {0x132, DES3_KEY, CRYPT, "DESede/ECB/NoPadding"},
		{0x133, DES3_KEY, CRYPT, "DESede/CBC/NoPadding"}, {0x150, DES3_KEY, CRYPT, "DESede/OFB/NoPadding"},
		{0x152, DES3_KEY, CRYPT, "DESede/CFB/NoPadding"},
		{0x350, SECRET_KEY, 0, "Hmac", null}, {0x221, SECRET_KEY, SIGN, "HmacSHA1"}, {0x251, SECRET_KEY, SIGN, "HmacSHA256"},
		{0x261, SECRET_KEY, SIGN, "HmacSHA384"}, {0x271, SECRET_KEY, SIGN, "HmacSHA512"},
	};

	static final class Obj {
		int handle, objClass, keyType = -1, flags;
		String label;
		long uid, replaced, created = System.currentTimeMillis();
		byte[] value;
		PrivateKey prv;
		PublicKey pub;
	}

	static final String SLOT = "default";
	static final List<Obj> objects = new ArrayList<Obj>();
	static int lastHandle = 0;

	static {
		for (String prf : System.getProperty("softtoken.prf", "").split(",")) {
			if (prf.isEmpty()) continue;
			String[] names = prf.split(":");
			Obj obj = add(Library.CKO_SECRET_KEY, names[0], CryptoRandom.generate(32), DERIVE);
			if (names.length > 1) obj.replaced = find(Library.CKO_SECRET_KEY, names[1]).uid;
		}
	}

	static Obj add(int objClass, String label, byte[] value, int flags) {
		Obj obj = new Obj();
		obj.handle = ++lastHandle;
		obj.objClass = objClass;
		obj.value = value;
		obj.flags = flags;
		obj.uid = ByteBuffer.wrap(CryptoRandom.generate(8)).getLong() | 1;
		obj.label = (label != null) ? label : Long.toHexString(obj.uid);
		objects.add(obj);
		return obj;
	}

	static Obj find(int objClass, String label) {
		for (Obj obj : objects)
			if (obj.objClass == objClass && obj.label.equals(label)) return obj;
		return null;
	}

	static Obj object(int slot, int handle, int rv) throws CKException {
		checkSlot(slot);
		for (Obj obj : objects)
			if (obj.handle == handle) return obj;
		throw new CKException(rv);
	}

	static void checkSlot(int slot) throws CKException {
		if (slot != 0) throw new CKException(CKR_SLOT_ID_INVALID);
	}

	static int hash(int mech) throws CKException {
		for (int i = 0; i < MECHS.length; i++)
			if (MECHS[i] == mech) return i;
		throw new CKException(CKR_MECHANISM_INVALID);
	}

	/**
	 * The row of TABLE of that mechanism and usage.
	 */
	static Object[] row(int mech, int usage) throws CKException {
		for (Object[] row : TABLE)
			if ((int) row[0] == mech && (usage == 0 ? (int) row[2] == 0 : ((int) row[2] & usage) != 0)) return row;
		throw new CKException(CKR_MECHANISM_INVALID);
	}

	public static synchronized long C_GetMechanismList(int slot, int[] mechs) {
		if (slot != -1 && slot != 0) return (long) CKR_SLOT_ID_INVALID << 32;
		int[] all = IntStream.concat(IntStream.of(MECHS), Arrays.stream(TABLE).mapToInt(row -> (int) row[0])).distinct().toArray();
		if (mechs != null && mechs.length < all.length) return (long) CKR_BUFFER_TOO_SMALL << 32 | all.length;
		if (mechs != null) System.arraycopy(all, 0, mechs, 0, all.length);
		return all.length;
	}

	public static synchronized int findSlot(String name) {
		return (name == null || name.equals(SLOT)) ? 0 : -1;
	}

	public static synchronized String getSlotName(int slot) {
		return (slot == 0) ? SLOT : null;
	}

	public static synchronized int[] findObjects(int slot, int objClass, String label, long uid) throws CKException {
		checkSlot(slot);
		return objects.stream().filter(obj -> obj.objClass == objClass
			&& (label == null || label.equals(obj.label)) && (uid == 0 || uid == obj.uid)).mapToInt(obj -> obj.handle).toArray();
	}

	static byte[] number(long value) {
		byte[] out = new byte[8];
		Utils.uidToBytes(value, out, 0);
		return out;
	}

	public static synchronized byte[] getAttribute(int slot, int handle, int type) throws CKException {
		Obj obj = object(slot, handle, CKR_OBJECT_HANDLE_INVALID);
		if (type == Library.CKA_LABEL) return obj.label.getBytes(StandardCharsets.UTF_8);
		if (type == Library.CKA_UID) return number(obj.uid);
		if (type == Library.CKA_CREATED) return number(obj.created);
		if (type == Library.CKA_VALUE && obj.objClass == Library.CKO_CERTIFICATE) return obj.value;
		if (type == Library.CKA_VALUE) throw new CKException(CKR_ATTRIBUTE_SENSITIVE);
		if (type == Library.CKA_KEY_TYPE && obj.keyType != -1) return number(obj.keyType);
		if (type == Library.CKA_PUBLIC_KEY_INFO && obj.pub != null) return obj.pub.getEncoded();
		if (type == Library.CKA_REPLACED_UID && obj.replaced != 0) return number(obj.replaced);
		throw new CKException(CKR_ATTRIBUTE_TYPE_INVALID);
	}

	/**
	 * A private key's public key is the token's own work: from the CRT values of RSA, d*G of EC.
	 */
	public static synchronized int createObject(int slot, int objClass, String label, byte[] value, int flags) throws CKException {
		checkSlot(slot);
		try {
			if (objClass == Library.CKO_CERTIFICATE) {
				CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
				return add(objClass, label, value, flags).handle;
			}
			if (objClass != Library.CKO_PRIVATE_KEY) throw new CKException(CKR_ATTRIBUTE_VALUE_INVALID);
			PrivateKey prv;
			PublicKey pub;
			try {
				prv = SystemProvider.KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(value));
				RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) prv;
				pub = SystemProvider.KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
			} catch (GeneralSecurityException e) {
				prv = SystemProvider.KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(value));
				pub = EC.getPublicKey((ECPrivateKey) prv);
			}
			Obj obj = add(objClass, label, null, flags);
			obj.prv = prv;
			obj.pub = pub;
			obj.keyType = (prv instanceof ECPrivateKey) ? Library.CKK_EC : Library.CKK_RSA;
			return obj.handle;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CKException(CKR_ATTRIBUTE_VALUE_INVALID);
		}
	}

	public static synchronized void destroyObject(int slot, int handle) throws CKException {
		objects.remove(object(slot, handle, CKR_OBJECT_HANDLE_INVALID));
	}

	public static synchronized void setAttribute(int slot, int handle, int type, byte[] value) throws CKException {
		Obj obj = object(slot, handle, CKR_OBJECT_HANDLE_INVALID);
		if (type != Library.CKA_LABEL) throw new CKException(CKR_ATTRIBUTE_TYPE_INVALID);
		obj.label = new String(value, StandardCharsets.UTF_8);
	}

	public static synchronized int generateKey(int slot, int mech, Object params, String label, int flags) throws CKException {
		checkSlot(slot);
		Object[] row = row(mech, 0);
		if (row.length > 4) {
			byte[] value = (params instanceof byte[]) ? (byte[]) params : CryptoRandom.generate((Integer) params / 8);
			if (row[4] != null ? IntStream.of((int[]) row[4]).noneMatch(size -> size == value.length) : value.length == 0) throw new CKException(CKR_KEY_SIZE_RANGE);
			Obj obj = add(Library.CKO_SECRET_KEY, label, value, flags);
			obj.keyType = (int) row[1];
			return obj.handle;
		}
		try {
			KeyPairGenerator gen = SystemProvider.KeyPairGenerator.getInstance((String) row[3]);
			if (params != null) gen.initialize((AlgorithmParameterSpec) params);
			KeyPair pair = gen.generateKeyPair();
			Obj obj = add(Library.CKO_PRIVATE_KEY, label, null, flags);
			obj.prv = pair.getPrivate();
			obj.pub = pair.getPublic();
			obj.keyType = (int) row[1];
			return obj.handle;
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new CKException(CKR_MECHANISM_PARAM_INVALID);
		}
	}

	/**
	 * Private-key work: sign, decrypt and derive (ECDH); encrypt only for LIMA, whose public key
	 * the platform can't use. Secret-key work: encrypt, decrypt and MACs (signed).
	 */
	public static synchronized byte[] operate(int slot, int key, int mech, int usage, Object params, byte[] data) throws CKException {
		Obj obj = object(slot, key, CKR_KEY_HANDLE_INVALID);
		Object[] row = row(mech, usage);
		if ((int) row[1] != obj.keyType) throw new CKException(CKR_KEY_TYPE_INCONSISTENT);
		if ((obj.flags & usage) == 0) throw new CKException(CKR_KEY_FUNCTION_NOT_PERMITTED);
		String alg = (String) row[3];
		try {
			if (mech == SCHNORR) return schnorr((ECPrivateKey) obj.prv, data);
			if (obj.objClass == Library.CKO_SECRET_KEY) return secret(obj, alg, usage, params, data);
			if (usage == SIGN) {
				Signature signature = SystemProvider.Signature.getInstance(alg);
				signature.initSign(obj.prv);
				if (params != null) signature.setParameter((AlgorithmParameterSpec) params);
				signature.update(data);
				return signature.sign();
			}
			if (usage == DERIVE) {
				KeyAgreement agreement = SystemProvider.KeyAgreement.getInstance(alg);
				agreement.init(obj.prv);
				agreement.doPhase((PublicKey) params, true);
				return agreement.generateSecret();
			}
			Cipher cipher = SystemProvider.Cipher.getInstance(alg);
			cipher.init(usage == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, usage == ENCRYPT ? obj.pub : obj.prv,
				(AlgorithmParameterSpec) params);
			return cipher.doFinal(data);
		} catch (BadPaddingException e) {
			throw new CKException(Library.CKR_ENCRYPTED_DATA_INVALID);
		} catch (GeneralSecurityException | ClassCastException | IllegalArgumentException | NullPointerException e) {
			throw new CKException(CKR_MECHANISM_PARAM_INVALID);
		}
	}

	static byte[] secret(Obj obj, String alg, int usage, Object params, byte[] data) throws GeneralSecurityException {
		SecretKeySpec key = new SecretKeySpec(obj.value, obj.keyType == DES3_KEY ? "DESede" : "AES");
		CK_GCM_PARAMS gcm = (params instanceof CK_GCM_PARAMS) ? (CK_GCM_PARAMS) params : null;
		if (alg.equals("XTS")) return (usage == ENCRYPT) ? AES.XTS.encrypt(obj.value, data) : AES.XTS.decrypt(obj.value, data);
		if (alg.equals("SIV")) {
			byte[][] aad = (gcm.pAAD == null) ? new byte[0][] : new byte[][] {gcm.pAAD};
			return (usage == ENCRYPT) ? new SivMode().encrypt(key, data, aad) : new SivMode().decrypt(key, data, aad);
		}
		if (alg.equals("GMAC")) {
			Cipher cipher = SystemProvider.Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, ((IvParameterSpec) params).getIV()));
			cipher.updateAAD(data);
			return cipher.doFinal();
		}
		if (usage == SIGN) {
			Mac mac = alg.equals("AESCMAC") ? Mac.getInstance(alg, BC) : SystemProvider.Mac.getInstance(alg);
			mac.init(key);
			return mac.doFinal(data);
		}
		Cipher cipher = alg.contains("CCM") ? Cipher.getInstance(alg, BC) : SystemProvider.Cipher.getInstance(alg);
		cipher.init(usage == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, (gcm != null) ? new GCMParameterSpec(gcm.ulTagBits, gcm.pIv) : (AlgorithmParameterSpec) params);
		if (gcm != null && gcm.pAAD != null) cipher.updateAAD(gcm.pAAD);
		return cipher.doFinal(data);
	}

	/**
	 * EC-Schnorr as EC-SDSA (ISO/IEC 14888-3, the optimized form) with SHA-256: k random, e =
	 * SHA-256(x(kG) || M), s = (k + e*d) mod n (e read as a number mod n); the signature is e || s,
	 * s in the curve's size.
	 */
	static byte[] schnorr(ECPrivateKey prv, byte[] msg) {
		EC.Curve curve = EC.getCurve(prv.getParams());
		BigInteger k = new BigInteger(1, CryptoRandom.generate(curve.size + 8)).mod(curve.order.subtract(BigInteger.ONE)).add(BigInteger.ONE);
		MessageDigest sha = SystemProvider.MessageDigest.getInstance("SHA-256");
		sha.update(Converter.bigNumToBin(curve.mul(k, curve.generator).getAffineX(), curve.size));
		byte[] e = sha.digest(msg);
		byte[] out = Arrays.copyOf(e, e.length + curve.size);
		Converter.bigNumToBin(k.add(new BigInteger(1, e).mod(curve.order).multiply(prv.getS())).mod(curve.order), out, e.length, curve.size);
		return out;
	}

	public static synchronized byte[] digest(int slot, int mech, byte[] data) throws CKException {
		checkSlot(slot);
		return SystemProvider.MessageDigest.getInstance(HASHES[hash(mech)].replace("SHA", "SHA-")).digest(data);
	}

	static String utcTime(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/**
	 * Certificate ::= SEQUENCE { tbs, signature algorithm, BIT STRING signature }, with tbs ::=
	 * SEQUENCE { serial, signature algorithm, issuer, validity, subject, public key info }.
	 */
	public static synchronized byte[] selfSign(int slot, int key, int mech, char[] subject, byte[] serial, int days) throws CKException {
		Obj obj = object(slot, key, CKR_KEY_HANDLE_INVALID);
		if (obj.prv == null || obj.keyType == Library.CKK_LIMA) throw new CKException(CKR_KEY_HANDLE_INVALID);
		if ((obj.flags & SIGN) == 0) throw new CKException(CKR_KEY_FUNCTION_NOT_PERMITTED);
		int hash = hash(mech);
		boolean rsa = obj.keyType == Library.CKK_RSA, ed = obj.keyType == ED_KEY;
		DER.Builder alg = new DER.Builder().beginSequence().addOid(ed ? "1.3.101.112" : rsa ? RSA_OIDS[hash] : EC_OIDS[hash]);
		byte[] algId = (rsa ? alg.addNull() : alg).end().toByteArray();
		byte[] name = new javax.security.auth.x500.X500Principal(new String(subject)).getEncoded();
		long now = System.currentTimeMillis() / 1000 * 1000;
		byte[] tbs = new DER.Builder().beginSequence()
			.add((byte) 0x02, serial != null ? serial : new BigInteger(1, CryptoRandom.generate(8)).toByteArray())
			.add(algId).add(name)
			.beginSequence().add((byte) 0x17, utcTime(now)).add((byte) 0x17, utcTime(now + days * 86400000L)).end()
			.add(name).add(obj.pub.getEncoded())
			.end().toByteArray();
		try {
			Signature signature = SystemProvider.Signature.getInstance(ed ? "Ed25519" : HASHES[hash] + (rsa ? "withRSA" : "withECDSA"));
			signature.initSign(obj.prv);
			signature.update(tbs);
			return new DER.Builder().beginSequence().add(tbs).add(algId).addBitString(signature.sign()).end().toByteArray();
		} catch (GeneralSecurityException e) {
			throw new CKException(CKR_FUNCTION_FAILED);
		}
	}

	public static synchronized byte[] derive(int slot, int key, int purpose, byte[] tweak, int keyType, int bits) throws CKException {
		Obj obj = object(slot, key, CKR_KEY_HANDLE_INVALID);
		if (obj.objClass != Library.CKO_SECRET_KEY) throw new CKException(CKR_KEY_HANDLE_INVALID);
		if ((obj.flags & DERIVE) == 0) throw new CKException(CKR_KEY_FUNCTION_NOT_PERMITTED);
		try {
			Mac mac = SystemProvider.Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(obj.value, "HmacSHA256"));
			byte[] out = new byte[bits / 8];
			for (int counter = 1, pos = 0; pos < out.length; counter++, pos += 32) {
				mac.update(ByteBuffer.allocate(12).putInt(counter).putInt(purpose).putInt(keyType).array());
				byte[] block = mac.doFinal(tweak);
				System.arraycopy(block, 0, out, pos, Math.min(32, out.length - pos));
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new CKException(CKR_FUNCTION_FAILED);
		}
	}
}
