/*
 * Sets up a JCA security provider whose keys live in a remote partition. Settings come from a
 * config file, explicit arguments or environment variables; process-wide Server and Connection
 * state is then initialized once. A Partition is obtained by client registration, from a PFX, or
 * from the simulator. register then maps algorithm names to implementation classes in the
 * provider's property table. It also builds UBProviderService objects that hand that partition to
 * each key store, key factory and key generator they create. Construction paths that obtain a
 * partition run the static initialize step first.
 */
package com.quanetix.provider;

import com.quanetix.common.Config;
import com.quanetix.common.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

public final class UBCryptoProvider extends Provider
{
	/**
	 * Identity reported by providers built here; proxy instead copies the parent's name, version
	 * and info.
	 */
	private static final String NAME    = "UNBOUND";
	private static final double VERSION = 1.0;
	private static final String INFO    = "UnboundTech UKC security provider";

	/**
	 * Keys looked up by getConfig, first in a config-file map and then as environment variables of
	 * the same name.
	 */
	private static final String ENV_SERVERS          = "UKC_SERVERS";
	private static final String ENV_PFX              = "UKC_PFX";
	private static final String ENV_PFX_PASS         = "UKC_PFX_PASS";
	private static final String ENV_CA               = "UKC_CA";
	private static final String ENV_CLIENT_NAME      = "UKC_CLIENT_NAME";
	private static final String ENV_TEMPLATE_NAME    = "UKC_TEMPLATE_NAME";
	private static final String ENV_PARTITION_NAME   = "UKC_PARTITION_NAME";
	private static final String ENV_ACTIVATION_CODE  = "UKC_ACTIVATION_CODE";

	/**
	 * Process-wide flag shared by every instance; once true, initialize(Map) skips
	 * re-initialization for a null or empty map, and simulator mode also sets it.
	 */
	private static boolean initialized = false;

	/**
	 * Mode codes stored in each UBProviderService; newInstance switches on them to pick which
	 * object to build with the partition.
	 */
	private final static int SERVICE_KEY_STORE = 0;
	private final static int SERVICE_RSA_GEN = 1;
	private final static int SERVICE_RSA_IMPORT = 2;
	private final static int SERVICE_EC_GEN = 3;
	private final static int SERVICE_EC_IMPORT = 4;
	private final static int SERVICE_AES_IMPORT = 5;
	private final static int SERVICE_AES_GEN = 6;
	private final static int SERVICE_HMAC_IMPORT = 7;
	private final static int SERVICE_HMAC_GEN = 8;

	/**
	 * Partition bound to this provider's services; stays null when the String constructor finds no
	 * configuration and returns early.
	 */
	private Partition partition;

	/**
	 * Static, so one setting covers every provider in the process.
	 */
	static boolean allowedPrivateKeyWithoutCertificate = false;

	public static void allowPrivateKeyWithoutCertificate(boolean allow)
	{
		allowedPrivateKeyWithoutCertificate = allow;
	}

	public static void setKeyAlias(Key k, String alias) throws KeyStoreException
	{
		UBKeyStore.setKeyAlias(k, alias);
	}

	/**
	 * Explicit setup with a server list and a trust store, with no config or environment lookup;
	 * each call re-runs it.
	 */
	public static synchronized void initialize(String[] servers, KeyStore trusted)
		throws MalformedURLException, KeyStoreException, NoSuchAlgorithmException
	{
		Server.initialize(servers);
		Connection.initialize(trusted);
		initialized = true;
	}

	// once initialized, re-initialize only when a non-empty config map is given
	private static synchronized void initialize(Map<String, String> map)
		throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException
	{
		if ((map == null || map.isEmpty()) && initialized)
			return;
		// With a null map both values come from environment variables, so a first call from
		// getInstance or the four-argument constructor needs them set.
		String servers = getConfig(map, ENV_SERVERS);
		String ca = getConfig(map, ENV_CA);

		Server.initialize(servers);
		Connection.initialize(ca);
		initialized = true;
	}

	/**
	 * Bare construction with no initialization or registration; proxy and getInstance use it and
	 * then load a partition themselves.
	 */
	private UBCryptoProvider(String name, double version, String info)
	{
		super(name, version, info);
	}

	public UBCryptoProvider()
	{
		// Delegates with no config file, so setup depends on the environment variables or the
		// simulator switch.
		this(null);
	}

