/*
 * Keeps the one trust store on which every TLS socket factory to the key servers is built. It also
 * builds a factory per partition that presents that partition's key. initialize, given a PEM CA
 * file or a ready KeyStore, must run before socketFactory, which throws an IOException while no
 * trust store is set. Replacing the store affects only factories built afterwards.
 */
package com.quanetix.provider;

import com.quanetix.common.crypto.PEM;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.KeyManagementException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust every HTTPS connection to the key servers shares, and the client identity each
 * partition presents.
 */
final class Connection
{
	private static KeyStore trusted = null;

	/**
	 * The CA's PEM file (UKC_CA).
	 */
	static void initialize(String caPath) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException
	{
		if (caPath == null) throw new IOException("No CA certificate");
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		// The store holds the single CA certificate under the alias "ca"; a missing or unreadable
		// file fails here with the IOException from reading it.
		store.setCertificateEntry("ca", UBCertificate.toX509(PEM.get(PEM.X509, Files.readAllBytes(Paths.get(caPath)))));
		initialize(store);
	}

	static synchronized void initialize(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		trusted = trustStore;
	}

	/**
	 * Presents the key and certificate of the PFX (none before registration), and trusts the CA given to initialize.
	 */
	static SSLSocketFactory socketFactory(KeyStore pfx, String pass) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, IOException
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// An uninitialized KeyManagerFactory can't hand out key managers, which is why the context
		// below gets null instead when there is no PFX. A null password becomes an empty one.
		if (pfx != null) kmf.init(pfx, pass == null ? new char[0] : pass.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Locks the same class monitor that initialize(KeyStore) holds, so the null check and
		// tmf.init see the same store.
		synchronized (Connection.class)
		{
			if (trusted == null) throw new IOException("Key server trust is not initialized");
			tmf.init(trusted);
		}
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the context use its default source of randomness.
			context.init(pfx == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return (context.getSocketFactory());
		}
		catch (KeyManagementException e)
		{
			// Wrapped so that callers see only the exceptions this method declares.
			throw new KeyStoreException(e);
		}
	}
}
