/*
 * Looks up a key pair generator by OID and by "OID."-prefixed OID, and a key factory by an
 * alternate name, on both providers. getInstance throws when an alias does not resolve, which
 * fails the test.
 */
package com.quanetix.provider;

import com.evderex.provider.DYCryptoProvider;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;

import org.junit.jupiter.api.Test;

/**
 * The aliases of the services installed as service objects, on the provider and on
 * DYCryptoProvider's proxy path (the native library is not loaded here).
 */
class ServiceAliasesTest
{
	@Test
	void aliasesReachTheirServices() throws Exception
	{
		for (Provider p : new Provider[] { new UBCryptoProvider(), new DYCryptoProvider() })
		{
			KeyPairGenerator.getInstance("1.2.840.113549.1.1", p);
			KeyPairGenerator.getInstance("OID.1.2.840.113549.1.1", p);
			KeyFactory.getInstance("EllipticCurve", p);
		}
	}
}
