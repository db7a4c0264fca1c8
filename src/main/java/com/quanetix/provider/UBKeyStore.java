/*
 * Exposes a partition's keys and certificates as a Java KeyStore, where each alias maps to a
 * private key with its certificate and chain, a private key alone, a trusted certificate or a
 * secret key. Lookups go through findEntry, which checks an uppercased-alias cache and otherwise
 * searches the partition and caches the result. engineAliases rebuilds the whole cache at most
 * once per CACHE_TIMEOUT, pairing keys with certificates by public key. Set and delete methods
 * change partition objects and then the cache, and private keys without a certificate stay hidden
 * unless UBCryptoProvider.allowedPrivateKeyWithoutCertificate is set.
 */
package com.quanetix.provider;

import com.evderex.provider.DYCryptoProvider;
import com.quanetix.common.Log;
import com.quanetix.provider.kmip.KMIP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class UBKeyStore extends KeyStoreSpi
{
	/**
	 * Milliseconds, compared with clock.millis(): after a rebuild at 1,000,000 ms, a call at
	 * 1,020,000 reuses the cache and one at 1,030,000 rebuilds it.
	 */
	private final static int CACHE_TIMEOUT = 30 * 1000;
	private final static Clock clock = Clock.systemUTC();
	
	/**
	 * The constructor used decides the entry's kind, and the predicates below rely on the fields
	 * it leaves null.
	 */
	static final class Entry
	{
		UBPrivateKey prvKey = null;
		UBCertificate cert = null;
		Certificate[] chain = null;
		UBSecretKey secretKey = null;

		/**
		 * With no chain given, the chain comes from the certificate itself; the other constructors
		 * leave chain null, so only key-plus-certificate entries have one.
		 */
		Entry(UBPrivateKey key, UBCertificate cert, Certificate[] chain) throws InvalidKeySpecException, CertificateException, IOException
		{
			this.prvKey = key;
			this.cert = cert;
			if (chain == null) chain = cert.getChain();
			this.chain = chain;
		}

		Entry(UBPrivateKey key)
		{
			this.prvKey = key;
		}

		Entry(UBCertificate cert)
		{
			this.cert = cert;
		}

		Entry(UBSecretKey secret)
		{
			this.secretKey = secret;
		}
		
		/**
		 * A key-plus-certificate entry is named by its private key, not its certificate.
		 */
		String getName()
		{
			if (secretKey != null) return (secretKey.name);

			return (isTrustedCert() ? cert.name : prvKey.name);
		}
		
		/**
		 * A certificate-only entry counts as trusted; a private key with no certificate is the
		 * orphan that findEntry and FilteredAliases hide.
		 */
		boolean isTrustedCert() { return (prvKey == null && secretKey == null); }
		boolean isOrphanPrvKey() { return (prvKey != null && cert == null); }
	}

	private Partition partition;
	/**
	 * Keyed by uppercased name so aliases match regardless of case; every access locks this, and
	 * engineAliases swaps in a whole new map.
	 */
	private Map<String, Entry> cache = new HashMap<String, Entry>();
	/**
	 * Starting at 0 makes the first engineAliases call rebuild the cache.
	 */
	private long lastCacheClock = 0;
	
	UBKeyStore(Partition partition)
	{
		this.partition = partition;
	}

	/**
	 * Searches the partition in a fixed order, private key by name, then certificate, then secret
	 * key, and for a private key also fetches the certificate whose key uid matches. The result is
	 * cached under its own name even when it is an orphan that is then hidden, so later calls take
	 * the cached branch. A null alias throws NullPointerException from toUpperCase.
	 */
	private Entry findEntry(String alias) throws InvalidKeySpecException, CertificateException, IOException
	{
		Entry entry = null;
		
		Log log = Log.func("UBKeyStore.findEntry").log("alias", alias).end();
		try
		{
			synchronized (this) { entry = cache.get(alias.toUpperCase()); }
			// A cached orphan private key is hidden as below.
			if (entry != null) return (UBCryptoProvider.allowedPrivateKeyWithoutCertificate || entry.isOrphanPrvKey() == false ? entry : null);

			UBPrivateKey key = UBPrivateKey.locate(partition, 0, alias);
			if (key == null)
			{
				UBCertificate cert = UBCertificate.locate(partition, alias);
				if (cert != null) entry = new Entry(cert);
				else
				{
					UBSecretKey secret = UBSecretKey.locate(partition, alias);
					if (secret == null) return (null);
					
					entry = new Entry(secret);
				}
			}
			else
			{
				UBCertificate cert = UBCertificate.locateByKeyUid(partition, key.uid);
				if (cert == null) entry = new Entry(key);
				else entry = new Entry(key, cert, null);
			}
			
			synchronized (this) { cache.put(entry.getName().toUpperCase(), entry); }

			if (UBCryptoProvider.allowedPrivateKeyWithoutCertificate == false)
				if (entry != null && entry.isOrphanPrvKey()) entry = null;
			
			return (entry);
		}
		catch (Exception e)
		{
			log.failed(e);
			throw (e);
		}
		finally
		{
			log = log.leavePrint();
			if (entry != null) log.log("entry", entry.getName());
			log.end();
		}
	}

	/**
	 * findNext keeps one look-ahead element, so repeated hasMoreElements calls don't advance;
	 * nextElement clears it to move on.
	 */
	private static final class FilteredAliases implements Enumeration<String>
	{
		private Iterator<Map.Entry<String, Entry>> it;
		private Map.Entry<String, Entry> next = null;
	
		FilteredAliases(Map<String, Entry> map) { it = map.entrySet().iterator(); }
		
		private void findNext()
		{
			if (next != null) return;
			
			while (it.hasNext())
			{
				Map.Entry<String, Entry> element = it.next();
				if (element.getValue().isOrphanPrvKey() == false)
				{
					next = element;
					break;
				}
			}
		}
		
		public boolean hasMoreElements() { findNext(); return (next != null); }
		public String nextElement() throws NoSuchElementException
		{
			findNext();
			if (next == null) throw (new NoSuchElementException());
			
			String result =  next.getKey();
			next = null;
			
			return (result);
		}
	}
	
	private synchronized Enumeration<String> getAliases()
	{
		// When orphan keys are allowed, every cached alias is listed unfiltered. The listing is
		// of a copy, so entries stored meanwhile don't disturb it.
		if (UBCryptoProvider.allowedPrivateKeyWithoutCertificate) return Collections.enumeration(new ArrayList<String>(cache.keySet()));
		else return (new FilteredAliases(new HashMap<String, Entry>(cache)));
	}
	
	/**
	 * Routes through the key store of the key's own partition with no password or chain, which for
	 * both key types takes the rename path of engineSetKeyEntry.
	 */
	static void setKeyAlias(Key key, String alias) throws KeyStoreException
	{
		if ((key instanceof UBPrivateKey) == false && (key instanceof UBSecretKey) == false)
			throw new KeyStoreException("Key type is not supported");

		((UBObject)key).partition.keyStore.engineSetKeyEntry(alias, key, null, null);
	}
	
	/**
	 * A non-empty password logs the partition in before the lookup; checked failures become
	 * unchecked ProviderException. A trusted-certificate entry has no key and yields null.
	 */
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		Entry entry;
		
		try
		{
			if (password != null && password.length != 0) partition.login(new String(password));
			entry = findEntry(alias);
		}
		catch (CertificateException | InvalidKeySpecException | IOException e)
		{
			throw new ProviderException(e);
		}

		if (entry == null) return (null);
		
		if (entry.secretKey != null) return (entry.secretKey);

		return (entry.prvKey);
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		Entry entry;
		
		try
		{
			entry = findEntry(alias);
		}
		catch (Exception e)
		{
			throw new ProviderException(e);
		}
		
		if (entry == null) return (null);

		// Only key-plus-certificate entries carry a chain; every other entry returns null.
		return (entry.chain);
	}

	public Certificate engineGetCertificate(String alias)
	{
		Entry entry;
		
		try
		{
			entry = findEntry(alias);
		}
		catch (Exception e)
		{
			throw new ProviderException(e);
		}
		
		if (entry == null) return (null);
		if (entry.cert == null) return (null);
		
		return (entry.cert.x509);
	}
	
	public Date engineGetCreationDate(String alias)
	{
		Entry entry;
		
		try
		{
			entry = findEntry(alias);
		}
		catch (Exception e)
		{
			throw new ProviderException(e);
		}
		
		if (entry == null) return (null);
		
		// initialDate is in seconds and is scaled to milliseconds, so 86,400 becomes 86,400,000; a
		// negative value gives null. The secret key is checked first, then the private key, then
		// the certificate.
		long initialDate = -1;
		if (entry.secretKey != null) initialDate = entry.secretKey.initialDate;
		else
		{
			if (entry.prvKey != null) initialDate = entry.prvKey.initialDate;
			else initialDate = entry.cert.initialDate;
		}
		
		if (initialDate < 0) return (null);
		return (new Date(initialDate * 1000));
	}

	/**
	 * The password is taken only from PasswordProtection. Only a PrivateKeyEntry passes a chain
	 * on; the other key entries are stored without one.
	 */
	public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException
	{
		char[] password = null;
		if (protParam != null && protParam instanceof KeyStore.PasswordProtection)
		{
			password = ((KeyStore.PasswordProtection)protParam).getPassword();
		}

		if (entry instanceof KeyStore.PrivateKeyEntry)
		{
			KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)entry;
			engineSetKeyEntry(alias, keyEntry.getPrivateKey(), password, keyEntry.getCertificateChain());

			return;
		}

		if (entry instanceof KeyStore.SecretKeyEntry)
		{
			KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)entry;
			engineSetKeyEntry(alias, secretKeyEntry.getSecretKey(), password, null);

			return;
		}

		if (entry instanceof KeyStore.TrustedCertificateEntry)
		{
			KeyStore.TrustedCertificateEntry certEntry = (KeyStore.TrustedCertificateEntry)entry;
			engineSetCertificateEntry(alias, certEntry.getTrustedCertificate());

			return;
		}
		
		if (entry instanceof DYCryptoProvider.KeyEntry)
		{
			DYCryptoProvider.KeyEntry keyEntry = (DYCryptoProvider.KeyEntry)entry;
			engineSetKeyEntry(alias, keyEntry.getPrivateKey(), password, null);

			return;
		}
		
		throw new KeyStoreException(new UnsupportedOperationException("unsupported entry type: "
			+ entry.getClass().getName()));
	}

	/**
	 * An existing trusted certificate under the alias blocks the write. A key of neither partition
	 * type first deletes any existing entry and is then imported, through newPrivateKey with a
	 * chain or newSecretKey without; partition keys are renamed to the alias instead.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
	{
		Entry entry;
		
		try
		{
			if (password != null && password.length != 0) partition.login(new String(password));

			UBSecretKey secretKey = (key instanceof UBSecretKey) ? (UBSecretKey)key : null;
			UBPrivateKey privateKey = (key instanceof UBPrivateKey) ? (UBPrivateKey)key : null;
			
			entry = findEntry(alias);
			if (entry != null)
			{
				if (entry.isTrustedCert())
					throw new KeyStoreException("Trusted certificate entry present");
				
				if (privateKey == null && secretKey == null)
					engineDeleteEntry(alias);
			}
			
			// chain[0] is the leaf bound to the key, and an empty array throws
			// ArrayIndexOutOfBoundsException. Certificates already in the partition are reused;
			// missing ones are imported under this same alias, so several certificates can share
			// the name.
			if (chain != null)
			{
				if (privateKey == null) privateKey = UBPrivateKey.newPrivateKey(null, partition, alias, key);
				else privateKey.setName(alias);
				
				X509Certificate x509 = (X509Certificate)chain[0];
				UBCertificate cert = UBCertificate.locate(partition, x509);
				if (cert == null) cert = new UBCertificate(partition, alias, x509);
				else cert.setName(alias);
				
				for (int i = 1; i < chain.length; ++i)
				{
					x509 = (X509Certificate)chain[i];
					UBCertificate chainCert = UBCertificate.locate(partition, x509);
					if (chainCert == null) new UBCertificate(partition, alias, x509);
				}
				
				entry = new Entry(privateKey, cert, chain);
			}
			else
			{
				// Without a chain, a partition private key is renamed and keeps the certificate
				// the partition holds for it; alone, it is an orphan. Other keys go down the
				// secret-key path.
				if (privateKey != null)
				{
					privateKey.setName(alias);
					UBCertificate cert = UBCertificate.locateByKeyUid(partition, privateKey.uid);
					entry = (cert == null) ? new Entry(privateKey) : new Entry(privateKey, cert, null);
				}
				else
				{
					if (secretKey == null) secretKey = UBSecretKey.newSecretKey(null, partition, alias, key);
					else secretKey.setName(alias);
					
					entry = new Entry(secretKey);
				}
			}
			
			synchronized (this) { cache.put(alias.toUpperCase(), entry); }
		}
		catch (IOException | CertificateException | InvalidKeySpecException e)
		{
			throw new KeyStoreException(e);
		}
	}
	
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		throw new KeyStoreException("Not supported");
	}

	/**
	 * Refuses to overwrite a key entry; an existing trusted certificate is deleted before the new
	 * one is imported under the alias.
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		Entry entry;

		try
		{
			entry = findEntry(alias);
			if (entry != null)
			{
				if (entry.isTrustedCert() == false)
					throw new KeyStoreException("Private or secret key entry present");
					
				engineDeleteEntry(alias);
			}

			UBCertificate c = new UBCertificate(partition, alias, (X509Certificate)cert);
			entry = new Entry(c);

			synchronized (this) { cache.put(alias.toUpperCase(), entry); }
		}
		catch (IOException | CertificateException | InvalidKeySpecException e)
		{
			throw new KeyStoreException(e);
		}
	}

	/**
	 * A missing alias is a no-op, and because findEntry hides orphans, so is an orphan private key
	 * while those aren't allowed. A secret key is deleted alone; otherwise the certificate and
	 * private key go together, either possibly null.
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		Entry entry;

		try
		{
			entry = findEntry(alias);
			if (entry == null) return;
			
			if (entry.secretKey != null) UBObject.delete(partition, entry.secretKey);
			else UBObject.delete(partition, entry.cert, entry.prvKey);
			
			synchronized (this) { cache.remove(alias.toUpperCase()); }
		}
		catch (IOException | CertificateException | InvalidKeySpecException e)
		{
			throw new KeyStoreException(e);
		}
	}

	/**
	 * The freshness check runs under the lock but the rebuild doesn't, so partition reads don't
	 * block other callers; two concurrent rebuilds may both run, and the later swap wins.
	 */
	public Enumeration<String> engineAliases()
	{
		synchronized (this)
		{
			long now = clock.millis();
			if (now < (lastCacheClock + CACHE_TIMEOUT)) return (getAliases());
		}
		
		try
		{
			// Locate all private keys (RSA and ECC)
			
			long[] rsaIds = partition.locate(KMIP.ObjectType.PrivateKey, 4);
			long[] eccIds = partition.locate(KMIP.ObjectType.PrivateKey, 26);
			long[] prvKeyIds = new long[rsaIds.length + eccIds.length];
			System.arraycopy(rsaIds, 0, prvKeyIds, 0, rsaIds.length);
			System.arraycopy(eccIds, 0, prvKeyIds, rsaIds.length, eccIds.length);
			
			// Locate all certificates
			
			long certIds[] = partition.locate(KMIP.ObjectType.Certificate, 0);
			
			// Read in all objects
			
			UBObject[] prvKeys = UBObject.read(partition, prvKeyIds, true);
			UBObject[] certs = UBObject.read(partition, certIds, true);
			
			// Initialize the cache
			
			Map<String, Entry> cache = new HashMap<String, Entry>();
			
			// Private keys and certificates
			
			for (UBObject object : prvKeys)
			{
				UBPrivateKey key = (UBPrivateKey)object;
				
				UBCertificate found = null;
				
				// Each key claims the first unclaimed certificate whose public key matches;
				// nulling its slot stops one certificate pairing with two keys, and getChain sees
				// only the certificates still unclaimed.
				for (int i = 0; i < certs.length; ++i)
				{
					UBCertificate cert = (UBCertificate)certs[i];
					if (cert == null) continue;
					
					if (cert.match(key.pub) == false) continue;
					
					found = cert;
					certs[i] = null;
					break;
				}
				
				Entry entry = null;
				if (found == null) entry = new Entry(key);
				else entry = new Entry(key, found, found.getChain(certs));
				
				// A later key with the same uppercased name replaces an earlier one.
				cache.put(key.name.toUpperCase(), entry);
			}
			
			// Trusted certificates (orphan certificates)
			
			for (UBObject object : certs)
			{
				// Certificates left unmatched here are listed as trusted certificates, unless a key
				// entry has their name (a chain's further certificates are stored under its alias).
				UBCertificate cert = (UBCertificate)object;
				if (cert == null) continue;
				
				Entry entry = new Entry(cert);
				cache.putIfAbsent(cert.name.toUpperCase(), entry);
			}
			
			// Secret keys
			
			long[] symIds = partition.locate(KMIP.ObjectType.SymmetricKey, 0);
			// Secret keys go in with put, so a secret key overrides a private key or certificate
			// entry of the same name.
			UBObject[] symKeys = UBObject.read(partition, symIds, false);
			
			for (UBObject object : symKeys)
			{
				UBSecretKey key = (UBSecretKey)object;
	
				Entry entry = new Entry(key);
				cache.put(key.name.toUpperCase(), entry);
			}
			
			// The finished map is swapped in whole, so readers never see it half built.
			synchronized (this)
			{
				this.cache = cache;
				lastCacheClock = clock.millis();
			}
			
			return (getAliases());
		}
		catch (IOException | CertificateException | InvalidKeySpecException e)
		{
			throw new ProviderException(e);
		}
	}

	/**
	 * Lookup errors are swallowed and reported as absent, as in engineIsKeyEntry and
	 * engineIsCertificateEntry below.
	 */
	public boolean engineContainsAlias(String alias)
	{
		Entry entry = null;
		
		try
		{
			entry = findEntry(alias);
		}
		catch (Exception e)
		{
		}
		
		return (entry != null);
	}
	
	/**
	 * Goes through engineAliases, so it may trigger a full rebuild and counts only the aliases
	 * that listing shows.
	 */
	public int engineSize()
	{
		return (Collections.list(engineAliases()).size());
	}
	
	public boolean engineIsKeyEntry(String alias)
	{
		Entry entry = null;
		
		try
		{
			entry = findEntry(alias);
		}
		catch (Exception e)
		{
		}
		
		return (entry != null && (entry.secretKey != null || entry.prvKey != null));
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		Entry entry = null;
		
		try
		{
			entry = findEntry(alias);
		}
		catch (Exception e)
		{
		}
		
		return (entry != null && entry.isTrustedCert());
	}

	/**
	 * Scans cached entries for an equal certificate first. Otherwise it searches the partition and
	 * reads the private key by the uid that UBCertificate.getKeyUid derives from the certificate;
	 * a failed read counts as no key and gives a trusted-certificate entry. The new entry is
	 * cached under its name, and any other failure gives null.
	 */
	public String engineGetCertificateAlias(Certificate cert)
	{
		if ((cert instanceof X509Certificate) == false) return (null);

		X509Certificate x509 = (X509Certificate)cert;
		
		synchronized (this)
		{
			for (Entry entry : cache.values())
			{
				if (entry.cert == null) continue;
				if (entry.cert.x509.equals(cert)) return (entry.getName());
			}
		}
		
		try
		{
			UBCertificate certificate = UBCertificate.locate(partition, x509);
			if (certificate == null) return (null);
			
			long keyUid = UBCertificate.getKeyUid(x509);
			
			UBPrivateKey key = null;
			
			try { key = (UBPrivateKey)UBObject.read(partition, keyUid, true); }
			catch (Exception e)
			{
			}
			
			Entry entry = null;
			if (key == null) entry = new Entry(certificate);
			else entry = new Entry(key, certificate, null);
			
			synchronized (this)
			{
				cache.put(entry.getName().toUpperCase(), entry);
			}
			
			return (entry.getName());
		}
		catch (Exception e)
		{
		}

		return (null);
	}
	
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
	}
	
	/**
	 * Ignores the stream; a non-empty password only logs the partition in.
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		if (password != null && password.length != 0) partition.login(new String(password));
	}
}
