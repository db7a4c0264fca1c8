package com.evderex.provider;

import com.evderex.cryptoki.Native;
import com.evderex.pkcs11.CKException;
import com.evderex.pkcs11.CK_MECHANISM_INFO;
import com.evderex.pkcs11.Library;
import com.evderex.pkcs11.Session;
import com.evderex.pkcs11.Slot;
import com.quanetix.provider.UBCryptoProvider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * EvdeRex cryptographic service provider.
 */
public final class DYCryptoProvider extends java.security.Provider {
	public static final String NAME = "DYADIC";
	private static final long serialVersionUID = 1L;
	/**
	 * Null when the native library is not loaded. Each natively configured provider constructor
	 * replaces it, so the most recently built provider decides which store this returns.
	 */
	static KeyStore defaultKeyStore = null;
	/**
	 * Cache of one KeyStore per partition name. getKeyStoreBySlot and the static initializer share
	 * it, so a partition is never given two store objects.
	 */
	private static Map<String,KeyStore> stores = new HashMap<String,KeyStore>();
	Slot slot = null;

	private static CK_MECHANISM_INFO mechInfo = new CK_MECHANISM_INFO();
	/**
	 * Set together with the proxy provider's flag in allowPrivateKeyWithoutCertificate, so the
	 * native and proxy paths agree.
	 */
	static boolean allowedPrivateKeyWithoutCertificate = false;

	static {
		// Only with the native library loaded is the default partition's store created and cached
		// under its name. Later lookups for that partition then return this same instance.
		if (Native.loaded) {
			Slot slot = Slot.getDefault();
			defaultKeyStore = new KeyStore(slot);
			stores.put(slot.getName(), defaultKeyStore);
		}
	}

	public DYCryptoProvider() {
		this(null);
	}

	public static KeyStore getDefaultKeyStore() {
		return defaultKeyStore;
	}

	/**
	 * Linear scan. An empty list (the mechanism query failed or returned nothing) makes every
	 * check false, so no hardware-gated service is registered.
	 */
	private static boolean isHwMech(int [] mechs, int mech) {
		for (int i=0; i < mechs.length; i++)
			if (mechs[i] == mech) return true;
		return false;
	}

	/**
	 * Builds a "|"-separated attribute value. For example, PKCS1PADDING then NOPADDING gives
	 * "PKCS1PADDING|NOPADDING"; the first item gets no leading separator.
	 */
	private static void appendMode(StringBuffer buf, String mode) {
		if (buf.length() > 0) buf.append("|");
		buf.append(mode);
	}
	
	/**
	 * Returns a new provider configured with 'args'. 'args' specifies the name of the DYADIC EKM
	 * partition which should be used. Examining the following system property and environment
	 * variable (in this order) is done only if 'args' is null or empty:
	 * <ul>
	 * <li>First, the <B>ekm.partition</B> system property is consulted. If it is set,
	 * its value is used to select the partition.</li>
	 * <li>Second, the <B>EKM_PARTITION</B> environment variable is consulted. If it is set,
	 * its value is used to select the partition.</li>
	 * </ul>
	 * If a partition specification is not found, then the Default partition will be used.
	 * If the specified partition is not found, then an exception will be thrown.
	 */
	@Override
	public Provider configure(String args) {
		// Leaves this provider untouched and returns a separately configured instance.
		return new DYCryptoProvider(args);
	}
	
	// Instructs the provider to allow or not allow usage of a private key without its
	// associated certificate.
	public static void allowPrivateKeyWithoutCertificate(boolean allow) {
		allowedPrivateKeyWithoutCertificate = allow;
		// The proxy provider keeps its own copy of this setting, so both must be updated together.
		UBCryptoProvider.allowPrivateKeyWithoutCertificate(allow);
	}
	