	public static UBCryptoProvider proxy(Provider parent, String configArg)
	{
		// Takes the parent's name, version and info; init loads configuration and a partition but,
		// outside simulator mode, puts no services into this object.
		UBCryptoProvider provider = new UBCryptoProvider(parent.getName(), parent.getVersion(), parent.getInfo());
		try
		{
			provider.init(configArg);
			return provider;
		}
		catch (Exception e)
		{
			// A failure without a config file yields null; with one, it is wrapped in
			// ProviderException.
			if (configArg == null)
				return null;
			throw new ProviderException(e);
		}
	}

	public static UBCryptoProvider getInstance(KeyStore pfx, String pfxPass)
	{
		UBCryptoProvider provider = new UBCryptoProvider(NAME, VERSION, INFO);
		try
		{
			initialize(null);
			// Partition comes from the given PFX key store and password; register then installs
			// services on this same provider.
			provider.partition = Partition.registerPfx(pfx, pfxPass);
			provider.register(provider);
			return provider;
		}
		catch (ProviderException e)
		{
			// Rethrown as is so a ProviderException is not wrapped twice.
			throw e;
		}
		catch (Exception e)
		{
			throw new ProviderException(e);
		}
	}

	public UBCryptoProvider(String partitionName, String clientName, String templateName, String activationCode)
	{
		super(NAME, VERSION, INFO);
		try
		{
			initialize(null);
			// Registers as a client with the named partition, template and activation code, then
			// installs services bound to that partition.
			this.partition = Client.register(partitionName, clientName, templateName, activationCode);
			register(this);
		}
		catch (ProviderException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Active only when UKC_SIMULATE is exactly "1". Returning true makes callers skip the server
	 * and config path entirely. The simulator is set up once; every provider gets its partition
	 * and services.
	 */
	private boolean checkSimulatorMode()
	{
		String simulate = System.getenv("UKC_SIMULATE");
		if (simulate != null && simulate.equals("1"))
		{
			// getClass() is this final class, the same monitor the static synchronized initialize
			// methods use, so simulator setup and server setup do not interleave.
			synchronized (getClass())
			{
				Client.initializeSimulate();
				initialized = true;
			}
			// Called for every provider, outside the lock.
			partition = Partition.registerSimulator();
			register(this);
			return true;
		}
		return false;
	}

	public UBCryptoProvider(String configArg)
	{
		super(NAME, VERSION, INFO);

		if (checkSimulatorMode())
			return;

		// Without a config file, both the server-list and CA variables must be set; if either is
		// missing the provider stays empty, with no services and a null partition.
		boolean hasConfig = configArg != null;
		if (hasConfig == false)
			hasConfig = System.getenv(ENV_SERVERS) != null && System.getenv(ENV_CA) != null;
		if (hasConfig == false)
			return;

		try
		{
			init(configArg);
			register(this);
		}
		catch (ProviderException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Map value wins; a missing key or null map falls back to the environment. For example, with a
	 * map holding UKC_CA=a.pem and UKC_CA also set in the environment, a.pem is returned; null
	 * means neither source has it.
	 */
	private static String getConfig(Map<String, String> map, String name)
	{
		String result = null;
		if (map != null)
			result = map.get(name);
		if (result == null)
			result = System.getenv(name);
		return result;
	}

	private void init(String configArg)
		throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException,
		       UnrecoverableKeyException, SignatureException, InvalidKeyException
	{
		if (checkSimulatorMode())
			return;

		Log log = Log.func("UBCryptoProvider.init").
				log("configArg", configArg).
				end();
		try
		{
			// configArg is a file path handed to Config.readFile; with null, every value below
			// comes from the environment.
			Map<String, String> map = (configArg == null) ? null : Config.readFile(configArg);
			String pfx = getConfig(map, ENV_PFX);
			String pfxPass = getConfig(map, ENV_PFX_PASS);
			String partitionName = getConfig(map, ENV_PARTITION_NAME);
			String clientName = getConfig(map, ENV_CLIENT_NAME);
			String templateName = getConfig(map, ENV_TEMPLATE_NAME);
			String activationCode = getConfig(map, ENV_ACTIVATION_CODE);
			// Server and Connection state is set before a partition is requested.
			initialize(map);
			// A PFX setting takes precedence; the client-registration values are then ignored.
			if (pfx == null)
				partition = Client.register(partitionName, clientName, templateName, activationCode);
			else
				partition = Partition.registerPfx(pfx, pfxPass);
		}
		catch (Exception e)
		{
			// Logged and rethrown unchanged; callers decide whether to wrap it.
			log.failed(e);
			throw e;
		}
		finally
		{
			log.leave();
		}
	}

	/**
	 * Returns a fresh provider for configArg and leaves this one untouched.
	 */
	@Override
	public Provider configure(String configArg)
	{
		return new UBCryptoProvider(configArg);
	}

	/**
	 * When provider is this object, the service objects are also put in and null is returned; for
	 * any other provider only the string entries are written there and the Service array is
	 * returned for the caller to install.
	 */
	public Service[] register(Provider provider)
	{
		// Implementation class names are built from this package, e.g. prefix + "RSACipher" gives
		// com.quanetix.provider.RSACipher.
		String prefix = getClass().getPackage().getName() + '.';

		String rsaKeyClasses = "java.security.interfaces.RSAPrivateKey";
		provider.put("KeyFactory.RSA", prefix + "RSAKeyFactory");
		provider.put("KeyPairGenerator.RSA",  prefix + "RSAKeyPairGenerator");
		{
			// Builds the padding list joined by '|':
			// PKCS1PADDING|NOPADDING|OAEPPADDING|OAEPWITHSHA1ANDMGF1PADDING|...
			StringBuffer modes = new StringBuffer();
			appendMode(modes, "PKCS1PADDING");
			appendMode(modes, "NOPADDING");
			appendMode(modes, "OAEPPADDING|" +
				"OAEPWITHSHA1ANDMGF1PADDING|OAEPWITHSHA-1ANDMGF1PADDING|" +
				"OAEPWITHSHA-256ANDMGF1PADDING|OAEPWITHSHA-384ANDMGF1PADDING|OAEPWITHSHA-512ANDMGF1PADDING");
			if (modes.length() > 0)
			{
				provider.put("Cipher.RSA",  prefix + "RSACipher");
				provider.put("Cipher.RSA SupportedModes", "ECB");
				provider.put("Cipher.RSA SupportedKeyClasses", rsaKeyClasses);
				provider.put("Cipher.RSA SupportedPaddings", modes.toString());
			}
		}
		provider.put("Signature.NONEwithRSA SupportedKeyClasses", rsaKeyClasses);
		provider.put("Signature.NONEwithRSA",  prefix + "RSASignature$NONEwithRSA");
		provider.put("Signature.SHA1withRSA SupportedKeyClasses", rsaKeyClasses);
		provider.put("Signature.SHA1withRSA",  prefix + "RSASignature$SHA1withRSA");
		// Aliases let a lookup by signature OID, with or without the "OID." prefix, resolve to the
		// named algorithm.
		provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
		provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.5", "SHA1withRSA");
		provider.put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA1withRSA");
		provider.put("Signature.SHA256withRSA SupportedKeyClasses", rsaKeyClasses);
		provider.put("Signature.SHA256withRSA",  prefix + "RSASignature$SHA256withRSA");
		provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256withRSA");
		provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.11", "SHA256withRSA");
		provider.put("Signature.SHA384withRSA SupportedKeyClasses", rsaKeyClasses);
		provider.put("Signature.SHA384withRSA",  prefix + "RSASignature$SHA384withRSA");
		provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.12", "SHA384withRSA");
		provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.12", "SHA384withRSA");
		provider.put("Signature.SHA512withRSA SupportedKeyClasses", rsaKeyClasses);
		provider.put("Signature.SHA512withRSA",  prefix + "RSASignature$SHA512withRSA");
		provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.13", "SHA512withRSA");
		provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.13", "SHA512withRSA");
		provider.put("Signature.RSASSA-PSS",  prefix + "RSASignaturePSS");
		provider.put("Signature.RSASSA-PSS SupportedKeyClasses", rsaKeyClasses);
		provider.put("Alg.Alias.Signature.1.2.840.113549.1.1.10", "RSASSA-PSS"); // PKCS-1 PSS OID
		provider.put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.10", "RSASSA-PSS"); // PKCS-1 PSS OID

		String ecKeyClasses = "java.security.interfaces.ECPrivateKey";
		provider.put("Signature.NONEwithECDSA",  prefix + "ECDSASignature$Raw");
		provider.put("Signature.NONEwithECDSA SupportedKeyClasses", ecKeyClasses);
		provider.put("Signature.SHA1withECDSA",  prefix + "ECDSASignature$SHA1");
		provider.put("Signature.SHA1withECDSA SupportedKeyClasses", ecKeyClasses);
		provider.put("Signature.SHA256withECDSA",  prefix + "ECDSASignature$SHA256");
		provider.put("Signature.SHA256withECDSA SupportedKeyClasses", ecKeyClasses);
		provider.put("Signature.SHA384withECDSA",  prefix + "ECDSASignature$SHA384");
		provider.put("Signature.SHA384withECDSA SupportedKeyClasses", ecKeyClasses);
		provider.put("Signature.SHA512withECDSA",  prefix + "ECDSASignature$SHA512");
		provider.put("Signature.SHA512withECDSA SupportedKeyClasses", ecKeyClasses);

		provider.put("KeyAgreement.ECDH",  prefix + "ECDHKeyAgreement");
		provider.put("KeyAgreement.ECDH SupportedKeyClasses", ecKeyClasses);

		// AES and HMAC entries declare UBSecretKey as their key class, so only this package's
		// secret keys are advertised.
		String secretKeyClasses = prefix + "UBSecretKey";
		provider.put("KeyGenerator.AES",   prefix + "SecretKeyGenerator$AES");
		provider.put("SecretKeyFactory.AES",  prefix + "SecretKeyFactory$AES");
		provider.put("Cipher.AES",  prefix + "SecretKeyCipher$AES");
		provider.put("Cipher.AES SupportedModes", "ECB|CBC|OFB128|CFB128|CTR|GCM");
		provider.put("Cipher.AES SupportedPaddings", "NOPADDING|PKCS5PADDING");
		provider.put("Cipher.AES SupportedKeyFormats", "RAW");
		provider.put("Cipher.AES SupportedKeyClasses", secretKeyClasses);

		// Only key formats and classes are declared for the generic Mac.Hmac name; concrete MACs
		// are the HmacSHA* entries below.
		provider.put("KeyGenerator.Hmac",   prefix + "SecretKeyGenerator$Hmac");
		provider.put("SecretKeyFactory.Hmac",  prefix + "SecretKeyFactory$Hmac");
		provider.put("Mac.Hmac SupportedKeyFormats", "RAW");
		provider.put("Mac.Hmac SupportedKeyClasses", secretKeyClasses);

		provider.put("Mac.HmacSHA1",  prefix + "SecretKeyMac$HmacSHA1");
		provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.7", "HmacSHA1"); // HMAC SHA1 OID
		provider.put("Alg.Alias.Mac.1.2.840.113549.2.7", "HmacSHA1"); // HMAC SHA1 OID

		provider.put("Mac.HmacSHA256",  prefix + "SecretKeyMac$HmacSHA256");
		provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.9", "HmacSHA256"); // HMAC SHA256 OID
		provider.put("Alg.Alias.Mac.1.2.840.113549.2.9", "HmacSHA256"); // HMAC SHA256 OID

		provider.put("Mac.HmacSHA384",  prefix + "SecretKeyMac$HmacSHA384");
		provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.10", "HmacSHA384"); // HMAC SHA384 OID
		provider.put("Alg.Alias.Mac.1.2.840.113549.2.10", "HmacSHA384"); // HMAC SHA384 OID

		provider.put("Mac.HmacSHA512",  prefix + "SecretKeyMac$HmacSHA512");
		provider.put("Alg.Alias.Mac.OID.1.2.840.113549.2.11", "HmacSHA512"); // HMAC SHA512 OID
		provider.put("Alg.Alias.Mac.1.2.840.113549.2.11", "HmacSHA512"); // HMAC SHA512 OID

		// Built on every call, each holding the partition as it is at this moment; the string
		// entries above cover the same type and algorithm for several of these.
		Service[] services = new Service[] {
			// java.security.KeyStore key store, token based
			new UBProviderService(provider, "KeyStore", "PKCS11",
				prefix + "UBKeyStore", partition, SERVICE_KEY_STORE),

			// java.security.KeyFactory RSA interface, import
			new UBProviderService(provider, "KeyFactory", "RSA",
				prefix + "RSAKeyFactory", partition, SERVICE_RSA_IMPORT),

			// java.security.KeyPairGenerator RSA interface, generate; aliases: the PKCS1 RSA OID.
			// Each OID is registered both bare and with the "OID." prefix, since lookups may use
			// either form.
			new UBProviderService(provider, "KeyPairGenerator", "RSA",
				prefix + "RSAKeyPairGenerator", partition, SERVICE_RSA_GEN, "1.2.840.113549.1.1", "OID.1.2.840.113549.1.1"),

			// java.security.KeyFactory ECDSA interface, import
			new UBProviderService(provider, "KeyFactory", "EC",
				prefix + "ECKeyFactory", partition, SERVICE_EC_IMPORT, "EllipticCurve"),

			// java.security.KeyPairGenerator ECDSA interface, generate
			new UBProviderService(provider, "KeyPairGenerator", "EC",
				prefix + "ECKeyPairGenerator", partition, SERVICE_EC_GEN),

			// javax.crypto.SecretKeyFactory AES interface, import
			new UBProviderService(provider, "SecretKeyFactory", "AES",
				prefix + "SecretKeyFactory$AES", partition, SERVICE_AES_IMPORT),

			// javax.crypto.KeyGenerator AES interface, generate
			new UBProviderService(provider, "KeyGenerator", "AES",
				prefix + "SecretKeyGenerator$AES", partition, SERVICE_AES_GEN),

			// javax.crypto.SecretKeyFactory HMAC interface, import
			new UBProviderService(provider, "SecretKeyFactory", "HMAC",
				prefix + "SecretKeyFactory$Hmac", partition, SERVICE_HMAC_IMPORT),

			// javax.crypto.KeyGenerator HMAC interface, generate
			new UBProviderService(provider, "KeyGenerator", "HMAC",
				prefix + "SecretKeyGenerator$Hmac", partition, SERVICE_HMAC_GEN),
		};

		// putService is protected in Provider, so only the provider itself can call it and other
		// providers receive the array instead.
		if (this == provider)
		{
			for (Service service: services)
				putService(service);
			return null;
		}
		return services;
	}

	/**
	 * Separator goes only between entries: appending A then B yields A|B, never a leading bar.
	 */
	private static void appendMode(StringBuffer buf, String mode)
	{
		if (buf.length() > 0)
			buf.append("|");
		buf.append(mode);
	}

	/**
	 * Overrides newInstance, so objects are built directly with the stored partition, chosen by
	 * mode, rather than from the class name.
	 */
	static final class UBProviderService extends Service
	{
		private Partition partition;
		int mode;

		/**
		 * aliases may be empty; List.of rejects a null element with NullPointerException.
		 */
		UBProviderService(Provider provider, String type, String algorithm, String className, Partition partition, int mode, String... aliases)
		{
			// Aliases of a service object go with it: Alg.Alias entries would not reach it.
			super(provider, type, algorithm, className, List.of(aliases), null);
			this.partition = partition;
			this.mode = mode;
		}

		/**
		 * No parameter is accepted, whatever its type.
		 */
		@Override
		public boolean supportsParameter(Object param)
		{
			return false;
		}

		@Override
		public Object newInstance(Object param)
		{
			// param is not used; mode alone picks the result.
			switch (mode)
			{
			case SERVICE_KEY_STORE:
				// The key store is the partition's own object, so every lookup of this service
				// shares one instance rather than getting a new one.
				return partition.keyStore;

			case SERVICE_RSA_GEN:
				return new RSAKeyPairGenerator(partition);

			case SERVICE_RSA_IMPORT:
				return new RSAKeyFactory(partition);

			case SERVICE_EC_GEN:
				return new ECKeyPairGenerator(partition);

			case SERVICE_EC_IMPORT:
				return new ECKeyFactory(partition);

			case SERVICE_AES_IMPORT:
				return new SecretKeyFactory.AES(partition);

			case SERVICE_AES_GEN:
				return new SecretKeyGenerator.AES(partition);

			case SERVICE_HMAC_IMPORT:
				return new SecretKeyFactory.Hmac(partition);

			case SERVICE_HMAC_GEN:
				return new SecretKeyGenerator.Hmac(partition);
			}

			// Reached only for a mode value with no case above.
			return null;
		}
	}
}
