/*
 * Resolves JCA algorithm objects against a fixed, ordered list of providers named in the static
 * block. Each Base subclass wraps one JCA getInstance factory; Base.getInstance tries the listed
 * providers in order, caches the first that yields an object for that algorithm name, and later
 * calls go straight to the cached provider. Callers use the typed constants, for example
 * SystemProvider.KeyFactory.getInstance("RSA").
 */
package com.quanetix.common.crypto;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

public final class SystemProvider {

	private SystemProvider() {
	}
	
	/**
	 * List order is lookup priority.
	 */
	private static ArrayList<Provider> providers;

	static {
		providers = new ArrayList<Provider>();
		addProvider("SUN");
		addProvider("SunEC");
		addProvider("SunJCE");
		addProvider("SunRsaSign");
		addProvider("SunJSSE");
		// IBM
		addProvider("IBMJCE");
		addProvider("IBMJSSE2");
	}

	private static void addProvider(String name) {
		// Security.getProvider returns null for a provider that is not installed, so the list may
		// hold nulls; a lookup against one throws and is skipped by the catch in Base.
		providers.add(Security.getProvider(name));
	}

	public static abstract class Base<T> {

		/**
		 * Per-factory cache from algorithm name to the provider that served it; names match
		 * exactly, so different spellings are cached separately.
		 */
		private ConcurrentHashMap<String, Provider> map = new ConcurrentHashMap<String, Provider>();

		protected abstract T getInstance(String alg, Provider provider) throws Exception;

		public T getInstance(String alg) {
			Provider provider = map.get(alg);
			if (provider == null) {
				for (Provider p : providers) {
					try {
						T result = getInstance(alg, p);
						if (result != null) {
							map.put(alg, p);
							return result;
						}
					} catch (Exception e) {
					}
				}
			}
			// Reached on a cache hit, or with provider still null when no listed provider served
			// alg; the JCA call then throws, the catch swallows it and the ProviderException below
			// follows.
			try {
				T result = getInstance(alg, provider);
				if (result != null) {
					return result;
				}
			} catch (Exception e) {
			}

			// Unchecked, so callers need not declare it.
			throw new ProviderException("Provider not found for " + alg);
		}
	}

	public static final Base<Cipher> Cipher = new Base<Cipher>() {
		@Override
		protected Cipher getInstance(String alg, Provider provider) throws Exception {
			// Fully qualified because the fields named Cipher, Signature and so on obscure the
			// class names in expressions.
			return javax.crypto.Cipher.getInstance(alg, provider);
		}
	};
	
	public static final Base<Signature> Signature = new Base<Signature>() {
		@Override
		protected Signature getInstance(String alg, Provider provider) throws Exception {
			return java.security.Signature.getInstance(alg, provider);
		}
	};

	public static final Base<MessageDigest> MessageDigest = new Base<MessageDigest>() {
		@Override
		protected MessageDigest getInstance(String alg, Provider provider) throws Exception {
			return java.security.MessageDigest.getInstance(alg, provider);
		}
	};
	
	public static final Base<javax.crypto.Mac> Mac = new Base<javax.crypto.Mac>() {
		@Override
		protected javax.crypto.Mac getInstance(String alg, Provider provider) throws Exception {
			return javax.crypto.Mac.getInstance(alg, provider);
		}
	};
	
	public static final Base<KeyFactory> KeyFactory = new Base<KeyFactory>() {
		@Override
		protected KeyFactory getInstance(String alg, Provider provider) throws Exception {
			return java.security.KeyFactory.getInstance(alg, provider);
		}
	};
	
	public static final Base<KeyAgreement> KeyAgreement = new Base<KeyAgreement>() {
		@Override
		protected KeyAgreement getInstance(String alg, Provider provider) throws Exception {
			return javax.crypto.KeyAgreement.getInstance(alg, provider);
		}
	};
	
	public static final Base<KeyPairGenerator> KeyPairGenerator = new Base<KeyPairGenerator>() {
		@Override
		protected KeyPairGenerator getInstance(String alg, Provider provider) throws Exception {
			return java.security.KeyPairGenerator.getInstance(alg, provider);
		}
	};
	
	public static final Base<KeyStore> KeyStore = new Base<KeyStore>() {
		@Override
		protected KeyStore getInstance(String alg, Provider provider) throws Exception {
			return java.security.KeyStore.getInstance(alg, provider);
		}
	};
}