	/**
	 * Initializes the object. 'args' specifies the name of the DYADIC EKM partition
	 * which should be used. Examining the following system property and environment
	 * variable (in this order) is done only if 'args' is null or empty:
	 * <ul>
	 * <li>First, the <B>ekm.partition</B> system property is consulted. If it is set,
	 * its value is used to select the partition.</li>
	 * <li>Second, the <B>EKM_PARTITION</B> environment variable is consulted. If it is set,
	 * its value is used to select the partition.</li>
	 * </ul>
	 * If a partition specification is not found, then the Default partition will be used.
	 * If the specified partition is not found, then an exception will be thrown.
	 * If the native library is not available (or UKC_NO_NATIVE is "1"), the services are
	 * registered through the UBCryptoProvider proxy instead.
	 */
	public DYCryptoProvider(String args) {
		super(DYCryptoProvider.NAME, 1.0, "EvdeRex EKM security provider");

		// The hardware-backed registration runs only when the library is loaded and UKC_NO_NATIVE
		// is not exactly "1". Any other value, or none, keeps the native path.
		if (!"1".equals(System.getenv("UKC_NO_NATIVE")) && Native.loaded) {
			// An empty string counts as unset, same as null, so the system property and then the
			// environment variable are consulted.
			if (args != null && !args.isEmpty()) {
			}
			else
				args = System.getProperty("ekm.partition");
	
			if (args != null && !args.isEmpty()) {
			}
			else
				args = System.getenv().get("EKM_PARTITION");
	
			if (args != null && !args.isEmpty())
				this.slot = Slot.find(args);
			else
				this.slot = Slot.getDefault();
	
			// Reached when the named partition, or the default one, cannot be resolved. If nothing
			// named a partition, the message shows "null".
			if (this.slot == null) throw new ProviderException(String.format("Partition %s not found", args));
	
			// Taken from the shared cache rather than created, so stores already handed out for
			// this partition stay valid.
			defaultKeyStore = getKeyStoreBySlot(this.slot);
			String pkg = this.getClass().getPackage().getName() + ".";
	
			// Query the list of mechanisms supported by the hardware.
			long rc = Library.C_GetMechanismList(-1, null);
			// The result packs an error code and a count into one long. The first call passes no
			// array just to learn how many mechanisms there are.
			int err = Library.rvErr(rc);
			int cnt = Library.rvValue(rc);
			// On error the list is treated as empty. Only the digests and the KeyStore service
			// then get registered.
			if (err != 0) cnt = 0;
			int[] mechs = new int[cnt];
			if (cnt > 0) Library.C_GetMechanismList(-1, mechs);
	
			// Every RSA service below depends on this key-generation mechanism being present.
			// Without it, no RSA key factory, cipher or signature is registered, even if the other
			// RSA mechanisms exist.
			if (isHwMech(mechs, 0)) {
				// Generate public/private keys of RSA in hardware.
				String rsaKeyClasses = "java.security.interfaces.RSAPublicKey|java.security.interfaces.RSAPrivateKey";
	
				// Key factory for RSA
				put("KeyFactory.RSA", pkg + "RSAKeyFactory");
				put("KeyPairGenerator.RSA", pkg + "RSAKeyPairGenerator");
				put("Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1", "RSA");
				put("Alg.Alias.KeyPairGenerator.OID.1.2.840.113549.1.1", "RSA");
	
				// Implement hardware mechanisms of RSA supported by the Cipher class.
				boolean pkcs1Padding = isHwMech(mechs, 1);
				// Collects only the paddings the hardware can do, so Cipher.RSA advertises nothing
				// it cannot perform.
				StringBuffer paddings = new StringBuffer();
				if (pkcs1Padding) appendMode(paddings,"PKCS1PADDING");
				if (isHwMech(mechs, 3)) appendMode(paddings,"NOPADDING");
				 
				if (isHwMech(mechs, 9)) {
					appendMode(paddings,"OAEPPADDING"
							+"|OAEPWITHSHA1ANDMGF1PADDING"
							+"|OAEPWITHSHA-1ANDMGF1PADDING"
							+"|OAEPWITHSHA-256ANDMGF1PADDING"
							+"|OAEPWITHSHA-384ANDMGF1PADDING"
							+"|OAEPWITHSHA-512ANDMGF1PADDING");
				}

				// Cipher.RSA is registered only if at least one padding mechanism exists.
				// Otherwise it would appear with an empty padding list.
				if (paddings.length() > 0) {
					put("Cipher.RSA", pkg + "RSACipher");
					put("Cipher.RSA SupportedModes", "ECB");
					put("Cipher.RSA SupportedKeyClasses", rsaKeyClasses);
					put("Cipher.RSA SupportedPaddings", paddings.toString());
				}
	
				// Implement hardware mechanisms of RSA supported by the Signature class.
				if (pkcs1Padding) {
					// Raw RSA signing reuses the same mechanism as PKCS1 cipher padding, which is
					// why it shares the pkcs1Padding flag.
					put("Signature.NONEwithRSA SupportedKeyClasses", rsaKeyClasses);
					put("Signature.NONEwithRSA", pkg + "RSASignature$NONEwithRSA");
				}
	
				if (isHwMech(mechs, 6)) {
					put("Signature.SHA1withRSA SupportedKeyClasses", rsaKeyClasses);
					put("Signature.SHA1withRSA", pkg + "RSASignature$SHA1withRSA");
					put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
					put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.5", "SHA1withRSA");
					put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA1withRSA");
				}
	
				if (isHwMech(mechs, 64)) {
					put("Signature.SHA256withRSA SupportedKeyClasses", rsaKeyClasses);
					put("Signature.SHA256withRSA", pkg + "RSASignature$SHA256withRSA");
					put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256withRSA");
					put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.11", "SHA256withRSA");
				}
	
				if (isHwMech(mechs, 65)) {
					put("Signature.SHA384withRSA SupportedKeyClasses", rsaKeyClasses);
					put("Signature.SHA384withRSA", pkg + "RSASignature$SHA384withRSA");
					put("Alg.Alias.Signature.1.2.840.113549.1.1.12", "SHA384withRSA");
					put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.12", "SHA384withRSA");
				}
	
				if (isHwMech(mechs, 66)) {
					put("Signature.SHA512withRSA SupportedKeyClasses", rsaKeyClasses);
					put("Signature.SHA512withRSA", pkg + "RSASignature$SHA512withRSA");
					put("Alg.Alias.Signature.1.2.840.113549.1.1.13", "SHA512withRSA");
					put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.13", "SHA512withRSA");
				}

				if (isHwMech(mechs, 13)) {
					put("Signature.RSASSA-PSS", pkg + "RSASignature$PSS");
					put("Signature.RSASSA-PSS SupportedKeyClasses", rsaKeyClasses);
					put("Alg.Alias.Signature.1.2.840.113549.1.1.10", "RSASSA-PSS");
					put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.10", "RSASSA-PSS");
				}
			}
	
			// As with RSA, the EC key factory, the signatures, ECDH and Schnorr are all gated on
			// this one key-generation mechanism.
			if (isHwMech(mechs, 4160)) {
				// Generate public/private keys of ECC in hardware.
				String ecKeyClasses = "java.security.interfaces.ECPublicKey|java.security.interfaces.ECPrivateKey";
	
				// Key factory for EC
				put("KeyFactory.EC", pkg + "ECKeyFactory");
				put("Alg.Alias.KeyFactory.EllipticCurve", "EC");
				put("KeyPairGenerator.EC", pkg + "ECKeyPairGenerator");
	
				if (isHwMech(mechs, 4161)) {
					// NONEwithECDSA
					put("Signature.NONEwithECDSA", pkg + "ECDSASignature$Raw");
					put("Signature.NONEwithECDSA SupportedKeyClasses", ecKeyClasses);
				}
	
				if (isHwMech(mechs, 4162)) {
					// SHA1withECDSA
					put("Signature.SHA1withECDSA", pkg + "ECDSASignature$SHA1");
					put("Signature.SHA1withECDSA SupportedKeyClasses", ecKeyClasses);
				}
	
				if (isHwMech(mechs, 4164)) {
					// SHA256withECDSA
					put("Signature.SHA256withECDSA", pkg + "ECDSASignature$SHA256");
					put("Signature.SHA256withECDSA SupportedKeyClasses", ecKeyClasses);
				}
	
				if (isHwMech(mechs, 4165)) {
					// SHA384withECDSA
					put("Signature.SHA384withECDSA", pkg + "ECDSASignature$SHA384");
					put("Signature.SHA384withECDSA SupportedKeyClasses", ecKeyClasses);
				}
	
				if (isHwMech(mechs, 4166)) {
					// SHA512withECDSA
					put("Signature.SHA512withECDSA", pkg + "ECDSASignature$SHA512");
					put("Signature.SHA512withECDSA SupportedKeyClasses", ecKeyClasses);
				}
	
				if (isHwMech(mechs, 4176)) {
					// Implement hardware mechanisms of ECC supported by the KeyAgreement class.
					put("KeyAgreement.ECDH", pkg + "ECDHKeyAgreement");
					put("KeyAgreement.ECDH SupportedKeyClasses", ecKeyClasses);
				}
				
				if (isHwMech(mechs, -2147451248)) {
					put("Signature.Schnorr", pkg + "SchnorrSignature");
					put("Signature.Schnorr SupportedKeyClasses", ecKeyClasses);
				}
			}
	
			if (isHwMech(mechs, 4224)) {
				// Generate AES encryption keys in hardware.
				put("KeyGenerator.AES", pkg + "SecretKeyGenerator$AES");
				put("SecretKeyFactory.AES", pkg + "SecretKeyFactory$AES");

				// Each AES mode is listed only when its own mechanism is present.
				StringBuffer modes = new StringBuffer();
				if (isHwMech(mechs, 4225)) appendMode(modes, "ECB");
				if (isHwMech(mechs, 4226)) appendMode(modes, "CBC");
				if (isHwMech(mechs, 8452)) appendMode(modes, "OFB128");
				if (isHwMech(mechs, 8455)) appendMode(modes, "CFB128");
				if (isHwMech(mechs, 4230)) appendMode(modes, "CTR");
				if (isHwMech(mechs, 4231)) appendMode(modes, "GCM");
				if (isHwMech(mechs, 4232)) appendMode(modes, "CCM");
				if (isHwMech(mechs, 8457)) appendMode(modes, "WRAP");
				
				// Cipher.AES requires at least one mode. The padding list below is fixed and does
				// not depend on which modes were found.
				if (modes.length() > 0) {
					put("Cipher.AES", pkg + "SecretKeyCipher$AES");
					put("Cipher.AES SupportedModes", modes.toString());
					put("Cipher.AES SupportedPaddings", "NOPADDING|PKCS5PADDING");
					put("Cipher.AES SupportedKeyFormats", "RAW");
				}

				if (isHwMech(mechs, 4234)) put("Mac.CMAC", pkg + "Mac$CMAC");
				if (isHwMech(mechs, 4238)) put("Mac.GMAC", pkg + "Mac$GMAC");
			}

			if (isHwMech(mechs, -2147451326)) {
				// Generate AES-XTS encryption keys in hardware.
				put("KeyGenerator.AESXTS", pkg + "SecretKeyGenerator$AESXTS");
				put("SecretKeyFactory.AESXTS", pkg + "SecretKeyFactory$AESXTS");

				if (isHwMech(mechs, -2147451327)) {
					put("Cipher.AESXTS", pkg + "SecretKeyCipher$AESXTS");
					put("Cipher.AESXTS SupportedModes", "XTS");
					put("Cipher.AESXTS SupportedPaddings", "NOPADDING");
					put("Cipher.AESXTS SupportedKeyFormats", "RAW");
				}
			}

			if (isHwMech(mechs, -2147451390)) {
				// Generate AES-SIV encryption keys in hardware.
				put("KeyGenerator.AESSIV", pkg + "SecretKeyGenerator$AESSIV");
				put("SecretKeyFactory.AESSIV", pkg + "SecretKeyFactory$AESSIV");

				if (isHwMech(mechs, -2147451391)) {
					put("Cipher.AESSIV", pkg + "SecretKeyCipher$AESSIV");
					put("Cipher.AESSIV SupportedModes", "SIV");
					put("Cipher.AESSIV SupportedPaddings", "NOPADDING");
					put("Cipher.AESSIV SupportedKeyFormats", "RAW");
				}
			}

			if (isHwMech(mechs, 305)) {
				put("KeyGenerator.DESede", pkg + "SecretKeyGenerator$DES3");
				put("SecretKeyFactory.DESede", pkg + "SecretKeyFactory$DES3");

				StringBuffer modes = new StringBuffer();
				if (isHwMech(mechs, 306)) appendMode(modes, "ECB");
				if (isHwMech(mechs, 307)) appendMode(modes, "CBC");
				if (isHwMech(mechs, 336)) appendMode(modes, "OFB64");
				if (isHwMech(mechs, 338)) appendMode(modes, "CFB64");
				
				if (modes.length() > 0) {
					put("Cipher.DESede", pkg + "SecretKeyCipher$DES3");
					put("Cipher.DESede SupportedModes", modes.toString());
					put("Cipher.DESede SupportedPaddings", "NOPADDING|PKCS5PADDING");
					put("Cipher.DESede SupportedKeyFormats", "RAW");
				}
			}

			if (isHwMech(mechs, 848)) {
				put("KeyGenerator.Hmac", pkg + "SecretKeyGenerator$Hmac");
				put("SecretKeyFactory.Hmac", pkg + "SecretKeyFactory$Hmac");
				// This attribute is set even when none of the HMAC digests below are available.
				put("Mac.Hmac SupportedKeyFormats", "RAW");

				if (isHwMech(mechs, 545)) {
					put("Mac.HmacSHA1", pkg + "Mac$HmacSHA1");
					put("Alg.Alias.Mac.OID.1.2.840.113549.2.7", "HmacSHA1");
					put("Alg.Alias.Mac.1.2.840.113549.2.7", "HmacSHA1");
				}

				if (isHwMech(mechs, 593)) {
					put("Mac.HmacSHA256", pkg + "Mac$HmacSHA256");
					put("Alg.Alias.Mac.OID.1.2.840.113549.2.9", "HmacSHA256");
					put("Alg.Alias.Mac.1.2.840.113549.2.9", "HmacSHA256");
				}

				if (isHwMech(mechs, 609)) {
					put("Mac.HmacSHA384", pkg + "Mac$HmacSHA384");
					put("Alg.Alias.Mac.OID.1.2.840.113549.2.10", "HmacSHA384");
					put("Alg.Alias.Mac.1.2.840.113549.2.10", "HmacSHA384");
				}

				if (isHwMech(mechs, 625)) {
					put("Mac.HmacSHA512", pkg + "Mac$HmacSHA512");
					put("Alg.Alias.Mac.OID.1.2.840.113549.2.11", "HmacSHA512");
					put("Alg.Alias.Mac.1.2.840.113549.2.11", "HmacSHA512");
				}
			}
			
			if (isHwMech(mechs, -2147451310)) {
				put("KeyPairGenerator.LIMA", pkg + "LIMAKeyPairGenerator");
				put("Alg.Alias.KeyPairGenerator.LIMA", "LIMA");
				
				// Implement encryption mechanism of LIMA as supported by Cipher class.
				put("Cipher.LIMA", pkg + "LIMACipher");
				put("Cipher.LIMA SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");
			}
			
			if (isHwMech(mechs, -2147451262)) {
				// Generate public/private keys of EdDSA in hardware.
				put("KeyPairGenerator.EDDSA", pkg + "EDDSAKeyPairGenerator");
				put("Alg.Alias.KeyPairGenerator.EDDSA", "EDDSA");
				if (isHwMech(mechs, -2147451263)) {
					// NONEwithEDDSA
					put("Signature.NONEwithEDDSA", pkg + "EDDSASignature$Raw");
					put("Signature.NONEwithEDDSA SupportedKeyClasses", "java.security.PublicKey|java.security.PrivateKey");
				}
			}
	
			// Message digest implementations
			put("MessageDigest.SHA", pkg + "MessageDigest$SHA1");
			// The message digests are registered unconditionally, with no mechanism check.
			put("Alg.Alias.MessageDigest.SHA-1", "SHA");
			put("Alg.Alias.MessageDigest.SHA1", "SHA");
			put("MessageDigest.SHA-256", pkg + "MessageDigest$SHA256");
			put("MessageDigest.SHA-384", pkg + "MessageDigest$SHA384");
			put("MessageDigest.SHA-512", pkg + "MessageDigest$SHA512");
	
			// The service stores the partition name, not the slot. Each new KeyStore instance
			// re-resolves the name and returns the cached store for it.
			this.putService(new KeyStoreService(this , pkg + "KeyStore" , this.slot.getName()));
		}
		else {
			UBCryptoProvider proxyProvider = UBCryptoProvider.proxy(this, args);
			// With no proxy available, the provider is left with no services at all.
			if (proxyProvider == null) return;
			Provider.Service[] services = proxyProvider.register(this);
			for (int i=0; i < services.length; i++)
				this.putService(services[i]);
		}
	}

