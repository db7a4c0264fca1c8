/*
 * Registers a new client with the key server and keeps an in-process engine for simulation.
 * register makes an RSA key pair and signs a certificate request with it. It sends the request
 * with the activation code over a connection that presents no client key. It then stores the
 * issued certificate with the private key in a fresh in-memory PKCS12 store and hands that store
 * to Partition.registerPfx. Connection must be initialized first, because the socket factory needs
 * the shared trust store.
 */
package com.quanetix.provider;

import com.quanetix.common.HEX;
import com.quanetix.common.crypto.CryptoRandom;
import com.quanetix.common.crypto.PKCS10;
import com.quanetix.common.crypto.SystemProvider;
import com.quanetix.provider.kmip.request.dy.DyRegisterClientRequest;
import com.quanetix.provider.kmip.response.dy.DyRegisterClientResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Client registration with a key server, and the in-process simulator.
 */
final class Client
{
	static Engine simulator = null;

	static synchronized void initializeSimulate()
	{
		// The method is synchronized, so concurrent callers create one Engine and share it.
		if (simulator == null) simulator = new Engine();
	}

	/**
	 * A new key pair and a PKCS#10 request go to the server with the activation code; the
	 * certificate that comes back, with the key, becomes the partition's identity.
	 */
	static Partition register(String partitionName, String clientName, String templateName, String activationCode)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
		       InvalidKeyException, SignatureException
	{
		KeyPairGenerator gen = SystemProvider.KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();

		PKCS10 csr = new PKCS10(pair.getPublic());
		// The CN falls back to "client" when no name is given, while req.clientName below keeps
		// the null.
		csr.setSubjectName("CN", clientName == null ? "client" : clientName);
		csr.sign(pair.getPrivate(), "SHA256");

		DyRegisterClientRequest req = new DyRegisterClientRequest();
		req.partitionName = partitionName;
		req.clientName = clientName;
		req.templateName = templateName;
		req.activationCode = activationCode;
		req.csr = csr.exportDer();
		DyRegisterClientResponse resp = (DyRegisterClientResponse)new Partition(Connection.socketFactory(null, null)).transmit(req);

		// The PKCS12 password is made from 16 fresh random bytes for this store alone, and it goes
		// with the store to registerPfx.
		String pass = HEX.toString(CryptoRandom.generate(16));
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(null, null);
		pfx.setKeyEntry("client", pair.getPrivate(), pass.toCharArray(), new Certificate[] { UBCertificate.toX509(resp.certificate) });
		return (Partition.registerPfx(pfx, pass));
	}
}
