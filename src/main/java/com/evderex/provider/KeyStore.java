package com.evderex.provider;

import com.evderex.pkcs11.Slot;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * The key store of one slot.
 */
public class KeyStore extends KeyStoreSpi {

	private static UnsupportedOperationException todo() {
		return new UnsupportedOperationException("issue #10");
	}

	KeyStore(Slot slot) {
		throw todo();
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		throw todo();
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		throw todo();
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		throw todo();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		throw todo();
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		throw todo();
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw todo();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) {
		throw todo();
	}

	@Override
	public void engineDeleteEntry(String alias) {
		throw todo();
	}

	@Override
	public Enumeration<String> engineAliases() {
		throw todo();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		throw todo();
	}

	@Override
	public int engineSize() {
		throw todo();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		throw todo();
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		throw todo();
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		throw todo();
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw todo();
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
		throw todo();
	}
}