	/**
	 * Synchronized because the HashMap is shared by every provider instance. The store is cached
	 * under the partition name, and the slot is looked up again by that name.
	 */
	public static synchronized KeyStore getKeyStoreBySlot(Slot partition) {
		String name = partition.getName();
		KeyStore ks = stores.get(name);
		if (ks == null) {
			ks = new KeyStore(Slot.find(name));
			if (ks != null) stores.put(name, ks);
		}
		return ks;
	}

	// KeyStore service bound to a partition, resolved by name or by slot ID.
	final class KeyStoreService extends Provider.Service {
		private String slotName;
		private int slotID;

		public KeyStoreService(Provider p, String className, String slotName) {
			super(p, "KeyStore", "PKCS11", className, null, null);
			this.slotName = slotName;
		}

		public KeyStoreService(Provider p, String className, int slotID) {
			super(p, "KeyStore", "PKCS11", className, null, null);
			this.slotID = slotID;
		}

		@Override
		public boolean supportsParameter(Object parameter) {
			// KeyStore lookups through this service never accept parameters.
			return false;
		}

		@Override
		public Object newInstance(Object param) {
			// A name, when set, takes precedence. Only a service built with the numeric
			// constructor resolves by slot ID.
			Slot slot = (slotName == null)  ?  Slot.find(slotID)  :  Slot.find(slotName);
			// An unresolvable partition yields null instead of an exception.
			if (slot == null) return null;
			return DYCryptoProvider.getKeyStoreBySlot(slot);
		}
	}

	/**
     * <code>Entry</code> for storing a private key.
     *
     */
	public static final class KeyEntry implements java.security.KeyStore.Entry	{
		PrivateKey key;
		
		/**
		 * Creates an entry with the specified private key object.
		 * @param key The private key
		 */
		public KeyEntry(PrivateKey key) {
			this.key = key;
		}

        /**
         * Returns the private key stored in this object.
         * @return the private key stored in this object
         */
		public PrivateKey getPrivateKey() {
			return this.key;
		}
	} 
	
	/**
	 * A self-signed X.509 certificate is generated inside the EKM partition
	 * (i.e., the provider has no access to the private key).
	 * @param key EC, RSA or EdDSA private key created by this provider.
	 * @param hashAlg Hash algorithm used by the certificate signature. It can be 'SHA1', 'SHA-1', 
	 * 'SHA256', 'SHA-256', 'SHA384', 'SHA-384', 'SHA512' or 'SHA-512'. If null or empty, SHA256 will be used.
	 * @param subject Certificate subject (in Java X.500 distinguished name format). For example,
	 * <code>CN=example-user,OU=client,O=example</code>.
	 * @param serialNum Serial number of generated certificate. May be null.
	 * @param validDays Number of days in which generated certificate will be considered VALID
	 * @return the certificate in X509Certificate object
	 * @throws CertificateException
	 */
	public X509Certificate SelfSign(PrivateKey key, String hashAlg, String subject, BigInteger serialNum, int validDays)
	throws CertificateException {
		try {
			// Hash mechanism passed to the partition: SHA-1, SHA-256, SHA-384 or SHA-512.
			int mech;

			// Null or empty selects the same mechanism as SHA-256. Any unlisted name is rejected
			// before the key is touched.
			if (hashAlg == null || hashAlg.isEmpty()) {
				mech = 592;
			}
			else if (hashAlg.equalsIgnoreCase("SHA1") || hashAlg.equalsIgnoreCase("SHA-1")) {
				mech = 544;
			}
			else if (hashAlg.equalsIgnoreCase("SHA256") || hashAlg.equalsIgnoreCase("SHA-256")) {
				mech = 592;
			}
			else if (hashAlg.equalsIgnoreCase("SHA384") || hashAlg.equalsIgnoreCase("SHA-384")) {
				mech = 608;
			}
			else if (hashAlg.equalsIgnoreCase("SHA512") || hashAlg.equalsIgnoreCase("SHA-512")) {
				mech = 624;
			}
			else {
				throw new IllegalArgumentException("Invalid hashAlg");
			}
			
			// The key must be this package's EC, RSA or EdDSA private key, in this provider's
			// partition, where it has a PKCS#11 handle the partition can sign with.
			int keyHandle = 0;
			if (key instanceof ECPrivateKey) {
				((ECPrivateKey)key).save(getKeyStoreBySlot(slot), null);
				keyHandle = ((ECPrivateKey)key).pkcs11Key.getHandle();
			}
			else if (key instanceof RSAPrivateKey) {
				((RSAPrivateKey)key).save(getKeyStoreBySlot(slot), null);
				keyHandle = ((RSAPrivateKey)key).pkcs11Key.getHandle();
			}
			else if (key instanceof EDDSAPrivateKey) {
				((EDDSAPrivateKey)key).save(getKeyStoreBySlot(slot), null);
				keyHandle = ((EDDSAPrivateKey)key).pkcs11Key.getHandle();
			}
			else
				throw new IllegalArgumentException("Invalid key type");
				
			// The subject is required; null fails here with a NullPointerException.
			char [] subj = subject.toCharArray();
			// Big-endian two's complement, so a positive value can gain a leading zero byte. For
			// example, 255 becomes {0x00, 0xFF}. A null serial number is passed through as null.
			byte [] sn = serialNum == null ? null : serialNum.toByteArray();
			
			Session session = slot.getPersistentSession();
			// The partition signs with the key handle and returns the encoded certificate. The
			// private key never leaves the partition.
			byte [] x509 = session.DYC_SelfSignX509(keyHandle, mech, subj, sn, validDays);
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        return (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(x509));
		}
		catch (CKException e) {
			// Token and key store failures are rethrown unchecked. Only errors from parsing the
			// returned certificate surface as CertificateException.
			throw new ProviderException(e);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}
}
